/*
 * Gates access to the system settings with the "SETUP" PIN. A correct entry closes this screen,
 * sends a local "my-event" broadcast with message 0, opens the device settings and marks the app
 * logged in. Back instead sends message 1 and goes to the home screen, while a wrong PIN only
 * shows an error.
 */
package com.sollaren.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.store.PinCodes;
import app.ui.UiHelper;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;

public class SettingsPinCodeActivity extends Activity implements View.OnClickListener {

	private EditText pinField;
	private Button okButton;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pin_code_activity);
		
		okButton = (Button)findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		
		pinField = (EditText)findViewById(R.id.pin_code);
		// Only digit keys are accepted, and the phone input type brings up a numeric keypad.
		pinField.setKeyListener(new NumberKeyListener() {

			@Override
			protected char[] getAcceptedChars() {
				return new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
			}
			
			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_PHONE;
			}
			
		});
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only back is handled; any other key returns false and is left unconsumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Message 1 marks leaving by back, as opposed to 0 after a correct PIN.
            Intent pinEvent = new Intent("my-event");
			pinEvent.putExtra("message", 1);
			
			LocalBroadcastManager.getInstance(this).sendBroadcast(pinEvent);    
            
            startActivity(intent);
			return true;
		default :
		}

		return false;
	}
	
	
	@Override
	public void onClick(View v) {

		// The typed text must equal the stored SETUP PIN exactly; there is no attempt limit here.
		if (pinField.getText().toString().equals(PinCodes.getInstance().getPin("SETUP"))) {
			finish();
			
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			Intent pinEvent = new Intent("my-event");
			pinEvent.putExtra("message", 0);
			
			LocalBroadcastManager.getInstance(this).sendBroadcast(pinEvent);
			
			startActivity(intent);
			
			MainApp.setLoggedIn(true);
		} else {
			UiHelper.showError(this, R.string.incorrect_pin);
		}
	}
	
}
