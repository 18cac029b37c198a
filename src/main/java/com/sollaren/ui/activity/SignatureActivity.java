/*
 * Collects a handwritten signature and saves it to the URI from the "fileName" extra, returning
 * RESULT_OK on save and RESULT_CANCELED otherwise. A "disclaimer" extra wrapped in brackets is
 * shown above the drawing area. At save time, the drawing cache of one disclaimer view is captured
 * and passed along with the signature. Back asks for confirmation before discarding a drawn
 * signature.
 */
package com.sollaren.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.UiHelper;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.SignatureView;

public class SignatureActivity extends BaseActivity implements View.OnClickListener {
	private SignatureView signatureView;
	private Button saveButton;
	private Button clearButton;
	private Uri fileUri; 
	private TextView disclaimerView;
	
	public SignatureActivity() {
		super(R.layout.signature_activity, R.string.signature);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without completed first setup, the main menu is started with ArchivedFormsActivity as
		// its "class" extra.
		if (!MainApp.firstSetupCompleted) {
			Intent intent = new Intent(this, MainMenuActivity.class);
			intent.putExtra("class", ArchivedFormsActivity.class);
			startActivity(intent);
			finish();
		}
		
		//Extract the data…
		Intent intent = getIntent();
		fileUri =  intent.getParcelableExtra("fileName");		
		String disclaimerLabel = intent.getStringExtra("disclaimer");
		
		saveButton = (Button)findViewById(R.id.button_one);
		saveButton.setOnClickListener(this);

		clearButton = (Button)findViewById(R.id.button_two);
		clearButton.setOnClickListener(this);
		signatureView = new SignatureView(this);
		
		FrameLayout frame = (FrameLayout)findViewById(R.id.signature_container);
		LinearLayout buttons = (LinearLayout)findViewById(R.id.button_layout);
		
		String disclaimer = null;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				 RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// The signature frame fills the space above the button row, and also below the disclaimer
		// label when one is shown.
		params.addRule(RelativeLayout.ABOVE, buttons.getId());			
		
		// a disclaimer wrapped in brackets is shown above the signature
		if (disclaimerLabel != null && disclaimerLabel.length() > 0 && disclaimerLabel.startsWith("[")) {
			disclaimer = disclaimerLabel;
			disclaimer = disclaimer.substring(1, disclaimer.length()-1);
			
			TextView label = (TextView)findViewById(R.id.signature_disclaimer);			
			
			disclaimerView = (TextView) findViewById(R.id.disclaimer_et);
			// The drawing cache stays on so onClick can copy this view into a bitmap for the saved
			// signature.
			disclaimerView.setDrawingCacheEnabled(true);
			disclaimerView.setText(disclaimer);
			disclaimerView.setCursorVisible(false);
				
			label.setVisibility(View.VISIBLE);
			label.setText(disclaimer);
			label.setMovementMethod(new ScrollingMovementMethod());
			
			params.addRule(RelativeLayout.BELOW, label.getId());			
		} 
		
		frame.setLayoutParams(params);						
		frame.addView(signatureView);
	}

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first back event acts, so a held key does not open several confirm dialogs
			// or finish twice.
			if (event.getRepeatCount() == 0) {
				if (signatureView.hasSignature()) {
					UiHelper.showConfirm(this, R.string.really_exit, new Runnable() {

						@Override
						public void run() {
							finishWithResult(RESULT_CANCELED);
						}

					});
				} else {
					finishWithResult(RESULT_CANCELED);
				}
				return true;
			}
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	

	private void finishWithResult(int result) {
		setResult(result);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_one:
			try {
				// An empty pad counts as cancel rather than saving a blank image; disclaimerBmp
				// stays null when no bracketed disclaimer was given.
				if (signatureView.hasSignature()) {
					
					Bitmap disclaimerBmp = null; 
					if (disclaimerView != null)
						disclaimerBmp = Bitmap.createBitmap(disclaimerView.getDrawingCache());
					
					signatureView.saveSignature(fileUri, disclaimerBmp);
					finishWithResult(RESULT_OK);
				} else {
					finishWithResult(RESULT_CANCELED);
				}
			} catch (Exception e) {
				UiHelper.showException(this, e);
			}
			break;
		case R.id.button_two:
				// Button two calls createBitmap on the view and leaves the activity open.
				signatureView.createBitmap();
				break;
		default:
			break;
		}
	}
}
