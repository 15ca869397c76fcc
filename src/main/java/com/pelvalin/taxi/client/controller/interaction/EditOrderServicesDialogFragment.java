/*
 * Builds a list dialog over the application's shared OrderServices object. The adapter shows the
 * used services and forwards removals to that object. An add button opens a
 * SelectionListDialogFragment of services not yet used and adds the chosen one. Closing the dialog
 * recomputes the used-services price.
 */
package com.pelvalin.taxi.client.controller.interaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.OrderServices;
import com.pelvalin.taxi.client.controller.adapter.OrderServiceUsageAdapter;

import java.util.List;

/**
 * Edits the used services in the shared OrderServices. Removals and additions take effect
 * immediately, and OK only closes the dialog; on closing, their price is handed to the taximeter.
 */
public class EditOrderServicesDialogFragment extends BaseDialogFragment
{

	/**
	 * Taken from the Application singleton when the fragment is constructed, so every instance
	 * edits the same object.
	 */
	private final OrderServices orderServices = Application.getInstance().getOrderServices();

	private OrderServiceUsageAdapter serviceUsagesAdapter;


	public static EditOrderServicesDialogFragment newInstance()
	{
		return new EditOrderServicesDialogFragment();
	}


	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.edit_order_services, null);
		ListView serviceUsagesListView = (ListView) view.findViewById(R.id.list);
		// getUsed() seeds the adapter; after that the remove listener and the add callback below
		// keep the adapter and orderServices in step.
		serviceUsagesAdapter = new OrderServiceUsageAdapter(getActivity(), R.layout.order_service_usage, orderServices.getUsed());
		serviceUsagesAdapter.setOnOrderServiceRemovedListener(usage -> orderServices.removeUsage(usage));
		serviceUsagesListView.setAdapter(serviceUsagesAdapter);

		Button addOrderServiceButton = (Button) view.findViewById(R.id.add_order_service);
		addOrderServiceButton.setOnClickListener(v -> {
			List<OrderServices.OrderService> notUsed = orderServices.getNotUsed();
			// The names array follows getNotUsed() order, so the position the selection dialog
			// returns indexes that same list.
			String[] servicesNames = new String[notUsed.size()];
			int i = 0;
			for (OrderServices.OrderService orderService : notUsed)
			{
				servicesNames[i] = orderService.getName();
				i++;
			}

			// Passes no message, no timeout and no cancel listener. A selection adds the result of
			// use(index) to the adapter, so the list updates without being rebuilt.
			SelectionListDialogFragment.newInstance(getString(R.string.select_order_service_title), null, servicesNames, (index, selFragment) -> {
				serviceUsagesAdapter.add(orderServices.use(index));
			}, 0, null).show(getFragmentManager(), null);
		});

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.edit_order_services_title).setView(view).setPositiveButton(R.string.ok, null).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Runs on every dismiss, by OK or otherwise, so the taximeter gets the price of whatever
		// is used at that moment.
		Application.getInstance().getTaximeter().setOrderServicesPrice(orderServices.getUsedServicesPrice());
	}

}
