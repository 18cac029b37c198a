/*
 * Lists four fixed options on a list screen and acts on the tapped row by position. Rows 0 and 1
 * start other screens, and row 2 flips a setting and rebuilds the list so its on/off label is
 * current. Any later row asks SetupActivity to confirm exit.
 */
package com.sollaren.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.sollaren.mcomet2.R;

import app.store.SetupSettings;

/**
 * Options of the setup screen, reached from its Options button (the setup menu's choices, and the
 * Koamtac scanner on or off): set the SETUP PIN, About, Koamtac scanner, Exit. Started for a
 * result; this screen leaves it RESULT_CANCELED, so setup stays open when the user comes back.
 */
public class OptionsActivity extends BaseListActivity implements AdapterView.OnItemClickListener {

    public OptionsActivity() {
        super(R.layout.list_activity, R.string.options);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView.setOnItemClickListener(this);
        showItems();
    }

    private void showItems() {
        // Only the value 1 counts as on; any other stored value is shown as off.
        boolean koamtac = SetupSettings.getInstance().getInt("koamtac_barcode_scanner") == 1;
        String[] items = new String[]{getString(R.string.set_pin), getString(R.string.about),
                getString(R.string.koamtac_scanner, getString(koamtac ? R.string.on : R.string.off)), getString(R.string.exit)};
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_row, R.id.name, items));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            Intent intent = new Intent(this, PinCodeActivity.class);
            // Opens the PIN screen directly in set mode, without a target, so it just finishes
            // after saving.
            intent.putExtra("pinCodeID", "SETUP");
            intent.putExtra("setPinCode", true);
            startActivity(intent);
        } else if (position == 1) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (position == 2) {
            // The Koamtac reader of a Sonim XPand device: forms connect to it while this is on.
            SetupSettings settings = SetupSettings.getInstance();
            // 1 becomes 0, and any other value becomes 1.
            settings.updateInt("koamtac_barcode_scanner", settings.getInt("koamtac_barcode_scanner") == 1 ? 0 : 1);
            // The adapter is rebuilt so row 2 shows the new state.
            showItems();
        } else {
            SetupActivity.confirmExit(this, true);
        }
    }
}
