package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;

import app.store.FieldValueStore;

/**
 * Lets the user start a new form or fill out a previously archived one.
 */
public class ArchivedFormsActivity extends BaseActivity {

    /**
     * Screen for starting a new form or filling out an archived one; flag 8 adds menus, an exit
     * prompt and setup update handling.
     */
    private ImageButton newFormButton;
    private ImageButton archiveFormButton;

    public ArchivedFormsActivity() {
        super(R.layout.archived_forms_activity, R.string.form_selection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FIRST_USER from any started screen closes this one too; other codes leave it open.
        if (resultCode == RESULT_FIRST_USER) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With flag 8 set, back asks before leaving the whole app; otherwise it only closes this
        // screen.
        if (settings.isCmwFlagSet(8)) {
            new AlertDialog.Builder(this).setMessage(R.string.really_exit)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After confirming, the task goes to the back and the process exits,
                            // so the app closes rather than returning to an earlier screen.
                            moveTaskToBack(true);
                            finish();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a completed first setup the main menu is started with this class in the "class"
        // extra, and nothing below is set up.
        if (!MainApp.firstSetupCompleted) {
            final Intent intent = new Intent(this, MainMenuActivity.class);
            intent.putExtra("class", ArchivedFormsActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        newFormButton = (ImageButton) findViewById(R.id.new_form);
        archiveFormButton = (ImageButton) findViewById(R.id.archive_form);

        newFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two buttons differ only in the first and last flags passed to startForms.
                MainApp.getInstance().startForms(ArchivedFormsActivity.this, true, true, false);
            }
        });

        archiveFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainApp.getInstance().startForms(ArchivedFormsActivity.this, false, true, true);

            }
        });

        if (settings.isCmwFlagSet(8)) {
            registerReceiver(setupUpdateReceiver, new IntentFilter("com.sollaren.mcomet.SetupUpdater.NEW_SETUP"));
        }

    }

    /**
     * Create a menu to display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (settings.isCmwFlagSet(8)) {
            // These ids must match the branches in onOptionsItemSelected.
            menu.add(0, 2, 0, R.string.messages);
            menu.add(0, 1, 0, R.string.setup);
            menu.add(0, 4, 0, R.string.history);
        }
        return true;
    }

    /**
     * Checks to see which option of the selected menu item was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance; only items it does not claim reach the id checks.
        if (super.onOptionsItemSelected(item))
            return true;

        int itemId = item.getItemId();
        if (itemId == 1) {
            // Setup opens only after the PIN check passes.
            PinCodeActivity.launchPinCheck(this, "SETUP", false, new Intent(this, SetupActivity.class));
        } else if (itemId == 2) {
            final Intent intent = new Intent(this, MessageListActivity.class);
            startActivity(intent);
        } else if (itemId == 3) {
            SetupActivity.confirmExit(this, true);
        } else if (itemId == 4) {
            final Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Check to see which options of the menu to display based on specific conditions.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Same flag guard as onCreateOptionsMenu, so items 2 and 4 exist when looked up here.
        if (settings.isCmwFlagSet(8)) {
            // Messages show only with flag bit 262144 set; history shows only when the setting is
            // exactly 1.
            menu.findItem(2).setVisible(settings.hasCtrlFlag(262144));
            if (settings.getInt("show_history_button") == 1) {
                menu.findItem(4).setVisible(true);
            } else {
                menu.findItem(4).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume: with no field values left this screen closes.
        if (FieldValueStore.fieldValues.isEmpty()){
            finish();
        }

    }

    @Override
    public void onDestroy() {
        // The receiver is registered only with flag 8; unregistering one that was not registered
        // throws, which is ignored.
        try {
            unregisterReceiver(setupUpdateReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    // Closes this screen when a new setup arrives and the flag is no longer set.
    private BroadcastReceiver setupUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The check runs on the handler about 1 ms after onReceive returns, not inside it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!settings.isCmwFlagSet(8)){
                        finish();
                    }

                }
            }, 1);

        }
    };

}
