/*
 * Order data as the client reads it: client and comment text, addresses and locations, state,
 * tariff, discounts, services, car classes and timing. Every field has a getter, but only the
 * route has a setter, so a route can be attached after the order is built. getOrderState never
 * returns null and substitutes Other instead.
 */
package com.pelvalin.taxi.client.model;

import com.pelvalin.taxi.client.map.Router;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class Order {

    /**
     * One extra service on an order, with a code, a name and an integer price, readable only
     * through getters.
     */
    public static class OrderService {
        private int code;
        private String name;
        private int price;

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public int getPrice() {
            return price;
        }
    }

    /**
     * Starts as the immutable empty list, so an order without car classes still yields a list;
     * adding to that list throws UnsupportedOperationException.
     */
    private List<CarClass> carClasses = Collections.emptyList();
	private String clientName;
	private String clientType;
	private String comment;
	private boolean isCashless;
	private boolean isFuture;
	private boolean isConfirmed;
	private String driverComment;
	private String fromAddress;
	private Location fromLocation;
	private int id;
	private OrderState orderState;
	private int discountAbsolute;
	private double discountRelative;
	/**
	 * Uses the same immutable empty-list default as carClasses.
	 */
	private List<OrderService> services = Collections.emptyList();
	private DateTime serveDate;
	private Tariff tariff;
	private DateTime taximeterTime;
	private String toAddress;
	private Location toLocation;
    private Router.Route route;

    public List<CarClass> getCarClasses() {
        return carClasses;
    }

    public String getClientName() {
		return clientName;
	}

	public String getClientType() {
		return clientType;
	}

	public String getComment() {
		return comment;
	}

	public int getDiscountAbsolute() {
		return discountAbsolute;
	}

	public double getDiscountRelative() {
		return discountRelative;
	}

	public String getDriverComment() {
		return driverComment;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public Location getFromLocation() {
		return fromLocation;
	}

	public int getId() {
		return id;
	}

	public OrderState getOrderState() {
		return orderState != null ? orderState : OrderState.Other;
	}

    public Router.Route getRoute() {
        return route;
    }

    public DateTime getServeDate() {
		return serveDate;
	}

	public List<OrderService> getServices() {
		return services;
	}

	public Tariff getTariff() {
		return tariff;
	}

	public DateTime getTaximeterTime() {
		return taximeterTime;
	}

	public String getToAddress() {
		return toAddress;
	}

	public Location getToLocation() {
		return toLocation;
	}

    public boolean isCashless() {
		return isCashless;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public boolean isFuture() {
		return isFuture;
	}

	/**
	 * Reads the raw field rather than getOrderState, so a null state counts as mine even though
	 * getOrderState reports it as Other; only Free returns false.
	 */
	public boolean isMine() {
		return orderState != OrderState.Free;
	}

    public void setRoute(Router.Route route) {
        this.route = route;
    }
}
