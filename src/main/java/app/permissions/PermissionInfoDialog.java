/*
 * Shows an alert whose title, message and buttons come from the arguments set in newInstance, and
 * sends each button press to the first ActivityCallback it finds: the target fragment, else the
 * host activity. A disclosure dialog has only an OK button and cannot be cancelled. Pressing OK
 * records in PermissionHistoryStore that the disclosure was shown, reports a positive answer and
 * then also tells a ResultListener. A normal dialog reports Back or an outside touch as a negative
 * answer through onCancel.
 */
package app.permissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sollaren.mcomet2.R;

/**
 * Explains why a permission is needed before it is requested (or again after a denial), or shows
 * the background location disclosure. The buttons go to the target fragment or the activity when
 * it is an ActivityCallback; a closed disclosure is also reported to a ResultListener.
 */
public class PermissionInfoDialog extends DialogFragment {

	private static final String ARG_REQUEST_CODE = "request_code";
	private static final String ARG_MESSAGE_ID = "message_id";
	private static final String ARG_DISCLOSURE = "disclosure";

	/**
	 * True once any answer has been reported, so onCancel never sends a second negative answer for
	 * a dialog already answered by a button.
	 */
	private boolean answered;

	/**
	 * The values go into the fragment arguments rather than fields, so they come back when the
	 * system recreates the fragment with its empty constructor.
	 */
	public static PermissionInfoDialog newInstance(int requestCode, int messageResId, boolean isDisclosure) {
		PermissionInfoDialog dialog = new PermissionInfoDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_REQUEST_CODE, requestCode);
		args.putInt(ARG_MESSAGE_ID, messageResId);
		args.putBoolean(ARG_DISCLOSURE, isDisclosure);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int requestCode = getArguments().getInt(ARG_REQUEST_CODE);
		int messageId = getArguments().getInt(ARG_MESSAGE_ID);
		final boolean disclosure = getArguments().getBoolean(ARG_DISCLOSURE);

		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setTitle(disclosure ? R.string.background_tracking_disclosure_title : R.string.permission_info_title);
		builder.setMessage(messageId);
		builder.setPositiveButton(disclosure ? R.string.permission_info_ok : R.string.permission_info_continue,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						answered = true;
						// Only the disclosure is remembered, and the stored flag is set before
						// either listener is told.
						if (disclosure) new PermissionHistoryStore(requireContext()).setBackgroundDisclosureShown(true);
						ActivityCallback callback = getCallback();
						if (callback != null) callback.onDialogPositive(requestCode, null);
						// A disclosure is reported twice: as a positive answer above and as a
						// closed dialog here, each to whichever listener type is found.
						if (disclosure) notifyResult(requestCode);
					}
				});
		if (!disclosure) {
			builder.setNegativeButton(R.string.permission_info_not_now,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							answered = true;
							ActivityCallback callback = getCallback();
							if (callback != null) callback.onDialogNegative(requestCode, null);
						}
					});
		}
		// Without Back or an outside touch, the disclosure can only be closed with OK, so onCancel
		// never runs for it.
		setCancelable(!disclosure);
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back or a touch outside counts as "not now"
		if (!answered) {
			answered = true;
			ActivityCallback callback = getCallback();
			if (callback != null) callback.onDialogNegative(getArguments().getInt(ARG_REQUEST_CODE), null);
		}
	}

	/**
	 * The target fragment wins over the activity; null when neither implements ActivityCallback,
	 * and the press is then dropped.
	 */
	private ActivityCallback getCallback() {
		Fragment target = getTargetFragment();
		if (target instanceof ActivityCallback) return (ActivityCallback) target;
		if (getActivity() instanceof ActivityCallback) return (ActivityCallback) getActivity();
		return null;
	}

	/**
	 * Same lookup order as getCallback, but for ResultListener; nothing happens when neither
	 * implements it.
	 */
	private void notifyResult(int requestCode) {
		Fragment target = getTargetFragment();
		if (target instanceof ResultListener) ((ResultListener) target).onResult(requestCode, null);
		else if (getActivity() instanceof ResultListener) ((ResultListener) getActivity()).onResult(requestCode, null);
	}
}
