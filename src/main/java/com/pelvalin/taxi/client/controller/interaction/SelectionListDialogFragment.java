/*
 * Shows a titled list of strings, with an optional message, an optional cancel button and an
 * optional timeout. newInstance stores the display data in the arguments and the selection and
 * cancel callbacks in fields. onCreateDialog builds the list and wires item clicks to dismiss the
 * dialog and report the position. When the timeout is positive, a Handler cancels the dialog after
 * that many milliseconds if it is still showing, and the cancel path stops the timer and calls the
 * cancel callback.
 */
package com.pelvalin.taxi.client.controller.interaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalin.taxi.client.R;

public class SelectionListDialogFragment extends BaseDialogFragment
{

	private static final String TITLE = "TITLE";

	private static final String MESSAGE = "MESSAGE";

	private static final String TIMEOUT = "TIMEOUT";

	private static final String KEY_CANCEL_BUTTON = "CANCEL_BUTTON";

	private static final String ITEMS = "ITEMS";

	/**
	 * Reassigned from the arguments in onCreateDialog; that array is the one the adapter uses.
	 */
	private String[] items;

	private OnClickListener cancelListener;

	private OnSelectionListener selectionListener;

	/**
	 * Set only when the timeout is positive; otherwise it stays null and onCancel adds nothing to
	 * the default handling.
	 */
	private DialogInterface.OnCancelListener onCancelListener;


	public static SelectionListDialogFragment newInstance(String title, String message, String[] items,
		OnSelectionListener selectionListener, int timeout, OnClickListener cancelListener)
	{
		// The shorter form has no cancel button, so cancelListener then runs only on a timeout, or
		// on Back when a timeout was set.
		return newInstance(title, message, items, selectionListener, timeout, cancelListener, false);
	}


	public static SelectionListDialogFragment newInstance(String title, String message, String[] items,
		OnSelectionListener selectionListener, int timeout, OnClickListener cancelListener, boolean
			isCancelButton)
	{
		SelectionListDialogFragment dialogFragment = new SelectionListDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putInt(TIMEOUT, timeout);
		args.putBoolean(KEY_CANCEL_BUTTON, isCancelButton);
		args.putStringArray(ITEMS, items);
		dialogFragment.setArguments(args);

		// Listeners are kept in fields, not in the arguments bundle. Items are also kept in the
		// arguments, so a fragment the system restores still has them for its adapter.
		dialogFragment.setItems(items);
		dialogFragment.setSelectionListener(selectionListener);
		dialogFragment.setCancelListener(cancelListener);

		return dialogFragment;
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		String title = args.getString(TITLE);
		String message = args.getString(MESSAGE);
		int timeout = args.getInt(TIMEOUT);
		boolean isCancelButton = args.getBoolean(KEY_CANCEL_BUTTON);
		items = args.getStringArray(ITEMS);
		final android.os.Handler timerHandler = new android.os.Handler();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.dialog, null);

		// Only a non-null message is set and made visible; otherwise the message view keeps the
		// state the layout gives it.
		if (message != null)
		{
			TextView messageTextView = (TextView) layout.findViewById(R.id.message);
			messageTextView.setText(message);
			messageTextView.setVisibility(View.VISIBLE);
		}

		ListView listView = (ListView) layout.findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items));
		// The selection is reported through the item click listener below, not read back from the
		// checked position.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		builder.setTitle(title);
		builder.setView(layout);
		if (isCancelButton)
		{
			// The label is fixed here, not taken from resources. This button closes the dialog
			// without a cancel event, so it calls cancelListener itself, and a pending timer later
			// finds the dialog no longer showing.
			builder.setNegativeButton("Отменить", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (cancelListener != null)
						cancelListener.onClick(SelectionListDialogFragment.this);
				}
			});
		}

		final AlertDialog dialog = builder.create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				// The dialog closes before the listener runs; position is the index into items, so
				// picking the third string gives 2.
				dismiss();
				if (selectionListener != null)
					selectionListener.onSelect(position, SelectionListDialogFragment.this);
			}
		});

		final Runnable timerRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The check skips a dialog already closed by a selection or by the cancel button.
				if (dialog.isShowing())
					dialog.cancel();
			}
		};

		// With a timeout of 5000, a dialog left untouched is cancelled after five seconds, which
		// calls cancelListener once through onCancel; 0 or a negative value sets no timer.
		if (timeout > 0)
		{
			timerHandler.postDelayed(timerRunnable, timeout);
			onCancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Stops the pending timer when Back cancels the dialog before the timeout
					// fires.
					timerHandler.removeCallbacks(timerRunnable);
					if (cancelListener != null)
						cancelListener.onClick(SelectionListDialogFragment.this);
				}
			};
		}

		return dialog;
	}


	/**
	 * DialogFragment sets itself as the dialog's cancel listener, so the timeout and Back arrive
	 * here.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		if (onCancelListener != null)
			onCancelListener.onCancel(dialog);
	}


	public void setCancelListener(OnClickListener cancelListener)
	{
		this.cancelListener = cancelListener;
	}


	public void setItems(String[] items)
	{
		this.items = items;
	}


	public void setSelectionListener(OnSelectionListener selectionListener)
	{
		this.selectionListener = selectionListener;
	}


	public interface OnSelectionListener
	{

		void onSelect(int position, DialogFragment fragment);

	}

}
