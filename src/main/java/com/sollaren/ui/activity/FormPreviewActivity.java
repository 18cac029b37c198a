/*
 * Shows a form's HTML in a WebView. The HTML comes either from a stored confirmation looked up by
 * the "id" extra, which HistoryActivity sends, or directly from an "html" extra, and the "type"
 * extra becomes the page title.
 */
package com.sollaren.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.webkit.WebView;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;

import app.store.Confirmation;
import app.store.ConfirmationTable;

public class FormPreviewActivity extends BaseActivity {
	WebView webView;
	public FormPreviewActivity() {
		super(R.layout.form_preview_activity, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(!MainApp.firstSetupCompleted) {
			startActivity(new Intent(this, MainMenuActivity.class));
			finish();
		}

		Intent intent = getIntent();
		Confirmation result = null;
		String formHtml = null;

		long msgId = intent.getLongExtra("id", 0);
		// Only a positive id triggers the table lookup. A missing id reads as 0 and falls back to
		// the "html" extra.
		if(msgId > 0) {
			result = ConfirmationTable.getInstance().findByMsgId(msgId);
			formHtml = result.formHtml;
		}
		else {
			formHtml = intent.getStringExtra("html");
		}
		if(formHtml != null) {
			setPageTitle(intent.getStringExtra("type"));
			webView = (WebView)findViewById(R.id.form_webview);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);

			webView.loadDataWithBaseURL("", formHtml, "text/html", "UTF-8", "");
		}
	}

}
