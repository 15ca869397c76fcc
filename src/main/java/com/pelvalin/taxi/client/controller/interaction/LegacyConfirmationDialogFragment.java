/*
 * Shows a non-cancelable dialog with fixed OK and Cancel labels, and a title and message from the
 * arguments; each button calls one of the two listeners given to newInstance. The listeners sit in
 * fields, so a fragment the system recreates has neither, and its buttons only close the dialog.
 * ConfirmationDialogFragment instead finds its listener at click time.
 */
package com.pelvalin.taxi.client.controller.interaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.pelvalin.taxi.client.R;

@Deprecated
public class LegacyConfirmationDialogFragment extends BaseDialogFragment
{

	private static final String TITLE = "TITLE";

	private static final String MESSAGE = "MESSAGE";

	/**
	 * Null-checked on click, so passing null for either button just closes the dialog.
	 */
	private OnClickListener positiveListener;

	private OnClickListener negativeListener;


	public static LegacyConfirmationDialogFragment newInstance(String title, String message, final OnClickListener positiveListener, final OnClickListener negativeListener)
	{
		LegacyConfirmationDialogFragment dialogFragment = new LegacyConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);


		dialogFragment.setArguments(args);
		dialogFragment.setPositiveListener(positiveListener);
		dialogFragment.setNegativeListener(negativeListener);

		return dialogFragment;
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		String title = args.getString(TITLE);
		String message = args.getString(MESSAGE);


		// The labels are always R.string.ok and R.string.cancel; only the title and message vary.
		final Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (positiveListener != null)
							positiveListener.onClick(LegacyConfirmationDialogFragment.this);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (negativeListener != null)
							negativeListener.onClick(LegacyConfirmationDialogFragment.this);
					}
				})
				.create();

		// Back and outside touches are ignored, so one of the two buttons must be pressed.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}


	/**
	 * Can be called after newInstance, for example to attach a listener again to a fragment the
	 * system recreated.
	 */
	public void setNegativeListener(OnClickListener negativeListener)
	{
		this.negativeListener = negativeListener;
	}

	public void setPositiveListener(OnClickListener positiveListener)
	{
		this.positiveListener = positiveListener;
	}
}
