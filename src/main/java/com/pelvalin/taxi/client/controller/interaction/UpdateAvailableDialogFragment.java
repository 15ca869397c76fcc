package com.pelvalin.taxi.client.controller.interaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;

/**
 * Offers an optional application update. "Later" delays the offer, so it is not shown again until
 * the delay has passed.
 */
public class UpdateAvailableDialogFragment extends BaseDialogFragment
{

	public static UpdateAvailableDialogFragment getInstance()
	{
		return new UpdateAvailableDialogFragment();
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		// "Update" asks the hosting screen to download and install the update.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.update_available_title)
				.setMessage(R.string.update_available_message)
				.setPositiveButton(R.string.update, (dialog, which) ->
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
								new Intent("com.pelvalin.taxi.client.intent.APP_UPDATE_START")))
				.setNegativeButton(R.string.update_later, (dialog, which) -> {
					Application.getInstance().getPreferences().delayAppUpdate();
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
							new Intent("com.pelvalin.taxi.client.intent.UPDATE_LATER"));
				})
				.create();
	}

}
