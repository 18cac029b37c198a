/*
 * Extends ProgressDialog to remember whether it was cancelled and to ignore any exception thrown
 * while dismissing; createAndShow configures and shows one in a single call.
 */
package com.sollaren.ui.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CancelableProgressDialog extends ProgressDialog
{
	private boolean cancelled = false;

	/**
	 * Dummy constructor
	 * 
	 * @param context
	 */
	public CancelableProgressDialog(Context context)
	{
		super(context);
	}

	public static CancelableProgressDialog createAndShow(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		CancelableProgressDialog dialog = new CancelableProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void cancel()
	{
		// The flag is set before the superclass call, so it is already true by the time the cancel
		// listener runs.
		cancelled = true;
		super.cancel();
	}

	public void dismiss()
	{
		/**
		 * Los errores al cerrar el diálogo se ignoran
		 */
		try
		{
			super.dismiss();
		}
		catch (Exception e)
		{

		}
	}
}
