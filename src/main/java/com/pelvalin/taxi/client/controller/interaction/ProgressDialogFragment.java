/*
 * Wraps a ProgressDialog in a non-cancelable fragment whose message and indeterminate flag come
 * from the arguments. onCreateDialog builds the ProgressDialog and keeps it in a field that
 * setMax, setProgress and setMessage write through to. Those setters therefore work only after the
 * dialog has been created. onSaveInstanceState stores the message, progress and max, and
 * onCreateDialog reads them back when the fragment is recreated.
 */
package com.pelvalin.taxi.client.controller.interaction;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class ProgressDialogFragment extends BaseDialogFragment
{

	private static final String MESSAGE = "MESSAGE";

	private static final String INDETERMINATE = "INDETERMINATE";

	private static final String PROGRESS = "PROGRESS";

	private static final String MAX = "MAX";

	/**
	 * Mirrors the dialog's message so onSaveInstanceState can store it.
	 */
	private String message;

	private ProgressDialog progressDialog;


	public static ProgressDialogFragment newInstance(String message, boolean indeterminate)
	{
		ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		args.putBoolean(INDETERMINATE, indeterminate);

		dialogFragment.setArguments(args);

		return dialogFragment;
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		progressDialog = new ProgressDialog(getActivity());

		Bundle args = getArguments();

		// Restore saved state first, otherwise take the message from the arguments
		if (savedInstanceState != null)
		{
			// A missing key gives 0 for max or progress.
			progressDialog.setMax(savedInstanceState.getInt(MAX, 0));
			progressDialog.setProgress(savedInstanceState.getInt(PROGRESS, 0));
			message = savedInstanceState.getString(MESSAGE);
			progressDialog.setMessage(message);
		}
		else if (args != null)
		{
			message = getArguments().getString(MESSAGE);
			progressDialog.setMessage(message);
		}

		// Missing arguments give a determinate bar, while arguments without the key default to
		// indeterminate; newInstance(msg, false) yields the horizontal style.
		progressDialog.setIndeterminate(args != null && args.getBoolean(INDETERMINATE, true));
		// The style follows the flag: a spinner when indeterminate, otherwise a horizontal bar
		// showing progress against max.
		progressDialog.setProgressStyle(progressDialog.isIndeterminate() ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCanceledOnTouchOutside(false);

		setCancelable(false);

		return progressDialog;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString(MESSAGE, message);
		// Reads the live dialog, so the saved values are whatever setProgress and setMax last
		// wrote.
		outState.putInt(PROGRESS, progressDialog.getProgress());
		outState.putInt(MAX, progressDialog.getMax());
	}


	public void setMax(int max)
	{
		progressDialog.setMax(max);
	}


	public void setMessage(String message)
	{
		this.message = message;
		progressDialog.setMessage(message);
	}


	public void setProgress(int progress)
	{
		progressDialog.setProgress(progress);
	}

}
