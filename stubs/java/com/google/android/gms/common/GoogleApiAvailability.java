// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services base),
// which is not on Maven Central. It checks the device for the Google Play services package
// itself and, for a missing or disabled package, offers the Play Store page or the app settings
// in a dialog. Only the members GooglePlayServicesChecker calls are here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {
    /** Package name of Google Play services on a device. */
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * SUCCESS when the Google Play services package is installed and enabled, SERVICE_DISABLED
     * when it is installed but disabled, SERVICE_MISSING otherwise.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only whether the package is installed and enabled is checked, so
            // SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_INVALID never come back. Play services
            // also checks the installed version and signature.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED:
                return "SERVICE_DISABLED";
            case ConnectionResult.SERVICE_INVALID:
                return "SERVICE_INVALID";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    /** The user can fix these by installing, updating or enabling Google Play services. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    /**
     * Shows a dialog that explains the error. Its button opens the Play Store page of Google Play
     * services (or the app settings when it is disabled) with startActivityForResult(requestCode);
     * cancelling the dialog calls cancelListener. Returns false when the error is not resolvable.
     */
    public boolean showErrorDialogFragment(final Activity activity, final int errorCode, final int requestCode,
                                           final DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(errorCode)) {
            return false;
        }
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        final boolean disabled = errorCode == ConnectionResult.SERVICE_DISABLED;
        String message;
        String button;
        if (disabled) {
            message = appName + " won't work unless you enable Google Play services.";
            button = "Enable Google Play services";
        } else if (errorCode == ConnectionResult.SERVICE_MISSING) {
            message = appName + " won't run without Google Play services, which are missing from your device.";
            button = "Get Google Play services";
        } else {
            message = appName + " won't run unless you update Google Play services.";
            button = "Update";
        }
        // A plain AlertDialog with fixed English text, where Play services shows a dialog fragment
        // with its own localized text.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Intent intent;
                        if (disabled) {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + GOOGLE_PLAY_SERVICES_PACKAGE));
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
                        }
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            // Nothing on the device can open the page: the same as a cancel.
                            if (cancelListener != null) {
                                cancelListener.onCancel(d);
                            }
                        }
                    }
                })
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
        return true;
    }
}
