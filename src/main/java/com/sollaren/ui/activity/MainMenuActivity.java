/*
 * The app's main menu: a grid of image-button cells, each opening another screen, shown or hidden
 * according to settings flags and store counts. onCreate wires the buttons and registers one
 * receiver for four app broadcasts, checks Play Services and may show the setup screen, then sets
 * MainApp.mainMenuShowing and calls initPermissionHelpers. Each onResume either shows the
 * background-tracking disclosure once and waits for onResult 502, or calls routeOnResume.
 * routeOnResume reopens a saved unfinished form, opens forms directly, or refreshes the grid
 * through updateButtonVisibility, which the receiver also calls after each sync broadcast. MainApp
 * static fields link instances across the process: mainMenuShowing, lastSeenTime,
 * firstSetupCompleted and the logged-in flag.
 */
package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.MockDataHelper;
import com.sollaren.mcomet.SyncManager;
import com.sollaren.mcomet.helper.CameraLauncher;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.GridLayout;
import com.sollaren.util.GooglePlayServicesChecker;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import app.store.FieldSetStore;
import app.store.FieldValueStore;
import app.store.LostFormRecord;
import app.store.LostFormTable;
import app.store.MessageStore;
import app.store.OrderStore;
import app.store.SetupSettings;
import app.store.WorkerStatusStore;
import app.permissions.ResultListener;

public class MainMenuActivity extends BaseActivity implements ResultListener {

    /**
     * Each entry pairs a substring searched for in carrierName with the string resource of its
     * license text. onCreateOptionsMenu reads entries 0 and 1 by index, so their order matters.
     */
    private static CarrierEula[] eulaCarriers = new CarrierEula[]{
            new CarrierEula("VERIZON", R.string.eula_verizon),
            new CarrierEula("AT&T", R.string.eula_att)};
    private ImageButton statusButton;
    private ImageButton timeClockButton;
    private ImageButton timePunchButton;
    private ImageButton formsButton;
    private ImageButton ordersButton;
    private ImageButton messagesButton;
    private ImageButton supervisorButton;
    private ImageButton landmarksButton;
    private ImageButton myLocationButton;
    private ImageButton directionsButton;
    private ImageButton setupButton;
    private ImageButton updateButton;
    private ImageButton historyButton;
    /**
     * Set only when onCreate finishes at once because another instance is showing; onDestroy reads
     * it.
     */
    private boolean finishedEarly = false;
    private ImageView messagesStar;
    /**
     * Computed once per instance: apostrophes are stripped and the name is upper-cased, so the
     * "AT&T" and "VERIZON" checks match whatever case the operator name had.
     */
    private String carrierName = Utils.getOperatorName2().replaceAll("'", "").toUpperCase();
    /**
     * When the checker's listener reports onFinished, the activity waits 2000 ms, finishes, and
     * sends the same terminate action that updateReceiver listens for.
     */
    private GooglePlayServicesChecker playServicesChecker = new GooglePlayServicesChecker(this,
            new GooglePlayServicesChecker.PlayServicesListener() {
                @Override
                public void onFinished() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            BroadcastSender.sendAppActionBroadcast("com.sollaren.mcomet.TERMINATE");
                        }
                    }, 2000);
                }
            });


    /**
     * Registered in onCreate for four actions. The work is posted through handler with a 1 ms
     * delay, so it runs after onReceive returns. Terminate finishes the activity and shuts the app
     * down through MainApp. Every other action, SyncManager.NEW_SETUP included, refreshes the
     * grid, and the order and message actions also show a toast.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (intent.getAction().equals("com.sollaren.mcomet.TERMINATE")) {
                        Logger.log(getClass().getName(), "Received terminate broadcast");
                        finish();
                        MainApp.terminate(getApplication());
                    } else {
                        updateButtonVisibility();

                        if (intent.getAction().equals("com.sollaren.mcomet.OrderUpdater.NEW_ORDERS")) {
                            Toast.makeText(MainMenuActivity.this, R.string.new_orders_received, Toast.LENGTH_SHORT).show();
                        }

                        if (intent.getAction().equals("com.sollaren.mcomet.MessagesUpdatger.NEW_MESSAGES")) {
                            Toast.makeText(MainMenuActivity.this, R.string.new_messages_received, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, 1);

        }
    };
    /**
     * Holds the OrderStore count. It is refreshed only when updateButtonVisibility finds the
     * orders cell visible.
     */
    private TextView orderCountView;

    /**
     * Passes the layout and the title string to BaseActivity, which inflates them.
     */
    public MainMenuActivity() {
        super(R.layout.main_menu_activity, R.string.main_menu);
    }

    /**
     * Looks only at the grid's direct children, the button cells. Any visible cell other than the
     * setup button's counts.
     */
    private boolean hasOtherVisibleButtons() {
        GridLayout grid = (GridLayout) findViewById(R.id.buttonGrid);
        for (int i = 0; i < grid.getChildCount(); ++i) {
            // Each button sits in its own cell, so the setup button's parent is the cell to skip.
            // Example: with only the setup and forms cells visible, the forms cell makes this
            // return true.
            if (!grid.getChildAt(i).equals(setupButton.getParent())) {
                if (grid.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Checks run in a fixed order. A Play Services failure stops everything. Next, the logged-in
     * flag sends the user home. Only after first setup are lost forms, the forms-only mode, and
     * the grid handled. Before first setup completes, nothing happens here.
     */
    private void routeOnResume() {
        // Check if the Google Play Services libs still work
        if (!Utils.isRuggedDevice() && settings.hasStatusFlag(32)) {
            Logger.debug("MainMenuActivity.onResume(): Checking Play Services");
            // On failure routing stops for this resume. The checker's listener may later finish
            // the activity and terminate the app.
            if (!playServicesChecker.checkPlayServices(true)) {
                Logger.debug("MainMenuActivity.onResume(): Play Services issue detected");
                return;
            }
        }

        // The flag is consumed: it is cleared before the home screen opens, so the next resume
        // routes normally.
        if (MainApp.isLoggedIn()) {
            MainApp.setLoggedIn(false);
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);

        } else if (MainApp.firstSetupCompleted) {
            // The most recently saved record of a form left open; null means there is nothing to
            // recover.
            LostFormRecord lostForm = LostFormTable.getInstance().loadLast();

            if (lostForm != null) {
                Logger.debug("MainMenuActivity.onResume() lost form detected");

                // Order forms reopen only while the order still exists. All candidate values go
                // back to OrderActivity, and the form's timestamp is passed as timeStarted.
                if (lostForm.formType == 2) {
                    if (OrderStore.getInstance().findById(lostForm.orderId, true) != null) {
                        Intent intent = new Intent(this, OrderActivity.class);
                        intent.putExtra("orderStatusCandidate", lostForm.orderStatusCandidate);
                        intent.putExtra("orderStatusIdCandidate", lostForm.orderStatusIdCandidate);
                        intent.putExtra("orderPurgeCandidate", lostForm.orderPurgeCandidate);
                        intent.putExtra("orderIdCandidate", lostForm.orderIdCandidate);
                        intent.putExtra("timeStarted", lostForm.timestamp);
                        intent.putExtra("fieldSetId", lostForm.fieldSetId);
                        intent.putExtra("orderId", lostForm.orderId);
                        intent.putExtra("formOnly", lostForm.orderFormOnly);
                        startActivity(intent);
                    } else {
                        // drop bad data as we can't proceed with this order
                        FieldValueStore.deleteByArchiveId(lostForm.timestamp, true);
                        // After the values archived under the form's timestamp are deleted, the
                        // set counts are recomputed and the whole lost-form table is cleared, so
                        // later resumes do not find this record again.
                        FieldSetStore.getInstance().updateCount();
                        LostFormTable.getInstance().clear();
                    }
                } else if (lostForm.formType == 1) {
                    // workerCandidate is put back into selectedStatusId before the task reopens.
                    SetupSettings.selectedStatusId = lostForm.workerCandidate;
                    // Differs from the formType 0 call only in its second boolean argument. Both
                    // pass the saved timestamp so the task reopens with its earlier values.
                    MainApp.getInstance().openTask(this,
                            lostForm.fieldSetId,
                            false, true, false,
                            lostForm.timestamp, false, true);
                } else if (lostForm.formType == 0) {
                    // Any other formType value matches no branch: nothing opens, the record stays
                    // in the table, and the grid is not refreshed on this resume.
                    MainApp.getInstance().openTask(this,
                            lostForm.fieldSetId,
                            false, false, false,
                            lostForm.timestamp, false, true);
                }
            } else if (settings.isCmwFlagSet(8)) {
                // CMW flag 8 skips the menu and opens the forms screen directly. The same flag
                // also keeps the status cell hidden.
                MainApp.getInstance().openForms(this, false);
            } else {
                updateButtonVisibility();
            }
        }
    }

    /**
     * The time punch cell reads the supervisor cell's visibility, so the supervisor cell must be
     * set first. The setup cell is set last so that hasOtherVisibleButtons sees every other cell's
     * new state. Example: with control flag 32768 set and all other cells gone, the setup cell
     * stays visible.
     */
    private void updateButtonVisibility() {
        boolean hasCtrlFlag1024 = settings.hasCtrlFlag(1024);
        // statusAndFormsHidden is true when neither display flag 1024 nor tracking flag 1 is set.
        // It hides both the status and forms buttons.
        boolean statusAndFormsHidden = !hasCtrlFlag1024 && !settings.hasStatusFlag(1);

        // The status cell shows only when at least one worker status exists, CMW flag 8 is clear,
        // and statusAndFormsHidden is false. statusLabel may be null and, when present, follows
        // the cell.
        if ((WorkerStatusStore.getStatusCount() > 0 && !settings.isCmwFlagSet(8)
                && !statusAndFormsHidden)) {
            ((View) statusButton.getParent()).setVisibility(View.VISIBLE);
            if (statusLabel != null) {
                statusLabel.setVisibility(View.VISIBLE);
            }
        } else {
            ((View) statusButton.getParent()).setVisibility(View.GONE);
            if (statusLabel != null) {
                statusLabel.setVisibility(View.GONE);
            }
        }

        ((View) formsButton.getParent()).setVisibility(
                (FieldSetStore.getInstance().getVisibleSets(true).size() > 0
                        && !statusAndFormsHidden)
                        ? View.VISIBLE : View.GONE);

        ((View) timeClockButton.getParent()).setVisibility(
                (!settings.hasDevOptionFlag(1024)) ? View.VISIBLE : View.GONE);
        ((View) supervisorButton.getParent()).setVisibility(
                settings.hasDevOptionFlag(32768) ? View.VISIBLE : View.GONE);
        ((View) timePunchButton.getParent()).setVisibility(settings.hasDevOptionFlag(1048576)
                && ((View) supervisorButton.getParent()).getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        ((View) updateButton.getParent()).setVisibility(
                (!settings.hasCtrlFlag(8)) ? View.VISIBLE : View.GONE);
        ((View) historyButton.getParent()).setVisibility(
                settings.getInt("show_history_button") == 1 ? View.VISIBLE : View.GONE);

        ((View) myLocationButton.getParent()).setVisibility(
                (!settings.hasCtrlFlag(8)) ? View.VISIBLE : View.GONE);
        ((View) directionsButton.getParent()).setVisibility(settings.hasDevOptionFlag(1) ?
                View.VISIBLE : View.GONE);
        ((View) landmarksButton.getParent()).setVisibility(settings.hasDevOptionFlag(131072) ?
                View.VISIBLE : View.GONE);
        // The orders and messages buttons sit one level deeper, so their grandparent is the cell
        // that gets toggled. The cell shows when either "oed" or "marketing_tour" equals 1.
        if (settings.getInt("oed") == 1
                || settings.getInt("marketing_tour") == 1) {
            ((View) ordersButton.getParent().getParent()).setVisibility(View.VISIBLE);
            orderCountView.setText(String.valueOf(OrderStore.getInstance().getCount()));
        } else {
            ((View) ordersButton.getParent().getParent()).setVisibility(View.GONE);
        }

        // The star marks unread messages: it is visible only when countUnread is above zero.
        if (settings.hasCtrlFlag(262144)) {
            ((View) messagesButton.getParent().getParent()).setVisibility(View.VISIBLE);
            messagesStar.setVisibility(
                    MessageStore.getInstance().countUnread() > 0 ? View.VISIBLE : View.GONE);
        } else {
            ((View) messagesButton.getParent().getParent()).setVisibility(View.GONE);
        }

        // clockIcon may be null. When present it follows dev option 1024 inverted, the same rule
        // as the time clock cell.
        if (clockIcon != null) {
            clockIcon.setVisibility(
                    (!settings.hasDevOptionFlag(1024)) ? View.VISIBLE : View.GONE);
        }

        /*Set up button is hidden when the flag is set and other buttons are visible*/
        ((View) setupButton.getParent()).setVisibility(
                (settings.hasCtrlFlag(32768)	&& hasOtherVisibleButtons() )
                        ? View.GONE : View.VISIBLE);
    }


    /**
     * On Android 13 (API 33) and up, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
     * app; older versions take no flag. The same receiver is registered once per action, and the
     * single unregisterReceiver in onDestroy removes all of those registrations.
     */
    private void registerUpdateReceiver(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, filter);
        }
    }

    /**
     * The disclosure is marked as shown as soon as it opens, so later resumes skip it even before
     * its result (502) arrives.
     */
    private void showBackgroundDisclosure() {
        permissionRequester.showBackgroundTrackingDisclosure();
        permissionHistory.setBackgroundDisclosureShown(true);
    }

    /**
     * Walks eulaCarriers in order and shows the first entry whose carrier text appears in
     * carrierName. It returns true when a dialog was shown and false when nothing matched.
     * Example: "AT&T MOBILITY" fails entry 0 and matches entry 1. The Close button only dismisses
     * the dialog, and onOptionsItemSelected ignores the return value.
     */
    private boolean showLicenseDialog() {
        boolean useAT_T_license = false;
        for (int i = 0; i < eulaCarriers.length; i++) {
            if (carrierName.contains(eulaCarriers[i].carrier)) {
                useAT_T_license = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.license);
                builder.setMessage(eulaCarriers[i].messageResId);
                builder.setPositiveButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // do nothing
                            }
                        });

                builder.show();

                break;
            }
        }
        return useAT_T_license;
    }

    @Override
    public void onResult(int id, Object arg) {
        // Result 502 (background tracking disclosure closed) re-runs the resume routing. Every other
        // id goes to the permission requester.
        if (id == 502) {
            routeOnResume();
        } else {
            permissionRequester.onDialogPositive(id, arg);
        }
    }

    /**
     * The checker gets the first look, and a result it handles goes no further. Request code 1 is
     * the setup screen launched in onCreate. When that screen returns RESULT_OK with status flag 4
     * or 256 set, the timekeeping screen opens next.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (playServicesChecker.handleResolutionResult(requestCode, resultCode)) {
            return;
        }
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (settings.hasStatusFlag(4) || settings.hasStatusFlag(256)) {
                    startActivity(new Intent(this, TimekeepingActivity.class));
                }
            }
        }
    }

    /**
     * Outside mock mode the activity is never finished here: it is only moved out of sight (home
     * on standard devices, task to back on rugged ones), so mainMenuShowing stays true.
     */
    @Override
    public void onBackPressed() {
        if (MockDataHelper.isMockMode()) {
            SetupActivity.confirmExit(this, false);
        } else {
            if (!Utils.isRuggedDevice()) {
                Utils.goHome(this);

            } else {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * isMainMenu is set before super.onCreate, so it is already true while BaseActivity's onCreate
     * runs.
     */
    public void onCreate(Bundle savedInstanceState) {
        isMainMenu = true;
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // MainApp.mainMenuShowing is set true only at the end of a full onCreate and cleared in
        // onDestroy. A second instance created while it is true finishes at once. finishedEarly
        // then stops its onDestroy from clearing the flag the live instance owns, or unregistering
        // a receiver it never registered.
        if (MainApp.mainMenuShowing) {
            Logger.log(this.getClass().getName(), "Already displayed");
            finishedEarly = true;
            finish();
            return;
        } else if (intent != null && intent.hasExtra("autoStarted")) {
            // The extra holds wall-clock milliseconds from when the autostart fired. Example: then
            // 1000000, now 1007500 gives a difference of 7500, under 10000, so isFirstRun is set.
            // A difference of 10000 or more is only logged.
            long then = intent.getLongExtra("autoStarted", 0);
            long now = System.currentTimeMillis();
            Logger.debug(String.format("AS:then=%s", Utils.formatPattern(then,
                    "M/d H:m:s", false)));
            Logger.debug(String.format("AS:now=%s", Utils.formatPattern(now,
                    "M/d H:m:s", false)));
            long difference = now - then;
            if (difference < 10000) {
                Logger.debug("AS:Autostart detected");
                MainApp.isFirstRun = true;
            } else {
                Logger.debug(String.format("AS:Old autostart detected(%d) - ignoring",
                        difference));
            }
        }

        // Views are looked up only after the early-finish check, so an instance that finished
        // early never assigns them.
        statusButton = (ImageButton) findViewById(R.id.statusButton);
        timeClockButton = (ImageButton) findViewById(R.id.timeClockButton);
        timePunchButton = (ImageButton) findViewById(R.id.timePunchButton);
        formsButton = (ImageButton) findViewById(R.id.formsButton);
        ordersButton = (ImageButton) findViewById(R.id.ordersButton);
        messagesButton = (ImageButton) findViewById(R.id.messagesButton);
        supervisorButton = (ImageButton) findViewById(R.id.supervisorButton);
        landmarksButton = (ImageButton) findViewById(R.id.landmarksButton);
        myLocationButton = (ImageButton) findViewById(R.id.myLocationButton);
        directionsButton = (ImageButton) findViewById(R.id.directionsButton);
        setupButton = (ImageButton) findViewById(R.id.setupButton);
        updateButton = (ImageButton) findViewById(R.id.updateButton);
        historyButton = (ImageButton) findViewById(R.id.historyButton);
        orderCountView = (TextView) findViewById(R.id.order_count);
        messagesStar = (ImageView) findViewById(R.id.messages_star);


        directionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CameraLauncher.openDirections(MainMenuActivity.this);
            }
        });

        ordersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, OrderActivity.class);
                startActivity(intent);
            }
        });

        landmarksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, LandmarkActivity.class);
                startActivity(intent);
            }
        });


        myLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, LocationHistoryActivity.class);
                startActivity(intent);
            }
        });

        timePunchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, TimePunchActivity.class);
                startActivity(intent);
            }
        });


        // The supervisor and setup buttons pass their target intent to
        // PinCodeActivity.launchPinCheck instead of starting it directly; the other buttons start
        // their screens at once.
        supervisorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, SteActivity.class);
                PinCodeActivity.launchPinCheck(MainMenuActivity.this, "SUPERVISOR", false, intent);
            }
        });


        timeClockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, TimekeepingActivity.class);
                startActivity(intent);
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, WorkerStatusActivity.class);
                startActivity(intent);
            }
        });

        formsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainApp.getInstance().openForms(MainMenuActivity.this, false);
            }
        });

        setupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, SetupActivity.class);
                PinCodeActivity.launchPinCheck(MainMenuActivity.this, "SETUP", false, intent);
            }
        });

        messagesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, MessageListActivity.class);
                startActivity(intent);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, TrackingStatusActivity.class);
                startActivity(intent);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, HistoryActivity.class);
                startActivity(intent);
            }
        });

        // Registration happens before the Play Services check, so an early return below still
        // leaves the receiver registered. onDestroy then unregisters it because finishedEarly is
        // false.
        registerUpdateReceiver(
                new IntentFilter("com.sollaren.mcomet.MessagesUpdatger.NEW_MESSAGES"));
        registerUpdateReceiver(
                new IntentFilter(SyncManager.NEW_SETUP));
        registerUpdateReceiver(
                new IntentFilter("com.sollaren.mcomet.OrderUpdater.NEW_ORDERS"));
        registerUpdateReceiver(
                new IntentFilter("com.sollaren.mcomet.TERMINATE"));

        if (!Utils.isRuggedDevice() && settings.hasStatusFlag(32)) {
            Logger.debug("MainMenuActivity.onCreate(): Checking Play Services");
            if (!playServicesChecker.checkPlayServices(false)) {
                Logger.debug("MainMenuActivity.onCreate(): Play Services issue detected");
                return;
            }
        }

        // lastSeenTime uses elapsedRealtime, and 0 means the setup screen has not yet been shown
        // in this process. Example: lastSeenTime 50000 and now 52000 give an age of 2000, under
        // 3000, so the display is skipped.
        long currentTime = SystemClock.elapsedRealtime();
        long lastSeenTime = MainApp.lastSeenTime;
        long age = currentTime - lastSeenTime;

        if (lastSeenTime != 0 && (age < 3000)) {
            Logger.info("Skipping setup screen display - last display age: " + age);
        } else {
            Logger.info("Displaying setup screen");

            Intent setup = new Intent(this, SetupActivity.class);
            setup.putExtra("first_time", true);
            // Request code 1 is the one onActivityResult checks. The splash is started after the
            // setup screen, so it sits on top of it.
            startActivityForResult(setup, 1);
            // The first display since the process started plays the splash over it.
            if (lastSeenTime == 0) startActivity(new Intent(this, SplashActivity.class));
            // Stamped after both launches, so an instance created within the next 3000 ms skips
            // the setup screen.
            MainApp.lastSeenTime = SystemClock.elapsedRealtime();
        }

        // Set only after the setup-screen check. A Play Services failure above returns before
        // this, so the flag stays false and initPermissionHelpers is skipped.
        MainApp.mainMenuShowing = true;
        initPermissionHelpers();
    }

    /**
     * Item 1 (About) needs SDK above 4 and carrierName exactly "AT&T". The inner check means item
     * 2 (EULA) also appears only for exactly "AT&T". The item ids are the ones
     * onOptionsItemSelected switches on.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (Utils.getSdkVersion() > 4 && carrierName.equals("AT&T")) {
            menu.add(0, 1, 0, R.string.about);
        }

        if (carrierName.contains(eulaCarriers[0].carrier)
                || carrierName.contains(eulaCarriers[1].carrier)) {
            if (carrierName.equals("AT&T")) {
                menu.add(0, 2, 0, R.string.eula);
            }
        }
        return true;
    }

    /**
     * Only an instance that did not finish early owns the shared flag and the receiver
     * registration, so only that instance clears and unregisters them.
     */
    public void onDestroy() {
        if (!finishedEarly) {
            MainApp.mainMenuShowing = false;
            unregisterReceiver(updateReceiver);
        }
        super.onDestroy();
    }

    /**
     * Returns true for every item, including ids that match no case.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (1):
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                break;
            case (2):
                showLicenseDialog();
                break;
        }
        return true;
    }

    /**
     * If onCreate returned early after a Play Services failure, initPermissionHelpers never ran,
     * so a null permissionRequester is set up here before use.
     */
    public void onResume() {
        super.onResume();
        // With location granted and the background tracking disclosure never shown, the disclosure
        // is shown once and routing waits for its result (onResult 502).
        if (permissionRequester == null) initPermissionHelpers();
        if (!permissionHistory.isBackgroundDisclosureShown() && permissionRequester.hasLocationPermissions(this)) {
            showBackgroundDisclosure();
            return;
        }
        routeOnResume();
    }

    /**
     * Immutable in practice: built only in the static eulaCarriers array and read by carrierName
     * matching.
     */
    private static class CarrierEula {
        public String carrier;
        public int messageResId;

        public CarrierEula(String _carrier, int _messageResId) {
            carrier = _carrier;
            messageResId = _messageResId;
        }
    }
}
