/*
 * Opens a navigation app with a route to the order's current target point. It looks the order up
 * in the local repository and picks the pickup location while the car is arriving and the
 * destination otherwise. If no activity handles the navigator intent, it opens the app's store
 * page instead. The end listener is never called.
 */
package com.pelvalin.taxi.client.controller.action.order;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.model.Location;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.OrderCommand;
import com.pelvalin.taxi.client.model.OrderState;

import java.util.List;

public class OpenNavigatorAction extends OrderCommandAction {
    public static final int ID = R.id.order_action_open_navigator;


    private final ApiFacade apiFacade;

    public OpenNavigatorAction(ApiFacade apiFacade) {
        super(ID, R.attr.icon_yandex, OrderCommand.OpenYandexNavigator);

        this.apiFacade = apiFacade;
    }

    @Override
    public void execute(FragmentActivity activity, int orderId, OnEndActionListener onEnd) {
        // A missing order or location ends the action quietly, with no message and no listener
        // call.
        Order order = apiFacade.getOrderRepository().getById(orderId);
        if (order == null) {
            return;
        }

        Location location;
        if (order.getOrderState() == OrderState.Arriving) {
            location = order.getFromLocation();
        } else {
            location = order.getToLocation();
        }
        if (location == null) {
            return;
        }

        Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        intent.setPackage("ru.yandex.yandexnavi");
        List<ResolveInfo> infos = activity.getPackageManager().queryIntentActivities(intent, 0);
        // An empty query result means nothing installed answers this action in that package, so
        // the store listing is opened instead.
        if (infos == null || infos.size() == 0) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
        } else {
            intent.putExtra("lat_to", location.getLatitude());
            intent.putExtra("lon_to", location.getLongitude());
        }

        activity.startActivity(intent);
    }
}
