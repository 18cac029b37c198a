/*
 * Drives a runtime permission request for an activity or one of its fragments and reports the
 * outcome to a PermissionsListener. requestPermissions stores the request state, then reports an
 * immediate grant or denial, shows an info dialog, or asks the system. The system result returns
 * through onRequestPermissionsResult, and dialog buttons through onDialogPositive and
 * onDialogNegative. All of these share the caller's history set, which holds denied-request keys
 * plus an in-progress marker, and each change to it is passed to onHistoryChanged so the caller
 * can persist it. requestPermissions must run before the other callbacks, since they read its
 * lateinit state.
 */
package app.permissions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.sollaren.mcomet2.R

class PermissionRequester(
    private val activity: FragmentActivity,
    private val fragment: Fragment?,
    private val logListener: LogListener
) {

    /**
     * Caller-owned set, changed in place; entries are joined permission lists of denied requests,
     * plus the in-progress and GPS-disabled markers.
     */
    private lateinit var permissionHistory: MutableSet<String>
    private lateinit var listener: PermissionsListener
    private lateinit var permissions: Array<String>
    /**
     * -1 means no info dialog was supplied, so denials are reported without one.
     */
    private var infoDialogMessageId = -1

    /**
     * onAllGranted and onDenied receive comma-joined permission strings; previouslyGranted is true
     * only when every permission was already held before any prompt.
     */
    interface PermissionsListener {

        fun onHistoryChanged(permissionHistory: Set<String>)
        fun onAllGranted(permissions: String, previouslyGranted: Boolean)
        fun onDenied(permissionsRequested: String, permissionsDenied: String)
    }

    interface LogListener {

        fun logError(message: String)
        fun logDebug(message: String)
    }

    private fun isRequestAlreadyDenied(permissionsRequested: Array<String>): Boolean {
        // Matches only the exact joined string, so order counts: a denial stored for [A, B] as "A,
        // B" does not match a later request for [B, A].
        return permissionHistory.contains(permissionsRequested.joinToString())
    }

    // No request can be in progress before requestPermissions() has supplied a history
    private fun isRequestInProgress() =
        ::permissionHistory.isInitialized && permissionHistory.contains(KEY_REQUEST_IN_PROGRESS)

    /**
     * Set just before the system prompt opens, so that onRequestPermissionsResult accepts the
     * result that follows.
     */
    private fun markRequestInProgress() {
        permissionHistory.add(KEY_REQUEST_IN_PROGRESS)
        listener.onHistoryChanged(permissionHistory)
    }

    private fun isNeverAskAgain(permissions: Array<String>): Boolean {
        // shouldShowRequestPermissionRationale is false both before any request and after a
        // permanent denial, so callers pair this with isRequestAlreadyDenied to tell the two
        // apart.
        val neverAskAgain = !shouldShowRationale(permissions)
        logListener.logDebug("neverAskAgain(): $neverAskAgain, permissions=${permissions.joinToString()}")
        return neverAskAgain
    }

    private fun shouldShowRationale(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            // True if any single permission needs a rationale; false for an empty array.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                logListener.logDebug("shouldShowRequestPermissionsRationale(): Should show rationale, permission=$permission")
                return true
            }
        }

        logListener.logDebug("shouldShowRequestPermissionsRationale(): Should not show rationale, permissions=${permissions.joinToString()}")
        return false
    }

    private fun getDeniedPermissions(permissions: Array<String>): Array<String> {
        val denied = mutableListOf<String>()
        // Keeps the input order and checks grant state at the time of the call.
        for (permission in permissions) if (!isGranted(activity,
                permission
            )
        ) denied += permission

        return denied.toTypedArray()
    }

    private fun addToHistory(permissions: Array<String>) {
        // Recording the joined list sends later requests for the same list to denial or to the
        // settings screen once the system stops showing a rationale.
        permissionHistory.add(permissions.joinToString())
        listener.onHistoryChanged(permissionHistory)
    }

    private fun removeRequestInProgress() {
        // Removing an absent marker leaves the set unchanged, but the listener is still notified.
        permissionHistory.remove(KEY_REQUEST_IN_PROGRESS)
        listener.onHistoryChanged(permissionHistory)
    }

    /**
     * Returns true only for the info dialog's request code, so the caller can route other dialogs
     * elsewhere; OK re-runs the request path, which may open app settings instead.
     */
    fun onDialogPositive(requestCode: Int, extras: Any?): Boolean {
        if (requestCode == REQUEST_CODE_PERMISSION_INFO_DIALOG) {
            logListener.logDebug("dialogPositive(): Permission info dialog ok'd")
            doPermissionsRequest()
            return true
        }

        return false
    }

    /**
     * Cancelling the info dialog counts as a denial and is recorded in the history; this relies on
     * the permissions stored by requestPermissions.
     */
    fun onDialogNegative(requestCode: Int, extras: Any?): Boolean {
        if (requestCode == REQUEST_CODE_PERMISSION_INFO_DIALOG) {
            logListener.logDebug("dialogNegative(): Permission info dialog cancelled")
            addToHistory(permissions)
            onPermissionsDenied("dialogNegative", permissions)
            return true
        }

        return false
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissionsResults: Array<String>,
        grantResults: IntArray
    ) {
        logListener.logDebug("onRequestPermissionsResult(): requestCode=$requestCode, permissions=${permissionsResults.joinToString()}, grantResults=${grantResults.joinToString()}")
        // Drops results when no marker is present, including when requestPermissions never ran on
        // this instance.
        if (!isRequestInProgress()) {
            logListener.logDebug("onRequestPermissionsResult(): No permission request in progress")
            return
        }

        // The marker is cleared before the request code is checked, so even an unknown code ends
        // the request.
        removeRequestInProgress()
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                // Grant state is read again for the stored permissions; permissionsResults and
                // grantResults are only logged.
                if (hasAllPermissions(
                        activity,
                        permissions
                    )
                ) onPermissionsGranted("onRequestPermissionsResult", permissions, false)
                else if (infoDialogMessageId != -1) {

                    // Permissions were denied and an info dialog was provided: show it
                    // when a rationale should be shown, otherwise record the denial.

                    if (shouldShowRationale(permissions)) {
                        logListener.logDebug("onRequestPermissionsResult(): Permissions denied - showing rationale")
                        // The denial is not recorded yet: OK asks again through onDialogPositive,
                        // and cancel records the denial through onDialogNegative.
                        showPermissionInfoDialog()
                    } else {
                        addToHistory(permissions)
                        onPermissionsDenied("onRequestPermissionsResult", permissions)
                    }
                } else {
                    // Without an info dialog, every denial is recorded at once.
                    addToHistory(permissions)
                    onPermissionsDenied("onRequestPermissionsResult", permissions)
                }
            }

            else -> logListener.logError("onPermissionsResult(): Invalid requestCode=$requestCode")
        }
    }

    fun requestPermissions(
        permissionsRequested: Array<String>,
        permissionHistory: MutableSet<String>,
        listener: PermissionsListener,
        infoDialogMessageId: Int,
        lazyInfoDialogShow: Boolean,
        bypassWhenNeverAskAgain: Boolean
    ) {
        // Kept for the later callbacks; a new call replaces the state of any earlier one.
        permissions = permissionsRequested
        this.permissionHistory = permissionHistory
        this.listener = listener
        this.infoDialogMessageId = infoDialogMessageId

        val alreadyDenied = isRequestAlreadyDenied(permissionsRequested)
        logListener.logDebug("requestPermissions(): permissions=${permissionsRequested.joinToString()}, permissionHistory=${permissionHistory.joinToString()}, infoDialogMessageId=$infoDialogMessageId, lazyInfoDialogShow=$lazyInfoDialogShow, bypassWhenNeverAskAgain=$bypassWhenNeverAskAgain, alreadyDenied=$alreadyDenied")
        // Branch order matters. Permissions already held win even when a marker is set. Otherwise
        // a request with no rationale due and its key in the history is denied without any dialog,
        // unless bypassWhenNeverAskAgain is true; then it falls through to the info dialog or to
        // doPermissionsRequest, which opens app settings.
        when {
            hasAllPermissions(
                activity,
                permissions
            ) -> onPermissionsGranted("requestPermissions", permissions, true)

            isRequestInProgress() -> logListener.logDebug("requestPermissions(): Request is already in progress")
            isNeverAskAgain(permissions) && alreadyDenied && !bypassWhenNeverAskAgain -> onPermissionsDenied(
                "requestPermissions",
                permissions
            )
            // With lazyInfoDialogShow the dialog is held back until after a first system denial,
            // when onRequestPermissionsResult shows it if a rationale is due.
            infoDialogMessageId != -1 && !lazyInfoDialogShow -> {
                showPermissionInfoDialog()
            }

            else -> doPermissionsRequest()
        }
    }

    private fun onPermissionsGranted(
        callingMethodName: String,
        permissions: Array<String>,
        previouslyGranted: Boolean
    ) {
        val permissionString = permissions.joinToString()
        logListener.logDebug("$callingMethodName(): All permissions granted, permissions=$permissionString, previously granted=$previouslyGranted")
        // Clears any marker and notifies onHistoryChanged before onAllGranted, whether or not a
        // marker was set.
        removeRequestInProgress()
        listener.onAllGranted(permissionString, previouslyGranted)
    }

    private fun onPermissionsDenied(callingMethodName: String, permissions: Array<String>) {
        val permissionString = permissions.joinToString()
        // The denied list is the subset still not granted, in request order; for example,
        // requesting fine and coarse location with only coarse held gives denied = fine location.
        val deniedPermissionString = getDeniedPermissions(permissions).joinToString()
        removeRequestInProgress()
        logListener.logDebug("$callingMethodName(): Permissions denied, permissions requested=$permissionString, denied=$deniedPermissionString")
        listener.onDenied(permissionString, deniedPermissionString)
    }

    // ** Do showing and requesting ** //

    private fun showAppSettings() {
        logListener.logDebug("showAppSettings(): Showing")
        // Opens this app's system details screen, where the user can grant permissions the system
        // no longer prompts for.
        val uri = Uri.fromParts("package", activity.packageName, null)
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = uri
        activity.startActivity(intent)
    }

    private fun showPermissionInfoDialog() {
        logListener.logDebug("showPermissionInfoDialog(): Showing")
        // A fragment's dialog goes on its parent manager and is given the fragment as its target.
        val fragmentManager =
            if (fragment != null) fragment.parentFragmentManager else activity.supportFragmentManager
        val dialog = PermissionInfoDialog.newInstance(
            REQUEST_CODE_PERMISSION_INFO_DIALOG,
            infoDialogMessageId,
            false
        )
        if (fragment != null) dialog.setTargetFragment(fragment, 0)

        // A dialog already shown under this tag suppresses the new one; the background disclosure
        // uses the same tag, so neither method opens a second dialog while either is showing.
        if (fragmentManager.findFragmentByTag(PERMISSION_INFO_DIALOG_TAG) == null) dialog.show(
            fragmentManager, PERMISSION_INFO_DIALOG_TAG
        )
    }

    private fun doPermissionsRequest() {
        logListener.logDebug("doPermissionsRequest(): permissions=${permissions.joinToString()}")
        // Also reached when bypassWhenNeverAskAgain skipped the denial branch: the settings screen
        // replaces the system prompt, and no marker is set.
        if (isNeverAskAgain(permissions) && isRequestAlreadyDenied(permissions)) showAppSettings()
        else {
            markRequestInProgress()
            // Fragment requests deliver results to the fragment's callback and activity requests
            // to the activity's; either one has to forward them to onRequestPermissionsResult.
            if (fragment != null) {
                fragment.requestPermissions(permissions, REQUEST_CODE_PERMISSIONS)
            } else {
                activity.requestPermissions(permissions, REQUEST_CODE_PERMISSIONS)
            }
        }
    }


    fun hasLocationPermissions(context: Context): Boolean {
        val list = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Background location became a separate permission in API 29; for example, on API 28 only
        // fine and coarse are checked, and on API 29 all three are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }

        return hasAllPermissions(context, list.toTypedArray())
    }


    fun isGpsTrackingDisabled(permissionHistory: Set<String>): Boolean {
        return permissionHistory.contains(KEY_GPS_TRACKING_DISABLED)
    }

    /**
     * Adds the marker to the given set and returns that same set; unlike the request path, it does
     * not call onHistoryChanged, so the caller persists the result.
     */
    fun setGpsTrackingDisabled(permissionHistory: MutableSet<String>): Set<String> {
        logListener.logDebug("setGpsTrackingPermissionsDisabled(): Enter")
        permissionHistory.add(KEY_GPS_TRACKING_DISABLED)
        return permissionHistory
    }

    /**
     * Uses request code 502, which onDialogPositive and onDialogNegative do not handle, so both
     * return false for its buttons.
     */
    fun showBackgroundTrackingDisclosure() {
        logListener.logDebug("showBackgroundTrackingDisclosureDialog(): Showing")
        val fragmentManager =
            if (fragment != null) fragment.parentFragmentManager else activity.supportFragmentManager
        val dialog = PermissionInfoDialog.newInstance(
            REQUEST_CODE_BACKGROUND_TRACKING_DISCLOSURE_DIALOG,
            R.string.background_tracking_disclosure,
            true
        )
        if (fragment != null) dialog.setTargetFragment(fragment, 0)

        if (fragmentManager.findFragmentByTag(PERMISSION_INFO_DIALOG_TAG) == null) dialog.show(
            fragmentManager, PERMISSION_INFO_DIALOG_TAG
        )
    }

    companion object {

        private const val KEY_REQUEST_IN_PROGRESS = "request_in_progress"
        private const val KEY_GPS_TRACKING_DISABLED = "gps_tracking_permissions_disabled"
        /**
         * Codes 500 and 502 identify the two dialogs and 501 the system request; only 500 and 501
         * are handled here.
         */
        private const val REQUEST_CODE_PERMISSION_INFO_DIALOG = 500
        private const val REQUEST_CODE_PERMISSIONS = 501
        private const val REQUEST_CODE_BACKGROUND_TRACKING_DISCLOSURE_DIALOG = 502
        private const val PERMISSION_INFO_DIALOG_TAG = "fragment.PermissionInfoDialogFragment"

        @JvmStatic
        fun isGranted(context: Context, permission: String): Boolean {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun isPermissionGranted(context: Context, permission: String): Boolean = isGranted(context, permission)

        /**
         * True for an empty array, since no element can fail the check.
         */
        fun hasAllPermissions(context: Context, permissions: Array<String>): Boolean {
            return !permissions.any { !isGranted(context, it) }
        }

        /**
         * Clears the marker from a set without an instance or a listener notification, and returns
         * the same set.
         */
        @JvmStatic
        fun removeRequestInProgress(permissionHistory: MutableSet<String>): Set<String> {
            permissionHistory.remove(KEY_REQUEST_IN_PROGRESS)
            return permissionHistory
        }
    }


}
