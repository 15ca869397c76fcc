/*
 * Lets the user edit a client debt amount. newInstance puts the starting value in the arguments
 * and the callback in a field. onCreateDialog fills an EditText from that value, and OK parses the
 * text and hands the number to the callback.
 */
package com.pelvalin.taxi.client.controller.interaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelvalin.taxi.client.R;

public class ClientDebtDialogFragment extends BaseDialogFragment
{

	/**
	 * Bundle key for the starting debt, read back in onCreateDialog.
	 */
	private static final String CLIENT_DEBT = "CLIENT_DEBT";

	/**
	 * Kept in a field, not in the Bundle, so it is null after the system recreates the fragment,
	 * and OK then does nothing.
	 */
	@Nullable
	private OnEnterClientDebtListener enterClientDebtListener;


	public static ClientDebtDialogFragment newInstance(double clientDebt, @Nullable OnEnterClientDebtListener
		enterClientDebtListener)
	{
		ClientDebtDialogFragment dialogFragment = new ClientDebtDialogFragment();
		Bundle args = new Bundle();
		args.putDouble(CLIENT_DEBT, clientDebt);
		dialogFragment.setArguments(args);
		dialogFragment.setEnterClientDebtListener(enterClientDebtListener);

		return dialogFragment;
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		double clientDebt = args.getDouble(CLIENT_DEBT);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.client_debt_dialog, null);
		final EditText clientDebtView = (EditText) view.findViewById(R.id.client_debt);
		// String.valueOf shows the double as Java prints it, so a debt of 150 appears as "150.0".
		clientDebtView.setText(String.valueOf(clientDebt));

		// Cancel has no listener, so it just closes the dialog without calling onEnter.
		final Dialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.client_debt_dialog_title)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (enterClientDebtListener != null)
					{
						// This only runs on OK. The text is parsed as a double and passed to the
						// listener, if one is set; text that is no number closes the dialog as Cancel does.
						try {
							// parseDouble trims surrounding spaces, so " 75.5 " gives 75.5, while
							// "75,5" throws and is ignored.
							enterClientDebtListener.onEnter(Double.parseDouble(clientDebtView.getText().toString()));
						} catch (NumberFormatException ignored) {
						}
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();

		// With the fragment non-cancelable and outside touches ignored, only the two buttons close
		// the dialog.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}


	public void setEnterClientDebtListener(@Nullable
		OnEnterClientDebtListener enterClientDebtListener)
	{
		this.enterClientDebtListener = enterClientDebtListener;
	}


	public interface OnEnterClientDebtListener
	{

		void onEnter(double clientDebt);

	}

}
