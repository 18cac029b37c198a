/*
 * Lets a host handle a dialog's two buttons, told apart by request code.
 */
package app.permissions;

/**
 * Receives the button presses of a dialog shown for the host (PermissionInfoDialog).
 */
public interface ActivityCallback {

	void onDialogPositive(int requestCode, Object extras);

	void onDialogNegative(int requestCode, Object extras);
}
