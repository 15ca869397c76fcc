package com.pelvalin.taxi.client.controller.interaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvalin.taxi.client.R;

/**
 * Offers a required application update. It has no other way out: Back and outside touches are
 * disabled.
 */
public class UpdateRequiredDialogFragment extends BaseDialogFragment
{

	public static UpdateRequiredDialogFragment getInstance()
	{
		return new UpdateRequiredDialogFragment();
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		// "Update" asks the hosting screen to download and install the update.
		final Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.update_required_title)
				.setMessage(R.string.update_required_message)
				.setPositiveButton(R.string.update, (d, which) ->
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
								new Intent("com.pelvalin.taxi.client.intent.APP_UPDATE_START")))
				.create();

		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

}
