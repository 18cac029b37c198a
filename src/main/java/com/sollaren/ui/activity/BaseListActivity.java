/*
 * A base screen for list layouts. onCreate inflates the layout, builds the toolbar, wires the
 * header clock, panic and status views with a one-second refresh loop on the UI-thread handler,
 * sets up a hidden swipe-swipe-double-tap gesture, registers the worker status receiver and
 * finally looks up listView. The receiver stays registered from onCreate until onDestroy. Both
 * volume keys are consumed and forwarded to SyncManager, and restart and stop are also passed to
 * SyncManager. Subclasses pass layoutId and titleResId to the constructor and must set showTitle
 * before calling super.onCreate for it to take effect.
 */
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.store.SetupSettings;
import app.store.WorkerStatusStore;
import app.ui.UiHelper;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.SyncManager;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;
import com.sollaren.util.UtilityTimerService;
import com.sollaren.util.Utils;

public class BaseListActivity extends AppCompatActivity {

    protected int titleResId;
    protected SetupSettings settings = null;
    protected boolean showTitle;
    protected int layoutId = -1;
    protected String pageTitle = null;
    /**
     * Progress through the hidden gesture: 0 idle, 1 after a rightward fling, 2 after a following
     * leftward fling; any other fling or any double tap resets it to 0.
     */
    private int swipeStage = 0;
    protected Handler handler;

    protected ImageView clockIcon;
    protected ImageView panicIcon;
    private TextView statusLabel;
    /**
     * Assigned as the last step of onCreate, so subclasses can use it only after super.onCreate
     * returns.
     */
    protected ListView listView;


    /**
     * A layoutId of 0 or less skips setContentView, and a titleResId of 0 or less makes the
     * toolbar show pageTitle instead.
     */
    public BaseListActivity(int pLayoutId, int pTitleResId) {
        layoutId = pLayoutId;
        titleResId = pTitleResId;
    }

    /**
     * Sets the activity title.
     *
     * @param title Text to set.
     */
    public void setPageTitle(String title) {
        // Keeps pageTitle in step with the toolbar text so getters and the toolbar agree.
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
        // Both volume keys return true so the system never changes the volume; only events with
        // repeat count 0 reach SyncManager, so holding a key gives one down call rather than one
        // per auto-repeat.
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0)
                    SyncManager.getInstance().onVolumeKeyDown();
            } else if (action == KeyEvent.ACTION_UP) {
                if (event.getRepeatCount() == 0)
                    SyncManager.getInstance().onVolumeKeyUp();
            }
            // Disable the Volume Up key
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    SyncManager.getInstance().onVolumeKeyDown();
                }
            } else if (action == KeyEvent.ACTION_UP) {
                if (event.getRepeatCount() == 0) {
                    SyncManager.getInstance().onVolumeKeyUp();
                }
            }
            return true;
        }
        // Every other key keeps its normal handling.
        return super.dispatchKeyEvent(event);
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
        // With titleResId 0 the title is pageTitle, which is null unless a subclass set it before
        // onCreate.
        UiHelper.setToolbarContent(this, titleResId > 0 ? getString(titleResId) : pageTitle,
                BitmapFactory.decodeResource(getResources(), R.drawable.icon));

        // The header views are wired only when CMW flag 8 is clear; otherwise clockIcon, panicIcon
        // and statusLabel stay null and no refresh loop starts.
        if (!settings.isCmwFlagSet(8)) {

            clockIcon = (ImageView) findViewById(R.id.clockInOutIcon);
            panicIcon = (ImageView) findViewById(R.id.panicIcon);
            statusLabel = (TextView) findViewById(R.id.statusLabel);

            // Here the clock icon's visibility depends only on dev option flag 1024.
            clockIcon.setVisibility(!settings.hasDevOptionFlag(1024) ? View.VISIBLE : View.GONE);
            boolean hasWorkerStatuses = WorkerStatusStore.getStatusCount() > 0 && !settings.isCmwFlagSet(8);
            if (hasWorkerStatuses) {
                statusLabel.setVisibility(View.VISIBLE);

                // A stored current_worker_status of 0 or less shows the no_status text instead of
                // a status name.
                int currentWorkerStatus = SetupSettings.getInstance().getInt("current_worker_status");

                if (currentWorkerStatus > 0) {
                    statusLabel.setText(WorkerStatusStore.getCurrentStatusText());
                } else {
                    statusLabel.setText(R.string.no_status);
                }
            } else if (!settings.isCmwFlagSet(8)) {
                statusLabel.setVisibility(View.GONE);
            }



            // Update clock icon, panic icon, and status every second
            if (!settings.isCmwFlagSet(8)) {
                // The first run comes after 100 ms, then one every second, until the screen is
                // finishing or destroyed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-read on every tick, so a change to status flag 1 shows within about a
                        // second.
                        clockIcon.setImageResource(settings.hasStatusFlag(1) ? R.drawable.icon_clock_in : R.drawable.icon_clock_out);

                        if (SyncManager.getInstance().isPanicActive()) {
                            // While panic is active the icon flips each tick, so it blinks: shown
                            // one second, hidden the next.
                            panicIcon.setVisibility(panicIcon.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        } else {
                            panicIcon.setVisibility(View.GONE);
                        }

                        // Only the text is refreshed here, and only when the timer service exists.
                        if (WorkerStatusStore.hasStatuses) {
                            UtilityTimerService timerService = MainApp.getTimerService();

                            if (timerService != null) {
                                int secondsLeft = timerService.getRemainingSeconds("status timer");

                                // A countdown from 1 to 3599 seconds is put before the status text
                                // in m:s form, so 125 seconds shows two minutes and five seconds;
                                // 0, negative or 3600 and above show the status text alone.
                                if (secondsLeft > 0 && secondsLeft < 3600) {
                                    statusLabel.setText(String.format("%s %s", Utils.formatTimestamp(secondsLeft, "m:s"), WorkerStatusStore.getCurrentStatusText()));
                                } else {
                                    statusLabel.setText(WorkerStatusStore.getCurrentStatusText());
                                }
                            }
                        }

                        // Rescheduling stops once the screen is finishing or destroyed, which ends
                        // the loop and stops it from holding the activity.
                        if (!isFinishing() && !isDestroyed())
                            handler.postDelayed(this, 1000);
                    }
                }, 100);
            }

        }

        // Runs outside the header branch, so the title is hidden during the marketing tour
        // whenever flag 8 is set.
        if (settings.getInt("marketing_tour") == 1 && settings.isCmwFlagSet(8)) {
            ((TextView) findViewById(R.id.title)).setVisibility(View.GONE);
        }

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap after two qualifying flings fires the secret gesture; any double
                // tap then resets the count.
                if (swipeStage >= 2) {
                    Logger.getInstance().handleSecretGesture(BaseListActivity.this);

                    swipeStage = 0;
                }

                swipeStage = 0;

                return false;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                // For example, a right fling with velocityY 200 moves 0 to 1, a left fling with
                // velocityY -300 moves 1 to 2, and a fling with velocityY 600 resets to 0 at any
                // stage.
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

        // One receiver is registered once per action; the single unregisterReceiver in onDestroy
        // removes both registrations. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
        // this app.
        ContextCompat.registerReceiver(this, expiredReceiver, new IntentFilter("com.sollaren.mcomet.WorkerStatusStore.EXPIRED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, expiredReceiver, new IntentFilter("com.sollaren.mcomet.WorkerStatusStore.CHECKIN"), ContextCompat.RECEIVER_NOT_EXPORTED);


        // Null if the layout has no view with id listView.
        listView = (ListView) findViewById(R.id.listView);
    }

    /**
     * Fires just before the application destroys the current instance. When called,
     * the lifecycle is BaseListActivity -> {app destroyed}.
     */
    @Override
    public void onDestroy() {
        Logger.logLifecycle(getClass().getName(), "onDestroy");
        // Balances the registration in onCreate; without it the receiver would outlive the screen.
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
            // The toolbar home button behaves like the device back button.
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Fires when the current instance is backgrounded. When called, the lifecycle is BaseListActivity -> onStop -> {app destroyed}.
     */
    @Override
    public void onPause() {
        Logger.logLifecycle(getClass().getName(), "onPause");

        super.onPause();
    }

    /**
     * Fires when the activity is being called again while running.
     * Lifecycle will then be BaseListActivity -> onStart -> onResume.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Logger.logLifecycle(getClass().getName(), "onRestart");

        // Tells SyncManager the screen came back from being stopped.
        SyncManager.getInstance().onActivityRestart();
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

        // Reports the stop after the framework has finished its own onStop work.
        SyncManager.getInstance().onActivityStop();
    }

    /**
     * Fires when the device screen is touched.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The Activity receives only touches no child view handled, and the detector's result is
        // ignored, so the gesture never consumes a touch.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Sets the app screen title.
     */
    @Override
    public void setTitle(int id) {
        // Routes resource titles through setPageTitle so pageTitle stays in sync.
        setPageTitle(getString(id));
    }


    private GestureDetector gestureDetector;

    /**
     * Listens for worker status expiration and check-in.
     */
    public BroadcastReceiver expiredReceiver = new BroadcastReceiver() {
        // Holds the most recently shown expiry dialog so a CHECKIN broadcast can dismiss it.
        AlertDialog dialog = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, which can only be CHECKIN given the two filters, takes the dismiss
            // branch.
            if (intent.getAction().equals("com.sollaren.mcomet.WorkerStatusStore.EXPIRED")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseListActivity.this);
                // Not cancelable, so only the OK button closes it.
                builder.setCancelable(false);
                builder.setTitle(R.string.worker_status);
                builder.setMessage(intent.getStringExtra("message"));
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping OK sends CHECKIN, which also reaches this receiver and clears
                        // the stored dialog.
                        BroadcastSender.sendActionBroadcast(BaseListActivity.this, "com.sollaren.mcomet.WorkerStatusStore.CHECKIN");
                    }
                });

                dialog = builder.show();

            } else {
                // A CHECKIN with no dialog open does nothing, and clearing the field stops a later
                // CHECKIN from dismissing it again.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }
    };
}
