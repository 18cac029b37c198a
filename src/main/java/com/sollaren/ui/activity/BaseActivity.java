package com.sollaren.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.store.SetupSettings;
import app.store.WorkerStatusStore;
import app.ui.UiHelper;
import app.permissions.ActivityCallback;
import app.permissions.PermissionHistoryStore;
import app.permissions.PermissionRequester;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.SyncManager;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;
import com.sollaren.util.UtilityTimerService;
import com.sollaren.util.Utils;

/**
 * Base screen that sets up the toolbar, the header icons and status, a hidden swipe gesture and
 * the worker status dialog. Permission dialog callbacks go to permissionRequester, so initPermissionHelpers
 * must run before any of them arrive.
 */
public class BaseActivity extends AppCompatActivity implements ActivityCallback {
    protected int titleResId;
    protected SetupSettings settings = null;
    /**
     * Read in onCreate, so a subclass must set it before super.onCreate runs.
     */
    protected boolean showTitle;
    /**
     * A value of zero or less skips setContentView in onCreate, leaving the subclass to set its
     * own content.
     */
    protected int layoutId = -1;
    /**
     * Set only through setPageTitle. A title taken from titleResId is not copied here, so this can
     * stay null.
     */
    protected String pageTitle = null;
    private int swipeStage = 0;
    protected Handler handler;

    protected ImageView clockIcon;
    protected ImageView panicIcon;
    protected TextView statusLabel;

    protected PermissionRequester permissionRequester;
    protected PermissionHistoryStore permissionHistory;
    /**
     * Set by the main menu before super.onCreate.
     */
    protected boolean isMainMenu;


    public BaseActivity(int pLayoutId, int pTitleResId) {
        layoutId = pLayoutId;
        titleResId = pTitleResId;
    }

    public String getPageTitle() {
        return pageTitle;
    }
    /**
     * onCreate does not call this. Subclasses call it before requesting permissions. Debug and
     * error messages both go to Logger.log.
     */
    protected void initPermissionHelpers() {
        // Permision helpers
        permissionRequester = new PermissionRequester(this, null, new PermissionRequester.LogListener() {
            @Override
            public void logDebug(String message) {
                Logger.log(message);
            }

            @Override
            public void logError(String message) {
                Logger.log(message);
            }
        });

        permissionHistory = new PermissionHistoryStore(this);
    }

    /**
     * Sets the activity title.
     *
     * @param title Text to set.
     */
    public void setPageTitle(String title) {
        pageTitle = title;
        UiHelper.setToolbarTitle(this, title);
    }

    /**
     * Fires when a key is pressed.
     *
     * @param event Key event that carries the key code.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both volume keys are consumed, so the system volume never changes on these screens.
        // Either key reports the same down and up calls to SyncManager.
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (action == KeyEvent.ACTION_DOWN) {
                // Auto-repeat events of a held key are ignored, so one press gives one down call
                // and one up call.
                if (event.getRepeatCount() == 0)
                    SyncManager.getInstance().onVolumeKeyDown();
            }

            else if (action == KeyEvent.ACTION_UP) {
                if (event.getRepeatCount() == 0)
                    SyncManager.getInstance().onVolumeKeyUp();
            }

            // Disable the Volume Up key
            return true;
        }

        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    SyncManager.getInstance().onVolumeKeyDown();
                }
            }

            else if (action == KeyEvent.ACTION_UP) {
                if (event.getRepeatCount() == 0) {
                    SyncManager.getInstance().onVolumeKeyUp();
                }
            }

            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDialogNegative(int requestCode, Object data) {
        permissionRequester.onDialogNegative(requestCode, data);
    }

    @Override
    public void onDialogPositive(int requestCode, Object data) {
        permissionRequester.onDialogPositive(requestCode, data);
    }

    /**
     * Fires when the activity is called for the first time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLifecycle(getClass().getName(), "onCreate");

        settings = SetupSettings.getInstance();

        if (layoutId > 0) {
            setContentView(layoutId);
        }

        UiHelper.disableAutofill(this);

        // Store our handler to perform future task queuing to the UI thread
        handler = new Handler();

        UiHelper.setupToolbar(this, showTitle);
        // A positive titleResId wins over pageTitle.
        UiHelper.setToolbarContent(this, titleResId > 0 ? getString(titleResId) : pageTitle, BitmapFactory.decodeResource(getResources(), R.drawable.icon));

        // Header icons and status are only set up for ordinary screens outside customer mode
        if ((!(BaseActivity.this instanceof SignatureActivity) &&
                !settings.isCmwFlagSet(8) &&
                !(BaseActivity.this instanceof FormPreviewActivity)) &&
                !(BaseActivity.this instanceof EditImageActivity)) {
            // The setup screen shows the header only when status flag 32 is set.
            if (!(BaseActivity.this instanceof SetupActivity) ||
                    settings.hasStatusFlag(32)) {

                // When this branch runs, the layout must contain these three views. findViewById
                // returns null otherwise and the next calls throw.
                clockIcon = (ImageView) findViewById(R.id.clockInOutIcon);
                panicIcon = (ImageView) findViewById(R.id.panicIcon);
                statusLabel = (TextView) findViewById(R.id.statusLabel);

                // The clock icon shows only with status flag 32 set and dev option flag 1024
                // clear.
                clockIcon.setVisibility(!settings.hasDevOptionFlag(1024) && settings
                        .hasStatusFlag(32) ? View.VISIBLE : View.GONE);
                boolean hasWorkerStatuses = WorkerStatusStore.getStatusCount() > 0 && !settings.isCmwFlagSet(8);
                if (hasWorkerStatuses) {
                    statusLabel.setVisibility(View.VISIBLE);

                    int currentWorkerStatus = SetupSettings.getInstance().getInt("current_worker_status");

                    // A stored status of zero or less counts as no status.
                    if (currentWorkerStatus > 0) {
                        statusLabel.setText(WorkerStatusStore.getCurrentStatusText());
                    } else {
                        statusLabel.setText(R.string.no_status);
                    }
                }

                // Update clock icon, panic icon, and status every second
                if (!settings.isCmwFlagSet(8) && (
                        settings.getInt("marketing_tour") != 1
                                || !(BaseActivity.this instanceof SetupActivity))) {
                    // The first run comes after 100 ms, then one every 1000 ms, until the screen is
                    // finishing or destroyed. The loop is skipped on the setup screen during the
                    // marketing tour, where the header is hidden.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clockIcon.setImageResource(settings.hasStatusFlag(1) ? R.drawable.icon_clock_in : R.drawable.icon_clock_out);

                            if (SyncManager.getInstance().isPanicActive()) {
                                // Toggling on each tick makes the panic icon blink, one second
                                // shown and one hidden, while panic is active.
                                panicIcon.setVisibility(panicIcon.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            } else {
                                panicIcon.setVisibility(View.GONE);
                            }

                            if (WorkerStatusStore.hasStatuses) {
                                statusLabel.setVisibility(View.VISIBLE);

                                UtilityTimerService timerService = MainApp.getTimerService();

                                // With no timer service, the label keeps its previous text for
                                // this tick.
                                if (timerService != null) {
                                    int secondsLeft = timerService.getRemainingSeconds("status timer");

                                    // The countdown prefix appears only for 1 to 3599 seconds,
                                    // under one hour. At 0, or at 3600 and above, only the status
                                    // text shows.
                                    if (secondsLeft > 0 && secondsLeft < 3600) {
                                        statusLabel.setText(String.format("%s %s", Utils.formatTimestamp(secondsLeft, "m:s"), WorkerStatusStore.getCurrentStatusText()));
                                    } else {
                                        statusLabel.setText(WorkerStatusStore.getCurrentStatusText());
                                    }
                                }
                            }

                            if (!BaseActivity.this.isFinishing() && !BaseActivity.this.isDestroyed())
                                handler.postDelayed(this, 1000);
                        }
                    }, 100);
                }

                if (settings.getInt("marketing_tour") == 1) {
                    if (settings.isCmwFlagSet(8)) {
                        ((TextView) findViewById(R.id.title)).setVisibility(View.GONE);
                    } else if (BaseActivity.this instanceof SetupActivity) {
                        // During the marketing tour the setup screen hides the whole header, title
                        // included.
                        statusLabel.setVisibility(View.GONE);
                        panicIcon.setVisibility(View.GONE);
                        clockIcon.setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.title)).setVisibility(View.GONE);
                    }
                }
            }
        }

        // Hidden gesture: a mostly horizontal fling right, then one left, then a double tap calls
        // handleSecretGesture. Every listener returns false, so no event is consumed.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Any double tap restarts the sequence, whether or not it completed.
                if (swipeStage >= 2) {
                    Logger.getInstance().handleSecretGesture(BaseActivity.this);

                    swipeStage = 0;
                }

                swipeStage = 0;

                return false;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                // A fling counts only when its vertical speed is under 500 pixels per second. Any
                // other fling resets to stage 0.
                if (swipeStage == 0 && Math.abs(velocityY) < 500 && velocityX > 0) {
                    swipeStage++;
                } else if (swipeStage == 1 && Math.abs(velocityY) < 500 && velocityX < 0) {
                    swipeStage++;
                } else {
                    swipeStage = 0;
                }

                return false;
            }
        });

        // One receiver gets both actions, and onDestroy unregisters it. RECEIVER_NOT_EXPORTED
        // keeps out broadcasts from other apps.
        ContextCompat.registerReceiver(this, expiredReceiver, new IntentFilter("com.sollaren.mcomet.WorkerStatusStore.EXPIRED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, expiredReceiver, new IntentFilter("com.sollaren.mcomet.WorkerStatusStore.CHECKIN"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Fires just before the application destroys the current instance. When called,
     * the lifecycle is BaseActivity -> {app destroyed}.
     */
    @Override
    public void onDestroy() {
        Logger.logLifecycle(getClass().getName(), "onDestroy");
        unregisterReceiver(expiredReceiver);

        super.onDestroy();
    }

    /**
     * Fires when the action bar's back button is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // do the same thing as when the device's back button is pressed
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Other items return false without calling super, which leaves them to subclasses.
        return false;
    }

    /**
     * Fires when the current instance is backgrounded. When called, the lifecycle is BaseActivity -> onStop -> {app destroyed}.
     */
    @Override
    public void onPause() {
        Logger.logLifecycle(getClass().getName(), "onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any Throwable is logged and swallowed, including one from a helper never created by
        // initPermissionHelpers, so a permission result cannot crash the screen.
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Throwable t) {
            Logger.log("BaseActivity.onRequestPermissionsResult(): " + t.getMessage());
        }
    }

    /**
     * Fires when the activity is being called again while running.
     * Lifecycle will then be BaseActivity -> onStart -> onResume.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Logger.logLifecycle(getClass().getName(), "onRestart");

        // SyncManager hears about every restart and stop of any screen built on this class.
        SyncManager.getInstance().onActivityRestart();
    }

    /**
     * Fires when the saved application state is being restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.log("BaseActivity.onRestoreInstanceState(): Enter");

        // A failure while restoring framework state is logged instead of thrown. Views may then
        // keep their default state.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(e.toString());
        }

        Logger.log("BaseActivity.onRestoreInstanceState(): Leave");
    }

    /**
     * Fires when the activity becomes visible again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logLifecycle(getClass().getName(), "onResume");
    }

    /**
     * Fires when the application state is being saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.log("BaseActivity.onSaveInstanceState(): Enter");

        try {
            // A failure while saving is logged in the same way, and the bundle may then be
            // incomplete.
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(e.toString());
        }

        Logger.log("BaseActivity.onSAveInstanceState(): Leave");
    }

    /**
     * Fires when the activity is first created or when the activity becomes visible
     * after being backgrounded.
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger.logLifecycle(getClass().getName(), "onStart");
    }

    /**
     * Fires when the activity is stopped.
     */
    @Override
    public void onStop() {
        Logger.logLifecycle(getClass().getName(), "onStop");
        super.onStop();

        SyncManager.getInstance().onActivityStop();
    }

    /**
     * Fires when the device screen is touched.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Android passes only touches that no view consumed. The detector's result is ignored, and
        // super decides the return value.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Sets the app screen title.
     */
    @Override
    public void setTitle(int id) {
        // Routed through setPageTitle so pageTitle and the toolbar stay in step.
        setPageTitle(getString(id));
    }

    private GestureDetector gestureDetector;

    /**
     * Listens for worker status expiration and check-in.
     */
    public BroadcastReceiver expiredReceiver = new BroadcastReceiver() {
        // Tracks the shown dialog so a later CHECKIN can dismiss it.
        AlertDialog dialog = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each open screen built on this class holds its own receiver, so each one shows its
            // own dialog on EXPIRED.
            if (intent.getAction().equals("com.sollaren.mcomet.WorkerStatusStore.EXPIRED")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setCancelable(false);
                builder.setTitle(R.string.worker_status);
                builder.setMessage(intent.getStringExtra("message"));
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The CHECKIN sent here reaches every registered receiver, which dismisses
                        // the dialogs of the other open screens as well.
                        BroadcastSender.sendActionBroadcast(BaseActivity.this, "com.sollaren.mcomet.WorkerStatusStore.CHECKIN");
                    }
                });

                dialog = builder.show();

            } else {
                // Any action other than EXPIRED, which here means CHECKIN, dismisses the tracked
                // dialog. Nothing happens if none is shown.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }
    };
}
