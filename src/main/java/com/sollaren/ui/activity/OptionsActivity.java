package com.sollaren.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.sollaren.mcomet2.R;

/**
 * Options of the setup screen, reached from its Options button (the same choices as the setup
 * menu): set the SETUP PIN, About, Exit. Started for a result; this screen leaves it
 * RESULT_CANCELED, so setup stays open when the user comes back.
 */
public class OptionsActivity extends BaseListActivity implements AdapterView.OnItemClickListener {

    public OptionsActivity() {
        super(R.layout.list_activity, R.string.options);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] items = new String[]{getString(R.string.set_pin), getString(R.string.about), getString(R.string.exit)};
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_row, R.id.name, items));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            Intent intent = new Intent(this, PinCodeActivity.class);
            intent.putExtra("pinCodeID", "SETUP");
            intent.putExtra("setPinCode", true);
            startActivity(intent);
        } else if (position == 1) {
            startActivity(new Intent(this, AboutActivity.class));
        } else {
            SetupActivity.confirmExit(this, true);
        }
    }
}
