/*
 * Shows a non-cancelable dialog whose title, message and button labels all come from the arguments
 * Bundle. No listener is stored; each click looks up a Listener at that moment, first the host
 * activity and then the target fragment. The callbacks therefore still reach the right object
 * after the system recreates the fragment. A button whose label is null or empty is left out.
 */
package com.pelvalin.taxi.client.controller.interaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.apache.commons.lang3.StringUtils;

public class ConfirmationDialogFragment extends BaseDialogFragment
{

	private static final String TITLE = "TITLE";

	private static final String MESSAGE = "MESSAGE";

	private static final String POSITIVE_TITLE = "POSITIVE_TITLE";

	private static final String NEGATIVE_TITLE = "NEGATIVE_TITLE";


	public static ConfirmationDialogFragment newInstance(String title, String message, String positiveTitle,
		String negativeTitle)
	{
		ConfirmationDialogFragment dialogFragment = new ConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(POSITIVE_TITLE, positiveTitle);
		args.putString(NEGATIVE_TITLE, negativeTitle);


		dialogFragment.setArguments(args);

		return dialogFragment;
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		String title = args.getString(TITLE);
		String message = args.getString(MESSAGE);
		final String positiveTitle = args.getString(POSITIVE_TITLE);
		final String negativeTitle = args.getString(NEGATIVE_TITLE);


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message);

		// For example, newInstance(t, m, "Yes", null) gives a dialog with only a positive button.
		// With both labels empty there are no buttons, and since the dialog is non-cancelable it
		// can only be dismissed from code.
		if (StringUtils.isNotEmpty(positiveTitle))
		{
			builder.setPositiveButton(positiveTitle, (dialog, which) -> {
				// Resolved on each click rather than when the dialog is built, so a recreated
				// activity or target fragment is found.
				Listener listener = getListener();
				if (listener != null)
				{
					listener.onPositiveClick(this);
				}
			});
		}

		if (StringUtils.isNotEmpty(negativeTitle))
		{
			builder.setNegativeButton(negativeTitle, (dialog, which) -> {
				Listener listener = getListener();
				if (listener != null)
				{
					listener.onNegativeClick(this);
				}
			});
		}

		final Dialog dialog = builder.create();

		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Nullable
	private ConfirmationDialogFragment.Listener getListener()
	{
		// Stays null when neither host implements Listener; the click then only closes the dialog.
		@Nullable ConfirmationDialogFragment.Listener listener = null;
		FragmentActivity activity = getActivity();
		// The activity takes priority: if it implements Listener, a target fragment that also does
		// is never called.
		if (activity instanceof ConfirmationDialogFragment.Listener)
		{
			listener = (ConfirmationDialogFragment.Listener) activity;
		}
		else
		{
			Fragment targetFragment = getTargetFragment();
			if (targetFragment instanceof ConfirmationDialogFragment.Listener)
			{
				listener = (ConfirmationDialogFragment.Listener) targetFragment;
			}
		}
		return listener;
	}


	/**
	 * Each method gets the fragment that was clicked, so the implementer can act on that instance,
	 * for example read its tag.
	 */
	public interface Listener
	{

		void onPositiveClick(ConfirmationDialogFragment fragment);

		void onNegativeClick(ConfirmationDialogFragment fragment);

	}

}
