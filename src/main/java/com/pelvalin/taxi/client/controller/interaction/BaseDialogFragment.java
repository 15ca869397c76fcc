package com.pelvalin.taxi.client.controller.interaction;

import android.support.v4.app.DialogFragment;

/**
 * Base of the dialogs in this package. It holds the button listener type they share.
 */
public abstract class BaseDialogFragment extends DialogFragment
{

	/**
	 * Receives the dialog whose button was pressed.
	 */
	public interface OnClickListener
	{

		void onClick(DialogFragment fragment);

	}

}
