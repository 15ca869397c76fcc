/*
 * Shows a non-cancelable alert with a title, a message and one OK button, built from arguments
 * that newInstance stores in the fragment's Bundle. The OK listener lives in a field.
 * onCreateDialog wires it to the button only after the dialog is shown, so the button does what
 * the listener says instead of closing the dialog on its own. A nonzero timeout also schedules an
 * automatic dismiss.
 */
package com.pelvalin.taxi.client.controller.interaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

public class AlertDialogFragment extends BaseDialogFragment
{

	private static final String TITLE = "TITLE";

	private static final String MESSAGE = "MESSAGE";

	private static final String TIMEOUT = "TIMEOUT";

	private OnClickListener okListener;


	public static AlertDialogFragment newInstance(String title, String message)
	{
		// The two-argument form has no timeout and an OK listener that just dismisses, so pressing
		// OK closes the dialog.
		return newInstance(title, message, 0, new OnClickListener()
		{
			@Override
			public void onClick(DialogFragment fragment)
			{
				fragment.dismiss();
			}
		});
	}


	public static AlertDialogFragment newInstance(String title, String message, int timeout, final OnClickListener listener)
	{
		AlertDialogFragment dialogFragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		// Timeout is in milliseconds, as passed to Handler.postDelayed; 0 means the dialog stays
		// until OK is pressed.
		args.putInt(TIMEOUT, timeout);

		dialogFragment.setArguments(args);
		dialogFragment.setOnOkListener(listener);

		return dialogFragment;
	}


	public static AlertDialogFragment newInstance(String title, String message, final OnClickListener listener)
	{
		return newInstance(title, message, 0, listener);
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		String title = args.getString(TITLE);
		String message = args.getString(MESSAGE);
		final int timeout = args.getInt(TIMEOUT);

		// The neutral button gets a null listener here; its real behaviour is attached in onShow
		// below.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(android.R.string.ok, null)
				.create();

		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				// The button exists only once the dialog is shown. A View listener set on it
				// replaces AlertDialog's own handler, which would close the dialog on any press,
				// so the dialog stays open unless okListener dismisses it.
				Button okButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				okButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// A fragment restored by the system has lost its listener; OK then just closes it.
						if (okListener != null)
							okListener.onClick(AlertDialogFragment.this);
						else
							dismiss();
					}
				});

				// For example, 3000 dismisses the dialog about three seconds after it appears,
				// whether or not OK was pressed.
				if (timeout != 0)
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialogFragment.this.dismiss();
						}
					}, timeout);
			}
		});

		return dialog;
	}


	public void setOnOkListener(OnClickListener okListener)
	{
		this.okListener = okListener;
	}

}
