/*
 * Attaches standard UI handling to an API Promise. It can show a progress dialog at once and feed
 * it from the promise's progress reports. It also adds a response callback that closes that dialog
 * and, for failed responses, broadcasts a local SHOW_ALERT intent with an error title and message.
 * The shorter overloads turn a string resource into the message and default to an indeterminate
 * dialog. The same promise is returned, so callers can keep chaining on it.
 */
package com.pelvalin.taxi.client.controller.interaction;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.Promise;
import com.pelvalin.taxi.client.api.response.ApiResponse;
import com.pelvalin.taxi.client.api.response.ResponseCode;
import com.pelvalin.taxi.client.util.Callback;
import com.pelvalin.taxi.client.util.ProgressCallback;

import org.apache.commons.lang3.StringUtils;

public abstract class ApiWraps
{

	/**
	 * MAPS ERROR CODES TO R.string.* IDs
	 */
	private static final SparseIntArray errors = new SparseIntArray()
	{ {
		// Keys are response error codes and values are string resource ids; a code missing here
		// falls back to R.string.error_unknown in defaultWrap.
		put(ResponseCode.ERROR_SERVER, R.string.error_server);
		put(ResponseCode.ERROR_INVALID_PARAMETERS, R.string.error_invalid_parameters);
		put(ResponseCode.ERROR_INVALID_TOKEN, R.string.error_invalid_token);
		put(ResponseCode.ERROR_DRIVER_NOT_FOUND, R.string.error_driver_not_found);
		put(ResponseCode.ERROR_ORDER_NOT_FOUND, R.string.error_order_not_found);
		put(ResponseCode.ERROR_DRIVER_MESSAGE_NOT_FOUND, R.string.error_message_not_found);
		put(ResponseCode.ERROR_DRIVER_QUESTION_NOT_FOUND, R.string.error_question_not_found);
		put(ResponseCode.ERROR_CONNECTION, R.string.error_connection);
	} };


	public static <T extends ApiResponse> Promise<T> defaultWrap(@NonNull Promise<T> promise, @NonNull
		final FragmentActivity targetFragmentActivity, final int messageId)
	{
		// The resource id is resolved to text with the activity's getString before delegating.
		return defaultWrap(promise, targetFragmentActivity, targetFragmentActivity.getString(messageId));
	}


	public static <T extends ApiResponse> Promise<T> defaultWrap(@NonNull Promise<T> promise, @NonNull
		final FragmentActivity targetFragmentActivity, final String messageId)
	{
		// Defaults to an indeterminate (spinner) progress dialog.
		return defaultWrap(promise, targetFragmentActivity, messageId, true);
	}


	/**
	 * Wraps promise with progress dialog and updates response callback:
	 * - dismisses dialog when response come
	 * - broadcasts an alert if some error occur
	 *
	 * @param messageId Message for progress dialog
	 */
	public static <T extends ApiResponse> Promise<T> defaultWrap(@NonNull
		final Promise<T> promise, @NonNull final FragmentActivity targetFragmentActivity, final String
		messageId, final boolean indeterminate)
	{
		// The application context serves both for the error strings and for getting the
		// LocalBroadcastManager.
		final Context context = targetFragmentActivity.getApplicationContext();
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		final ProgressDialogFragment progressDialogFragment;
		// A null message means no progress dialog at all: no progress callback is registered and
		// progressDialogFragment stays null, which the response callback checks.
		if (messageId != null)
		{
			progressDialogFragment = ProgressDialogFragment.newInstance(messageId, indeterminate);
			// Shown at once, so the dialog exists before the first progress report arrives.
			progressDialogFragment.showNow(targetFragmentActivity.getSupportFragmentManager(), null);
			promise.progress(new ProgressCallback()
			{
				@Override
				public boolean isCancelled()
				{
					// Always false, so the wrapped request is never asked to stop from here.
					return false;
				}


				@Override
				public void reportProgress(long progress)
				{
					// Progress and total arrive as long and are narrowed to int for the
					// ProgressDialog.
					progressDialogFragment.setProgress((int) progress);
				}


				@Override
				public void setTotal(long total)
				{
					progressDialogFragment.setMax((int) total);
				}
			});
		}
		else
		{
			progressDialogFragment = null;
		}

		promise.response(new Callback<T>()
		{
			@Override
			public void handle(@NonNull T response)
			{
				if (progressDialogFragment != null)
					progressDialogFragment.dismiss();

				// Responses that report an update is required count as failures but raise no alert
				// here; only other failures do.
				if (!response.isSuccess() && !response.isUpdateRequired())
				{
					Intent errorIntent = new Intent("com.pelvalin.taxi.client.intent.SHOW_ALERT");
					errorIntent.putExtra("ALERT_TITLE", context.getString(R.string.error));
					String serviceMessage = response.getServiceMessage();
					// The server's own message wins when it is non-empty. Otherwise the error code
					// is looked up: ERROR_CONNECTION gives R.string.error_connection, and an
					// unmapped code gives R.string.error_unknown.
					errorIntent.putExtra("ALERT_MESSAGE", StringUtils.isEmpty(serviceMessage) ?
							context.getString(errors.get(response.getErrorCode(), R.string.error_unknown))
							: serviceMessage);

					// Sent through LocalBroadcastManager, so only receivers registered with it in
					// this process get the alert.
					broadcastManager.sendBroadcast(errorIntent);
				}
			}
		});

		return promise;
	}

}
