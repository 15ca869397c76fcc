/*
 * Builds the full set of order actions with their dependencies and maps each order state to the
 * action ids that apply to it. createActions returns one instance of every action class, and
 * getIdsByOrderState returns the subset of ids valid for a state, which a caller can match against
 * the ids of those instances.
 */
package com.pelvalin.taxi.client.controller.action.order;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.api.OrderServices;
import com.pelvalin.taxi.client.model.OrderState;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Фабрика для создания действий с заказом с набором инъекций для зависимостей.
 */
public class OrderActionFactory {
    private final ApiFacade apiFacade;
    private final OrderServices orderServices;

    public OrderActionFactory(ApiFacade apiFacade, OrderServices orderServices) {
        this.apiFacade = apiFacade;
        this.orderServices = orderServices;
    }

    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw. A new set of
     * instances is built on each call.
     */
    public List<OrderAction> createActions() {
        return Arrays.asList(
                new TakeOrderAction(apiFacade),
                new CoverMeAction(apiFacade),
                new ClientNotOutAction(apiFacade),
                new SendMessageAction(apiFacade),
                new AtAddressAction(apiFacade),
                new NotifiedAction(apiFacade),
                new InTransitAction(apiFacade),
                new CloseOrderAction(orderServices),
                new OpenNavigatorAction(apiFacade)
        );
    }

    /**
     * Вернет идентификаторы действий для конкретного состояния заказа
     *
     * @param orderState Состояние заказа
     * @return Идентификаторы действий
     */
    public Set<Integer> getIdsByOrderState(OrderState orderState) {
        // Starting from an empty array makes a null state, and any state without a case such as
        // Done, yield an empty set.
        Integer[] ids = new Integer[] {};
        if (orderState != null) {
            switch (orderState) {
                // For example, Arriving yields the ids of CoverMe, SendMessage, AtAddress and
                // OpenNavigator. The states form a chain of Arriving, AtAddress, Notified and
                // InTransit, and each state offers the action that moves the order to the next
                // one.
                case Arriving:
                    ids = new Integer[] {
                            CoverMeAction.ID,
                            SendMessageAction.ID,
                            AtAddressAction.ID,
                            OpenNavigatorAction.ID
                    };
                    break;
                case AtAddress:
                    ids = new Integer[] {
                            ClientNotOutAction.ID,
                            SendMessageAction.ID,
                            NotifiedAction.ID,
                            OpenNavigatorAction.ID
                    };
                    break;
                case InTransit:
                    ids = new Integer[] {
                            SendMessageAction.ID,
                            CloseOrderAction.ID,
                            OpenNavigatorAction.ID
                    };
                    break;
                case Notified:
                    ids = new Integer[] {
                            ClientNotOutAction.ID,
                            SendMessageAction.ID,
                            InTransitAction.ID,
                            OpenNavigatorAction.ID
                    };
                    break;
                case Free:
                    ids = new Integer[] { TakeOrderAction.ID };
                    break;
            }
        }

        // The set is unmodifiable and unordered, so callers can test membership but cannot rely on
        // the listing order above.
        return Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(ids)));
    }
}
