/*
 * Checks whether Google Play services is usable and, on failure, can lead the user through fixing
 * it. checkPlayServices returns the result at once; a resolvable error opens the system dialog
 * with request code 9000, and the host activity must pass its activity result to
 * handleResolutionResult, which rechecks and reports. Failures checked with the dialog flag set
 * end in the listener's onFinished, while success and failures checked without the flag call
 * nothing.
 */
package com.sollaren.util

import android.app.Activity
import android.content.DialogInterface
import android.widget.Toast
import com.sollaren.mcomet2.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class GooglePlayServicesChecker(val activity: Activity, val listener: PlayServicesListener) {

    interface PlayServicesListener {
        fun onFinished()
    }

    private fun showServicesRequiredToast(activity: Activity) {
        Toast.makeText(activity, activity.getString(R.string.google_play_services_required, activity.getString(R.string.app_name)), Toast.LENGTH_LONG).show()
    }

    @Synchronized
    fun checkPlayServices(showPlayServicesUpdateDialog: Boolean): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val errorCode = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (ConnectionResult.SUCCESS != errorCode) {
            Logger.log("Google Play Services check error: " + googleApiAvailability.getErrorString(errorCode))
            if (showPlayServicesUpdateDialog) {
                if (googleApiAvailability.isUserResolvableError(errorCode)) {
                    // The lambda is the cancel listener: it runs only if the user dismisses the
                    // dialog, so the failure is reported here; accepting the dialog instead comes
                    // back through handleResolutionResult.
                    googleApiAvailability.showErrorDialogFragment(activity, errorCode, 9000) {
                        Logger.log("User cancelled Google Play Services update or enable request")
                        showServicesRequiredToast(activity)
                        listener.onFinished()
                    }
                } else {
                    Logger.log("Google Play Services is not available on this device")
                    showServicesRequiredToast(activity)
                    listener.onFinished()
                }
            }
            return false
        }
        return true
    }

    fun handleResolutionResult(requestCode: Int, resultCode: Int): Boolean {
        if (9000 == requestCode) {
            // Rechecks with the dialog flag off so a still-failing result does not reopen the
            // dialog; on success or failure the listener is told the flow has finished and the
            // request code is reported as consumed.
            if (checkPlayServices(false)) {
                Logger.log("Google Play Services updated successfully")
                Toast.makeText(activity, activity.getString(R.string.google_play_services_updated, activity.getString(R.string.app_name)), Toast.LENGTH_LONG).show()
            } else {
                Logger.log("Google Play Services update or enable failed")
                showServicesRequiredToast(activity)
            }
            listener.onFinished()
            return true
        }
        return false
    }
}
