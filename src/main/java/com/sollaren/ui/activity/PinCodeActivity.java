/*
 * Guards other screens with named PINs from PinCodes. launchPinCheck skips this screen when the
 * PIN is empty or absent; otherwise it passes the name, mode and target as extras. onCreate reads
 * them back, and onClick either stores or removes the typed PIN, or checks it and starts the
 * target.
 */
package com.sollaren.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sollaren.mcomet2.R;

import app.store.PinCodes;
import app.ui.UiHelper;

/**
 * PIN screen for the screens kept behind a PIN ("SETUP", "SUPERVISOR"). Extras: pinCodeID (the
 * PIN's name in PinCodes), setPinCode (true: store the typed PIN, an empty entry removes it;
 * false: check the typed PIN) and target (the Intent started once the check passes).
 */
public class PinCodeActivity extends BaseActivity implements View.OnClickListener {

    private String pinCodeID;
    private boolean setPinCode;
    private Intent target;
    private EditText pinField;

    public PinCodeActivity() {
        super(R.layout.pin_code_activity, R.string.pin_code);
    }

    /**
     * Starts target behind the PIN named pinCodeID. With no PIN stored for it target starts at
     * once; otherwise the PIN screen asks for it first. setPinCode true opens the screen to set
     * the PIN instead.
     */
    public static void launchPinCheck(Activity caller, String pinCodeID, boolean setPinCode, Intent target) {
        String pin = PinCodes.getInstance().getPin(pinCodeID);
        // A PIN that is null or empty counts as no PIN, and the target starts without asking.
        if (!setPinCode && (pin == null || pin.length() == 0)) {
            caller.startActivity(target);
            return;
        }
        Intent intent = new Intent(caller, PinCodeActivity.class);
        intent.putExtra("pinCodeID", pinCodeID);
        intent.putExtra("setPinCode", setPinCode);
        // The target Intent travels inside this Intent as a Parcelable extra.
        intent.putExtra("target", target);
        caller.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        pinCodeID = intent.getStringExtra("pinCodeID");
        setPinCode = intent.getBooleanExtra("setPinCode", false);
        // May be null, as when OptionsActivity opens the screen only to set a PIN.
        target = intent.getParcelableExtra("target");

        pinField = (EditText) findViewById(R.id.pin_code);
        pinField.setHint(setPinCode ? R.string.new_pin_hint : R.string.enter_pin);
        if (setPinCode) {
            setTitle(R.string.set_pin);
        }
        Button okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Spaces around the entry are ignored, so " 1234 " matches 1234.
        String pin = pinField.getText().toString().trim();
        if (setPinCode) {
            if (pin.length() == 0) {
                PinCodes.getInstance().removePin(pinCodeID);
                Toast.makeText(this, R.string.pin_removed, Toast.LENGTH_SHORT).show();
            } else {
                PinCodes.getInstance().addPin(pinCodeID, pin);
                Toast.makeText(this, R.string.pin_saved, Toast.LENGTH_SHORT).show();
            }
            finish();
            return;
        }

        String stored = PinCodes.getInstance().getPin(pinCodeID);
        // A PIN removed while this screen was open lets any entry through, the same rule
        // launchPinCheck applies.
        if (stored == null || stored.equals(pin)) {
            if (target != null) {
                startActivity(target);
            }
            finish();
        } else {
            // On a wrong PIN the field is cleared and the screen stays open for another try.
            pinField.setText("");
            UiHelper.showError(this, R.string.incorrect_pin);
        }
    }
}
