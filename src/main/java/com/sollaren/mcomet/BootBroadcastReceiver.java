/*
 * Handles the boot broadcast by launching the main menu screen with the receipt time in
 * milliseconds as the "autoStarted" extra, or in mock mode by shutting the app down through
 * MainApp.terminate.
 */
package com.sollaren.mcomet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

/**
 * In startup, starts the <code>MainApp</code> application. If Mock, exits the application
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // On reboot, start the main activity
        Logger.debug("Boot: Received boot broadcast");
        
        if (!MockDataHelper.isMockMode()) {
            Intent newIntent = new Intent(context, MainMenuActivity.class);
            // A receiver's context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from it.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            long startMillis = System.currentTimeMillis();
            newIntent.putExtra("autoStarted", startMillis);
            Logger.debug(String.format("Boot time=%s", Utils.formatPattern(startMillis, "M/d H:m:s", false)));
            
            context.startActivity(newIntent);
        } else {
            MainApp.terminate(context);
        }
    }
}
