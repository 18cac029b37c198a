/*
 * Collects an account number and user number, or falls back to the device phone number when both
 * are empty, and runs device setup by queueing update mask 1 on the app's update service behind a
 * cancelable wait dialog. A Done tap starts a chain: doneClickListener, then
 * requestLocationPermission, then requestBackgroundLocation, then requestPhoneNumberPermission,
 * then performSetup; each listener outcome shown here, granted or denied, moves the chain forward.
 * performSetup compares the new identifier with previousSetupId, which onCreate builds, and may
 * ask before discarding stored field values; its callback retries error -2 and otherwise calls
 * finishSetup or shows an error. On a first run, onCreate shows the data EULA and a carrier
 * license before starting the chain. Buttons only get listeners through enableButtons, which also
 * clears setupNotReady, the flag that gates menu items and Back.
 */
package com.sollaren.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.MockDataHelper;
import com.sollaren.mcomet.helper.CameraLauncher;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.CancelableProgressDialog;
import com.sollaren.ui.component.MaxLengthToastFilter;
import com.sollaren.update.UpdateCallback;
import com.sollaren.util.GooglePlayServicesChecker;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import app.store.ConfirmationTable;
import app.store.FieldValueStore;
import app.store.PinCodes;
import app.store.SetupSettings;
import app.ui.UiHelper;
import app.ui.input.CharacterFilter;
import app.permissions.PermissionRequester;

import java.util.Set;
import java.util.Vector;

/**
 * Setup activity: collects the account and user numbers and runs the device setup.
 */
public class SetupActivity extends BaseActivity
{
    /**
     * Read from the "first_time" intent extra in onCreate; it hides Options, picks the startup
     * path (EULA or automatic Done), and decides whether cancelling the wait dialog closes the
     * activity.
     */
    private boolean                     firstTime       = false;
    private EditText                    accountNumberInput;
    private EditText                    userNumberInput;
    /**
     * Identifier of the last setup: stored account and user numbers joined by a space and trimmed,
     * or the PTN value from dev_info when both are empty. performSetup compares it with the new
     * identifier to detect a change, so onCreate must set it before any Done tap.
     */
    private String                      previousSetupId;
    private Button                      doneButton;
    private Button                      optionsButton;
    /**
     * Progress through the double-tap quadrant sequence, from 0 to 3; any tap in the wrong
     * quadrant resets it to 0.
     */
    private int                         tapSequenceStep = 0;
    /**
     * Starts true and only enableButtons clears it; while true, menu items are swallowed and Back
     * does nothing once status flag 32 is set.
     */
    private boolean                     setupNotReady   = true;
    private GestureDetector             gestureDetector;
    /**
     * Set in onCreate to the inverse of status flag 32, so only a session that began without that
     * flag starts the position service in finishSetup.
     */
    private boolean                     positionServiceEnabled;
    /**
     * Matched by substring against deviceName in order, and the first hit wins;
     * onCreateOptionsMenu reads entries 0 and 1 directly, so the table needs at least two entries.
     */
    private static EulaEntry[]          carrierEulas    = { new EulaEntry("VERIZON", R.string.eula_verizon),
            new EulaEntry("AT&T", R.string.eula_att) };
    /**
     * Computed when the instance is constructed: the operator name with apostrophes removed and
     * upper-cased, for example "ab'c" becomes "ABC", so it can be matched against the upper-case
     * carrier keys.
     */
    private String                      deviceName      = Utils.getOperatorName2().replaceAll("'", "").toUpperCase();

    /**
     * Pairs a carrier substring with the string resource holding that carrier's license text.
     */
    private static class EulaEntry
    {
        public String carrier;
        public int    eulaResId;

        public EulaEntry(String carrier, int eulaResId)
        {
            this.carrier = carrier;
            this.eulaResId = eulaResId;
        }
    }

    /**
     * When the checker reports it is finished, the activity finishes and the app-wide terminate
     * broadcast is sent after 2000 ms; onActivityResult offers every result to this checker first.
     */
    private GooglePlayServicesChecker playServicesChecker = new GooglePlayServicesChecker(this, new GooglePlayServicesChecker.PlayServicesListener()
    {
        @Override
        public void onFinished()
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    finish();
                    BroadcastSender.sendAppActionBroadcast("com.sollaren.mcomet.TERMINATE");
                }
            }, 2000);
        }
    });

    /**
     * Upper bound on retries for error code -2; with a 2000 ms delay between attempts that adds
     * about 20 seconds on top of the requests themselves.
     */
    private static int                     maxRetries                  = 10;
    /**
     * Reset to 0 at the start of each performSetup so every setup run gets a full set of retries.
     */
    private int                            retryCount                  = 0;
    /**
     * Kept in a field so the delayed retry can re-enqueue the same callback object.
     */
    private UpdateCallback setupCallback = null;

    /**
     * Set only to true, when performSetup applies a data reset; it is passed to every enqueue and,
     * in finishSetup, triggers the forced push ID refresh.
     */
    private boolean                        forceNewId;
    /**
     * Marks that a changed identifier will discard stored data; it stays set across the
     * confirmation prompt so the re-fired click skips the prompt and goes straight to the reset.
     */
    private boolean                        dataResetPending            = false;

    public SetupActivity()
    {
        super(R.layout.setup_activity, R.string.setup);
    }

    /**
     * Execute the setup/reset procedure depending on the current fields content
     */
    private void performSetup()
    {
        String newId;
        String accountNum = accountNumberInput.getText().toString().trim();
        String userNum = userNumberInput.getText().toString().trim();

        // Exactly one filled field is an error. Both empty selects phone-number setup and both
        // filled selects account setup. Each error path re-enables the buttons because the Done
        // tap disabled clicking.
        if (accountNum.length() == 0 && userNum.length() > 0)
        {
            UiHelper.showError(this, R.string.missing_account_num_error);
            enableButtons();
            return;
        }
        if (userNum.length() == 0 && accountNum.length() > 0)
        {
            UiHelper.showError(this, R.string.missing_user_num_error);
            enableButtons();
            return;
        }

        String setupMsg;
        if (accountNum.length() == 0 && userNum.length() == 0)
        {
            // Phone-number setup needs a readable number; an empty result stops here with an error
            // instead of sending an empty identifier.
            if (Utils.getPhoneNumber(this).length() == 0)
            {
                UiHelper.showError(this, R.string.no_ptn_error);
                enableButtons();
                return;
            }
            newId = Utils.getPhoneNumber(this);
            setupMsg = getString(R.string.request_setup_ptn);
        }
        else
        {
            // For example, account "1234" and user "567" give "1234 567", the same shape onCreate
            // builds for previousSetupId, so an unchanged pair compares equal and no reset
            // happens.
            newId = accountNum + " " + userNum;
            setupMsg = getString(R.string.request_setup_avn);
        }

        // Only a change away from a non-empty previous identifier counts; a first setup with an
        // empty previousSetupId skips this block. The confirmation table is cleared before any
        // prompt, so it stays cleared even if the user then cancels.
        if (previousSetupId.length() > 0 && !previousSetupId.equals(newId))
        {
            ConfirmationTable confirmationTable = ConfirmationTable.getInstance();
            confirmationTable.clear();

            // If there are no stored field values we proceed
            if (dataResetPending || FieldValueStore.fieldValues.isEmpty())
            {
                dataResetPending = true;
            }
            else
            {
                // Confirming re-runs the whole Done chain, permission requests included, with
                // dataResetPending already true so this prompt is skipped; passing null leaves the
                // Done button's clickable state alone.
                UiHelper.showConfirmWithCancel(this, R.string.setup_saved_data, new Runnable()
                {
                    public void run()
                    {
                        dataResetPending = true;
                        //Re-fire current event
                        doneClickListener.onClick(null);
                    }
                }, new Runnable()
                {
                    public void run()
                    {
                        dataResetPending = false;
                        enableButtons();
                    }
                });

                // Setup waits for the dialog choice; the cancel branch re-enables the buttons and
                // drops the pending reset.
                return;
            }
        }

        // The reset clears dev_info, logs the old and new identifiers joined by "->", and clears
        // the pending flag so the next run starts clean.
        if (dataResetPending)
        {
            forceNewId = true;
            settings.updateString("dev_info", "");
            Logger.logSetupChange(previousSetupId + "->" + newId);
            dataResetPending = false;
        }

        // use_ptn records which mode was used; the result callback reads it back to choose the
        // failure message.
        if ((accountNum.length() == 0) && (userNum.length() == 0))
        {
            settings.updateInt("use_ptn", 1);
        }
        else
        {
            settings.updateInt("use_ptn", 0);
        }

        settings.hasStatusFlag(32);
        UiHelper.setKeyboardVisible(SetupActivity.this, false);

        // The typed values are stored before the request is queued; anm and unm are cleared, which
        // hides the "using" section that onCreate shows when anm is non-empty.
        settings.updateString("account_num", accountNum);
        settings.updateString("user_num", userNum);
        settings.updateString("anm", "");
        settings.updateString("unm", "");

        // The dialog is cancelable. A cancel stops this run's callback from acting, because the
        // callback checks isCancelled, and starts a callback-less background update instead.
        final CancelableProgressDialog dialog = CancelableProgressDialog.createAndShow(
            this,
            setupMsg, getString(R.string.please_wait),
            true, true, new DialogInterface.OnCancelListener()
            {
                // Cancelling the wait queues a setup update (mask 1) in the background. On a
                // first-time run it also closes setup, but only if a SETUP PIN is set.
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Mask 1 is the setup update; the service runs it again after a cancelled setup.
                    long nextUpdate = 1;
                    MainApp.getUpdateService().enqueue(nextUpdate, false, null);

                    String pinCode = PinCodes.getInstance().getPin("SETUP");
                    if (pinCode != null && pinCode.length() > 0)
                    {
                        if (firstTime)
                        {
                            finish();
                        }
                    }
                }
            });

        retryCount = 0;
        setupCallback = new UpdateCallback()
        {
            @Override
            public void onResult(final int errorCode, final String errorMsg)
            {
                // Results are posted to the activity's handler so dialog and UI work runs there;
                // once the user has cancelled, every result is ignored.
                SetupActivity.this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (dialog.isCancelled())
                        {
                            return;
                        }
                        // With retryCount running from 0 to 9 this allows 10 retries; an 11th -2
                        // falls through and is handled like any other error. The retry re-checks
                        // cancellation after the 2000 ms delay, because the user may cancel while
                        // waiting.
                        if (errorCode == -2 && retryCount < maxRetries)
                        {
                            retryCount++;
                            Logger.log(String.format("Setup retry %d", retryCount));
                            SetupActivity.this.handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!dialog.isCancelled())
                                    {
                                        MainApp.getUpdateService().enqueue(1, forceNewId, setupCallback);
                                    }
                                }
                            }, 2000);
                            return;
                        }
                        dialog.dismiss();
                        if (errorCode != 0)
                        {
                            // On a first-time run with status flag 32 set, any failure except one
                            // whose message contains "ACCESS DENIED" still finishes setup as
                            // completed.
                            if (firstTime && settings.hasStatusFlag(32))
                            {
                                if (!errorMsg.contains("ACCESS DENIED"))
                                {
                                    finishSetup(true);
                                    return;
                                }
                            }
                            // Otherwise the default activity opens and an error is shown.
                            // Phone-number setups get a fixed "do a manual setup" message unless
                            // the error is the network-unavailable text, which is shown as it is.
                            UiHelper.openDefaultActivity(MainApp.getAppContext());
                            if (settings.getInt("use_ptn") == 1 && !errorMsg.contains("Network Connection Not Available: Please try again later."))
                            {
                                String msg = "Automatic setup using the phone number failed. Please perform a manual setup using your setup credentials.";
                                UiHelper.showErrorMessage(SetupActivity.this, msg);
                            }
                            else
                            {
                                UiHelper.showErrorMessage(SetupActivity.this, errorMsg);
                            }
                        }
                        else
                        {
                            // On success the analytics user id comes from the stored user_id, and
                            // firstTime decides whether finishSetup treats the run as completed.
                            MainApp.setAnalyticsUserId(settings.getString("user_id"));
                            finishSetup(firstTime);
                        }
                    }
                });
            }
        };
        // The first attempt uses the same callback and forceNewId flag as the retries.
        MainApp.getUpdateService().enqueue(1, forceNewId, setupCallback);

        // Buttons come back 500 ms after queueing, whatever the result, which also clears
        // setupNotReady while the request is still running.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                enableButtons();
            }
        }, 500);
    }

    /**
     * Populates the setup fields with previously saved values
     */
    private void loadSavedAccount()
    {
        // Called only when there is no saved instance state, so a recreated activity keeps the
        // field text the framework restored.
        accountNumberInput.setText(settings.getString("account_num"));
        userNumberInput.setText(settings.getString("user_num"));
    }

    View.OnClickListener doneClickListener = new View.OnClickListener()
    {
        public void onClick(View doneView)
        {
            // If the legacy-app check handles the tap, setup does not start and the buttons are
            // re-enabled.
            if (Utils.handleLegacyApp(SetupActivity.this))
            {
                enableButtons();
                return;
            }
            // Only a tap on the real button, or a call that passes doneButton, disables it; calls
            // that pass null leave it as it is. enableButtons re-registers the listener, and
            // setting a click listener makes the view clickable again.
            if (doneView == doneButton)
            {
                doneButton.setClickable(false);
            }

            requestLocationPermission();
        }
    };

    private void requestBackgroundLocation()
    {
        // Background location is a separate runtime permission only from API 29 (Q); older
        // versions go straight to the phone-number step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Before the request, the history set is passed through setGpsTrackingDisabled and
            // written back to permissionHistory.
            Set<String> permissionHistory = this.permissionHistory.getHistory();
            permissionRequester.setGpsTrackingDisabled(permissionHistory);
            this.permissionHistory.setHistory(permissionHistory);

            permissionRequester.requestPermissions(
                    new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                    this.permissionHistory.getHistory(),
                    new PermissionRequester.PermissionsListener()
                    {
                        @Override
                        public void onHistoryChanged(Set<String> permissionHistory)
                        {
                            SetupActivity.this.permissionHistory.setHistory(permissionHistory);
                        }

                        @Override
                        public void onAllGranted(String permissions, boolean previouslyGranted)
                        {
                            requestPhoneNumberPermission();
                        }

                        @Override
                        public void onDenied(String permissionsRequested, String permissionsDenied)
                        {
                            // A denial passes the history through setGpsTrackingDisabled and
                            // stores it, then setup continues without background location.
                            SetupActivity.this.permissionHistory.setHistory(permissionRequester.setGpsTrackingDisabled(SetupActivity.this.permissionHistory.getHistory()));
                            requestPhoneNumberPermission();
                        }
                    },
                    R.string.gps_tracking_module_permission_info,
                    false,
                    false
            );
        }
        else
        {
            requestPhoneNumberPermission();
        }
    }

    private void requestLocationPermission()
    {
        // The permission helpers are created on demand because this can run before they have been
        // set up.
        if (permissionRequester == null)
        {
            // Permission helpers may not be initialised yet
            initPermissionHelpers();
        }
        // The fine and coarse location request is skipped when the stored history reports GPS
        // tracking disabled.
        if (!permissionRequester.isGpsTrackingDisabled(permissionHistory.getHistory()))
        {
            permissionRequester.requestPermissions(
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    permissionHistory.getHistory(),
                    new PermissionRequester.PermissionsListener()
                    {
                        @Override
                        public void onHistoryChanged(Set<String> permissionHistory)
                        {
                            SetupActivity.this.permissionHistory.setHistory(permissionHistory);
                        }

                        @Override
                        public void onAllGranted(String permissions, boolean previouslyGranted)
                        {
                            // Background location is asked for only after foreground location is
                            // granted, as Android requires.
                            requestBackgroundLocation();
                        }

                        @Override
                        public void onDenied(String permissionsRequested, String permissionsDenied)
                        {
                            // A denial passes the history through setGpsTrackingDisabled and
                            // stores it, then skips the background step and goes to the
                            // phone-number permission.
                            SetupActivity.this.permissionHistory.setHistory(permissionRequester.setGpsTrackingDisabled(SetupActivity.this.permissionHistory.getHistory()));
                            requestPhoneNumberPermission();
                        }
                    },
                    R.string.location_permission_info,
                    false,
                    false
            );
        }
        else
        {
            requestPhoneNumberPermission();
        }
    }

    private void requestPhoneNumberPermission()
    {
        String[] permissions;

        // READ_PHONE_NUMBERS is requested from API 30 and READ_PHONE_STATE on Q and below. Either
        // outcome runs performSetup, which reports an error if it needs the phone number and gets
        // none.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            permissions = new String[]{ Manifest.permission.READ_PHONE_NUMBERS };
        else
            permissions = new String[]{ Manifest.permission.READ_PHONE_STATE };

        permissionRequester.requestPermissions(
                permissions,
                permissionHistory.getHistory(),
                new PermissionRequester.PermissionsListener()
                {
                    @Override
                    public void onHistoryChanged(Set<String> permissionHistory)
                    {
                        SetupActivity.this.permissionHistory.setHistory(permissionHistory);
                    }

                    @Override
                    public void onAllGranted(String permissions, boolean previouslyGranted)
                    {
                        performSetup();
                    }

                    @Override
                    public void onDenied(String permissionsRequested, String permissionsDenied)
                    {
                        performSetup();
                    }
                },
                R.string.phone_number_permission_info,
                false,
                false
        );
    }

    /**
     * Shows the data EULA dialog; accepting continues the setup, declining terminates the app
     */
    private void showDataEula()
    {
        // Accepting shows the carrier license if one applies, and the license's accept then starts
        // setup; with no license the Done chain starts at once. Declining or cancelling terminates
        // the app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.data_eula_title);
        builder.setMessage(R.string.data_eula);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id)
            {
                if (!showLicenseDialog())
                {
                    doneClickListener.onClick(doneButton);
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id)
            {
                BroadcastSender.sendActionBroadcast(SetupActivity.this, "com.sollaren.mcomet.TERMINATE");
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                BroadcastSender.sendActionBroadcast(SetupActivity.this, "com.sollaren.mcomet.TERMINATE");
                finish();
            }
        });
        builder.show();
    }

    /**
     * Displays EULA information for the current carrier
     *
     * @return false if no carrier EULA applies
     */
    private boolean showLicenseDialog()
    {
        boolean isEulaNeeded = false;
        int i;

        // Scans the carriers in order and stops at the first key found in deviceName, so i keeps
        // the matching index and selects that entry's license text below.
        for (i = 0; i < carrierEulas.length; i++)
        {
            if (deviceName.contains(carrierEulas[i].carrier))
            {
                isEulaNeeded = true;
                break;
            }
        }

        if (!isEulaNeeded)
        {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.license);
        builder.setMessage(carrierEulas[i].eulaResId);

        // On a first run the license must be accepted to continue, and rejecting or cancelling
        // terminates the app; otherwise, as from the menu, it is only informational with a Close
        // button.
        if (firstTime)
        {
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                    doneClickListener.onClick(doneButton);
                }
            });
            builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                    BroadcastSender.sendActionBroadcast(SetupActivity.this, "com.sollaren.mcomet.TERMINATE");
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    BroadcastSender.sendActionBroadcast(SetupActivity.this, "com.sollaren.mcomet.TERMINATE");
                    finish();
                }
            });
        }
        else
        {
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                }
            });
        }

        builder.show();
        return true;
    }

    /**
     * Checks if GPS is enabled. If it is disabled, displays a dialog asking to enable it manually and returns true
     */
    private boolean checkGpsEnabled()
    {
        // The check is skipped when control flag 8 is set or in mock mode; then it returns false
        // and no dialog is shown.
        if (!settings.hasCtrlFlag(8) && !MockDataHelper.isMockMode())
        {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.gps_disabled);
                builder.setMessage(R.string.gps_disabled_msg);
                builder.setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        // Opens the system location settings screen so the user can enable GPS by
                        // hand.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                    }
                });
                builder.show();
                // Buttons are re-enabled so the user can retry after changing the settings.
                enableButtons();
                return true;
            }
        }
        return false;
    }

    /**
     * Enables the setup buttons
     */
    private void enableButtons()
    {
        setupNotReady = false;
        // Re-registering the listeners also makes both buttons clickable again after a Done tap
        // disabled them.
        doneButton.setOnClickListener(doneClickListener);
        optionsButton.setOnClickListener(optionsClickListener);
    }

    View.OnClickListener optionsClickListener = new View.OnClickListener()
    {
        public void onClick(View optionsView)
        {
            Intent intent = new Intent(SetupActivity.this, OptionsActivity.class);
            // Request code 1 is matched in onActivityResult, where a RESULT_OK from Options
            // finishes this activity.
            startActivityForResult(intent, 1);
        }
    };

    private void finishSetup(boolean completed)
    {
        try
        {
            // The masked value is one of the platform size classes, for example LARGE (3) or
            // XLARGE (4), both above NORMAL (2). For the named manufacturer with the pen setting
            // still -1 on such a screen, the setting becomes 1; any exception here is ignored so
            // setup still completes.
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (Utils.getManufacturer().equals("HTC") && settings.getInt("htc_pen") == -1 && screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL)
            {
                settings.updateInt("htc_pen", 1);
            }
        }
        catch (Exception e)
        {
        }
        // After a data reset a new push ID is forced and the registration is refreshed.
        if (forceNewId)
        {
            SetupSettings.getInstance().updateInt("force_new_gcm_id", 1);
            MainApp.getPushManager().refreshRegistration();
        }
        if (completed)
        {
            // Starts the periodic re-setup (every 1, 4 or 12 hours, or never, per dev options).
            settings.scheduleAutoSetup();

            // The position service starts only when this session began without status flag 32 and
            // the flag is now set.
            if (positionServiceEnabled && settings.hasStatusFlag(32))
            {
                Logger.log("SetupActivity.close(): Starting position manager service!!!");

                MainApp.getInstance().startPositionService();
            }

            MainApp.firstSetupCompleted = true;
        }
        // RESULT_OK is set on every call, whether or not setup counted as completed.
        setResult(RESULT_OK);

        // On first-time runs the app_review counter goes up by one unless it is -1, which is never
        // incremented.
        if (firstTime && settings.getInt("app_review") != -1)
        {
            settings.updateInt("app_review", settings.getInt("app_review") + 1);
        }

        // Elapsed time since boot, which keeps counting through sleep and ignores wall-clock
        // changes.
        MainApp.lastSeenTime = SystemClock.elapsedRealtime();

        finish();
    }

    /**
     * Dialog asking for close confirmation displaying the number of pending messages to be sent
     *
     * @param activity
     *            the parent Activity that will be closed
     * @param triggerFinish
     *            flag to request finishing the Activity.
     */
    public static void confirmExit(final Activity activity, final boolean triggerFinish)
    {
        // Static so other activities can show the same prompt. With pending messages the text
        // includes the count, for example 3 gives "There are 3 message(s) left to transmit -
        // Really exit?"; both branches terminate on Yes, and finish only when triggerFinish is
        // set.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (MainApp.getHttpPosterService().pendingCount() > 0)
        {
            builder.setMessage("There are " + MainApp.getHttpPosterService().pendingCount() + " message(s) left to transmit - Really exit?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    BroadcastSender.sendActionBroadcast(activity, "com.sollaren.mcomet.TERMINATE");
                    if (triggerFinish)
                    {
                        activity.finish();
                    }
                }
            }).setNegativeButton(R.string.no, null).show();
        }
        else
        {
            builder.setMessage(R.string.really_exit).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    BroadcastSender.sendActionBroadcast(activity, "com.sollaren.mcomet.TERMINATE");
                    if (triggerFinish)
                    {
                        activity.finish();
                    }
                }
            }).setNegativeButton(R.string.no, null).show();
        }
    }

    private void onTermsClicked(View v)
    {
        openEulaUrl();
    }

    private void onPrivacyClicked(View v)
    {
        openPrivacyPolicy();
    }

    private void openPrivacyPolicy()
    {
        // The URL comes from a string resource and is opened through CameraLauncher.openUrl.
        String privacyPolicyUrl = getString(R.string.privacy_policy);
        CameraLauncher.openUrl(this, privacyPolicyUrl);
    }

    private void openEulaUrl()
    {
        // Same route as the privacy policy, using the EULA URL resource.
        String eulaUrl = getString(R.string.non_auth_eula_url);
        CameraLauncher.openUrl(this, eulaUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Play Services resolution results are handled first; any other request falls through to
        // the Options check.
        if (playServicesChecker.handleResolutionResult(requestCode, resultCode))
        {
            return;
        }

        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Until status flag 32 is set, Back terminates the whole app instead of going to a
        // previous screen.
        if (!settings.hasStatusFlag(32))
        {
            // Back button should act as quit button, when the setup is not completed
            BroadcastSender.sendActionBroadcast(this, "com.sollaren.mcomet.TERMINATE");
            finish();
        }
        else if (!setupNotReady)
        {
            if (settings.hasStatusFlag(32))
            {
                // With the flag set, Back closes setup through finishSetup and counts it as
                // completed only on a first-time run.
                finishSetup(firstTime);
            }
            else
            {
                confirmExit(this, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // The Play Services check runs only on non-rugged devices before status flag 32 is set; a
        // failure returns before any view or field is set up, leaving the gesture detector null.
        if (!Utils.isRuggedDevice() && !settings.hasStatusFlag(32))
        {
            Logger.log("SetupActivity.onCreate(): Checking Play Services");
            if (!playServicesChecker.checkPlayServices(true))
            {
                Logger.log("SetupActivity.onCreate(): Play Services issue detected");
                return;
            }
        }

        positionServiceEnabled = !settings.hasStatusFlag(32);
        Intent intent = getIntent();
        firstTime = intent.getBooleanExtra("first_time", false);
        // For example, stored "1234" and "567" give "1234 567"; when both are empty the lone space
        // trims to "" and the dev_info fallback below is used.
        previousSetupId = new StringBuffer(settings.getString("account_num")).append(' ').append(settings.getString("user_num")).toString();
        previousSetupId = previousSetupId.trim();
        if (previousSetupId.trim().length() == 0)
        {
            String devInfo = settings.getString("dev_info");
            if (devInfo != null && devInfo.length() > 0)
            {
                // dev_info is a comma-separated list; each item starting with "PTN" yields the
                // text after its first '=', so "PTN=12345" gives "12345", and the last such item
                // wins.
                Vector<String> devInfoSplit = Utils.splitString(devInfo, ',');
                for (String devInfoItem : devInfoSplit)
                {
                    if (devInfoItem.startsWith("PTN"))
                    {
                        previousSetupId = devInfoItem.substring(devInfoItem.indexOf('=') + 1);
                    }
                }
            }
        }
        String defAnm = settings.getString("anm");
        // A non-empty anm shows the current account and user numbers in the "using" section.
        if (defAnm.length() > 0)
        {
            ((TextView) findViewById(R.id.using_anm)).setText(String.format("Account Number: %s", defAnm));
            ((TextView) findViewById(R.id.using_unm)).setText(String.format("User Number: %s", settings
                .getString("unm")));
            LinearLayout layout = (LinearLayout) findViewById(R.id.using_section);
            layout.setVisibility(View.VISIBLE);
        }
        accountNumberInput = (EditText) findViewById(R.id.account_number);
        // The account field takes keys filtered by CharacterFilter type 2 and at most 6
        // characters; the user field below uses type 3 and at most 12.
        accountNumberInput.setKeyListener(new CharacterFilter((byte) 2));
        InputFilter[] accountFilters = new InputFilter[1];
        accountFilters[0] = new MaxLengthToastFilter(6);
        accountNumberInput.setFilters(accountFilters);

        userNumberInput = (EditText) findViewById(R.id.user_number);
        userNumberInput.setKeyListener(new CharacterFilter((byte) 3));
        InputFilter[] userFilters = new InputFilter[1];
        userFilters[0] = new MaxLengthToastFilter(12);
        userNumberInput.setFilters(userFilters);

        doneButton = (Button) findViewById(R.id.done);
        optionsButton = (Button) findViewById(R.id.options);

        TextView termsLabel = (TextView) findViewById(R.id.login_terms);
        // The terms and privacy labels may be missing from the layout, hence the null checks.
        if (termsLabel != null)
        {
            termsLabel.setOnClickListener(v -> onTermsClicked(v));
        }
        TextView privacyLabel = (TextView) findViewById(R.id.login_privacy);
        if (privacyLabel != null)
        {
            privacyLabel.setOnClickListener(v -> onPrivacyClicked(v));
        }

        if (firstTime)
        {
            // A first-time run offers no Options button.
            optionsButton.setVisibility(View.GONE);
        }

        Logger.logLifecycle("mComet Setup", "onCreate");

        if (icicle == null)
        {
            loadSavedAccount();
        }

        // Quadrants are counted from the top-right: 1 is right-top, 2 left-top, 3 left-bottom and
        // 4 right-bottom, with the midlines going to the right and top halves. On a 1080x1920
        // display a double tap at (900, 300) is quadrant 1.
        gestureDetector = new GestureDetector(SetupActivity.this,
            new GestureDetector.SimpleOnGestureListener()
            {
                public boolean onDoubleTap(MotionEvent e)
                {
                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    int halfWidth = display.getWidth() / 2;
                    int halfHeight = display.getHeight() / 2;
                    double rawX = e.getRawX(), rawY = e.getRawY();
                    int quadrant = 0;

                    if (rawX >= halfWidth)
                    {
                        quadrant = (rawY <= halfHeight) ? 1 : 4;
                    }
                    else
                    {
                        quadrant = (rawY <= halfHeight) ? 2 : 3;
                    }

                    // Double taps in quadrants 1, 2, 3, 4 in this order open the exit confirmation
                    if (tapSequenceStep == 0)
                    {
                        if (quadrant == 1)
                        {
                            tapSequenceStep++;
                            return false;
                        }
                    }
                    else if (tapSequenceStep == 1)
                    {
                        if (quadrant == 2)
                        {
                            tapSequenceStep++;
                            return false;
                        }
                    }
                    else if (tapSequenceStep == 2)
                    {
                        if (quadrant == 3)
                        {
                            tapSequenceStep++;
                            return false;
                        }
                    }
                    else if (tapSequenceStep == 3)
                    {
                        if (quadrant == 4)
                        {
                            confirmExit(SetupActivity.this, true);
                            tapSequenceStep = 0;
                            return false;
                        }
                    }
                    // A wrong quadrant resets to step 0 even if the tap was in quadrant 1, so the
                    // sequence must restart with a fresh tap there.
                    tapSequenceStep = 0;

                    return false;
                }
            });

        // The startup runs 500 ms after creation. A first run without status flag 32 shows the
        // data EULA; a first run with the flag starts the Done chain automatically; other runs
        // only check GPS.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                accountNumberInput.requestFocus();

                if (firstTime && !settings.hasStatusFlag(32))
                {
                    showDataEula();
                }
                else
                {
                    if (firstTime)
                    {
                        doneClickListener.onClick(doneButton);
                    }
                    else
                    {
                        checkGpsEnabled();
                    }
                }

                // A first app run whose automatic setup has already started moves the task to the
                // background.
                if (MainApp.isFirstRun && firstTime && settings.hasStatusFlag(32))
                {
                    Logger.log("Suspending to background");
                    moveTaskToBack(true);
                }
            }
        }, 500);
        // Non-first-time runs get working buttons at once; first-time runs wait for the paths in
        // performSetup or the dialogs that enable them.
        if (!firstTime)
        {
            enableButtons();
        }

        Utils.handleLegacyApp(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Exactly one of the four mock-mode and control-flag-8 combinations adds items. Item IDs
        // are 1 set PIN, 2 exit, 3 about, 4 mode and 5 EULA, matched in onOptionsItemSelected;
        // About is added only when the SDK version is above 4.
        if (!settings.hasCtrlFlag(8) && MockDataHelper.isMockMode())
        {
            menu.add(0, 1, 0, R.string.set_pin);
            if (Utils.getSdkVersion() > 4)
            {
                menu.add(0, 3, 0, R.string.about);
            }
            menu.add(0, 4, 0, R.string.mode);
            menu.add(0, 2, 0, R.string.exit);
        }
        if (MockDataHelper.isMockMode() && settings.hasCtrlFlag(8))
        {
            menu.add(0, 4, 0, R.string.mode);
            menu.add(0, 2, 0, R.string.exit);
        }
        if (!MockDataHelper.isMockMode() && settings.hasCtrlFlag(8))
        {
            if (Utils.getSdkVersion() > 4)
            {
                menu.add(0, 3, 0, R.string.about);
            }
            menu.add(0, 2, 0, R.string.exit);
        }
        if (!MockDataHelper.isMockMode() && !settings.hasCtrlFlag(8))
        {
            if (!firstTime)
            {
                menu.add(0, 1, 0, R.string.set_pin);
            }
            if (Utils.getSdkVersion() > 4)
            {
                menu.add(0, 3, 0, R.string.about);
            }
        }
        // The EULA item appears when deviceName contains either carrier key.
        if (deviceName.contains(carrierEulas[0].carrier) || deviceName.contains(carrierEulas[1].carrier))
        {
            menu.add(0, 5, 0, R.string.eula);
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items are consumed without action until enableButtons has cleared setupNotReady.
        if (setupNotReady)
        {
            return true;
        }
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        final int id = item.getItemId();
        if (id == 1)
        {
            final Intent intent = new Intent(this, PinCodeActivity.class);
            // Opens the PIN screen to set the SETUP PIN, the same PIN the wait-dialog cancel
            // checks.
            intent.putExtra("pinCodeID", "SETUP");
            intent.putExtra("setPinCode", true);
            this.startActivity(intent);
        }
        else if (id == 2)
        {
            confirmExit(this, true);
        }
        else if (id == 3)
        {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }
        else if (id == 4)
        {
            confirmModeSwitch();
        }
        else if (id == 5)
        {
            showLicenseDialog();
        }
        return true;
    }

    @Override
    public void onPause()
    {
        Logger.logLifecycle(this.getClass().getName(), "onPause");

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logLifecycle(this.getClass().getName(), "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        Logger.logLifecycle("mComet Setup", "onSaveInstanceState");

        // Placeholder entry so the saved state is never empty
        savedInstanceState.putInt("dummy", 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only touches that no child view consumed reach the gesture detector. It is null when
        // onCreate returned early on the Play Services check.
        if (gestureDetector != null)
        {
            gestureDetector.onTouchEvent(event);
        }
        // The detector never consumes the event, so the result always comes from the superclass.
        return super.onTouchEvent(event);
    }

    public void confirmModeSwitch()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The prompt text depends on control flag 8. Yes switches debug mode to the opposite
        // state, on when the flag is unset and off when it is set, then re-runs the Done chain.
        if (settings.hasCtrlFlag(8))
        {
            builder.setMessage(R.string.confirm_fullDemo);
        }
        else
        {
            builder.setMessage(R.string.confirm_standalone);
        }
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (!settings.hasCtrlFlag(8))
                {
                    MainApp.setDebugEnabled(true);
                    doneClickListener.onClick(doneButton);
                }
                else
                {
                    MainApp.setDebugEnabled(false);
                    doneClickListener.onClick(doneButton);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

}
