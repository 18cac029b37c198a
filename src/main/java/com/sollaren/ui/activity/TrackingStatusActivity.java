/*
 * Shows the current position summary from the position service, refreshing it 1 s after creation
 * and then every 5 s until the activity is destroyed. The Update button opens a cancelable
 * progress dialog and requests a fresh fix. On the handler, a result that arrives after cancelling
 * is dropped, a fix that is not good shows an error, and a good fix is passed to sendPosition and
 * then displayed.
 */
package com.sollaren.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.position.PositionFix;
import com.sollaren.position.PositionListener;
import com.sollaren.ui.component.CancelableProgressDialog;
import com.sollaren.util.Logger;

import app.ui.UiHelper;

public class TrackingStatusActivity extends BaseActivity {
    public TextView contentView;
    View.OnClickListener updateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The cancel listener does nothing; the callback below reads the cancellation through
            // isCancelled.
            final CancelableProgressDialog progress = CancelableProgressDialog.createAndShow(TrackingStatusActivity.this, "Updating", "Please wait...", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            MainApp.getPositionManagerService().requestPosition(new PositionListener() {

                @Override
                public void onPosition(final PositionFix fix, boolean cache) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A fix that arrives after the user cancelled is dropped without
                            // sending it or updating the text.
                            if (progress.isCancelled()) return;
                            progress.dismiss();
                            // Any fix that is not FIX_GOOD shows an error: the restricted message
                            // when its status is STATUS_RESTRICTED, otherwise the no-position
                            // message.
                            if (fix.fixType != PositionFix.FIX_GOOD) UiHelper.showError(TrackingStatusActivity.this, fix.status == PositionFix.STATUS_RESTRICTED ? R.string.position_restricted_error : R.string.no_position_error);
                            else {
                                Logger.log("TSA:Send pos");
                                MainApp.getPositionManagerService().sendPosition(fix);
                                showPosition();
                            }
                        }
                    });
                }

            }, true);
        }
    };
    /**
     * Set in onDestroy to stop the refresh loop started in onCreate.
     */
    private boolean stopped = false;

    public TrackingStatusActivity() {
        super(R.layout.tracking_status_activity, R.string.tracking_status);
    }

    private void showPosition() {
        contentView.setText(MainApp.getPositionManagerService().getCurrentPosition().getSummary());
        contentView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainApp.firstSetupCompleted) {
            Intent intent = new Intent(this, MainMenuActivity.class);
            intent.putExtra("class", TrackingStatusActivity.class);
            startActivity(intent);
            finish();
        }
        contentView = (TextView)findViewById(R.id.content);
        ((Button)findViewById(R.id.update)).setOnClickListener(updateClickListener);
        // The first refresh comes after 1 s; each run reposts itself every 5 s until stopped is
        // set.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showPosition();
                if (!stopped) handler.postDelayed(this, 5000);
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }
}
