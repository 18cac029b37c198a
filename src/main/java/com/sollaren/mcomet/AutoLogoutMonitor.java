/*
 * Clocks the user out automatically at the configured track_stop_time by polling from a repeating
 * timer named "AUTOLOGOUT". Enabling starts the timer only when the settings flags allow it and a
 * stop time is set. Each run rechecks the flags; inside the stop-time window it records a break
 * event when status flag 4 or 256 is set, then the clock-out, then sends an AUTO_CLOCK_OUT
 * broadcast. Disabling stops the timer by name.
 */
package com.sollaren.mcomet;

import app.store.SetupSettings;

import com.sollaren.ui.activity.LogInOutActivity;
import com.sollaren.ui.activity.TimekeepingActivity;
import com.sollaren.util.Logger;
import com.sollaren.util.UtilityTimerService;
import com.sollaren.util.Utils;

/**
 * Manages the auto logout timer.
 */
public class AutoLogoutMonitor {

    /**
     * Starts and stops the autologout timer
     *
     * @param doEnable True to enable, false to disable.
     */
    public static void setAutoLogoutEnabled(boolean doEnable) {
        if (doEnable) {
            final SetupSettings settings = SetupSettings.getInstance();
            // If any condition fails nothing starts, and a timer already running is left alone,
            // because only the disable branch stops it.
            boolean autoLogout = settings.hasCtrlFlag(32) &&
                    settings.hasStatusFlag(1) &&
                    !settings.hasCtrlFlag(131072) &&
                    settings.getInt("track_stop_time") > 0;
            if (autoLogout) {
                Logger.debug("ALM:Start");
                // Run Logout Timer task
                MainApp.getTimerService().startTimer("AUTOLOGOUT", 5, new UtilityTimerService.Callback() {
                    @Override
                    public boolean run() {

                        // The flags are reread on each run because they can change while the timer
                        // runs; when they no longer hold, the callback returns false without
                        // logging out.
                        boolean autoLogoutStillNeeded = settings.hasCtrlFlag(32) &&
                                settings.hasStatusFlag(1) &&
                                !settings.hasCtrlFlag(131072);
                        if (autoLogoutStillNeeded) {
                            int nowTime = Utils.getLocalTimestamp();
                            // The timestamp is reduced to seconds since midnight for the
                            // comparison: with track_stop_time 61200, a now of 61215 gives delta
                            // 15 and logs out, while 61240 gives 40 and the callback returns true.
                            nowTime = nowTime % 86400;
                            int deltaTime = nowTime - settings.getInt("track_stop_time");
                            if (deltaTime >= 0 && deltaTime <= 30) {
                                // Logout
                                Logger.debug("ALM:Logging out");
                                // The break record is written before the clock-out record.
                                if (settings.hasStatusFlag(4)) {
                                    TimekeepingActivity.recordBreakEvent(1, false);
                                } else if (settings.hasStatusFlag(256)) {
                                    TimekeepingActivity.recordBreakEvent(0, false);
                                }
                                LogInOutActivity.recordTimekeeping(Utils.getCurrentSeconds(),
                                        false, null, -1L, null);

                                BroadcastSender.sendAppActionBroadcast("com.sollaren.mcomet.AutoLogoutMonitor.AUTO_CLOCK_OUT");
                                Logger.debug("ALM:Off");
                                return false;
                            }
                        } else {
                            Logger.debug("ALM:Off");
                            return false;
                        }
                        return true;
                    }
                });
            }
        } else {
            MainApp.getTimerService().stopTimer("AUTOLOGOUT");
            Logger.debug("ALM:Off");
        }
    }
}
