/*
 * Shows the app version and opens the logger's debug screen when the version, its label or the
 * name is long-pressed. The back key is handled by hand. The key-down starts tracking and a long
 * press is consumed. Only a tracked, uncancelled release finishes the screen, so holding back does
 * nothing.
 */
package com.sollaren.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sollaren.mcomet2.R;
import com.sollaren.util.Utils;

public class AboutActivity extends BaseActivity {

    TextView versionText;
    TextView versionLabelText;
    TextView nameText;

    public AboutActivity() {
        super(R.layout.about_activity, R.string.about);
    }

    /**
     * Each call builds a new listener. Returning false leaves the long click unconsumed.
     */
    private View.OnLongClickListener createLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                com.sollaren.util.Logger.getInstance().openDebugScreen(AboutActivity.this);
                return false;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        versionText = (TextView) findViewById(R.id.version);
        versionLabelText = (TextView) findViewById(R.id.version_label);
        nameText = (TextView) findViewById(R.id.name);
        versionText.setText(Utils.getAppVersion());
        versionText.setOnLongClickListener(createLongClickListener());
        versionLabelText.setOnLongClickListener(createLongClickListener());
        nameText.setOnLongClickListener(createLongClickListener());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tracking lets onKeyUp tell a full press of back from a release whose down event this
            // screen never saw. It also lets the framework deliver onKeyLongPress.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            // *** The back key is released and not held long enough:
            // *** We finish current activity
            finish();
        }
        // Every key release is reported as handled, so no key-up reaches the default handling.
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Consuming the long press marks the tracked event as canceled, so the release that
        // follows in onKeyUp does not finish the screen.
        return true;
    }
}
