/*
 * Order states carry display labels only, with no numeric code; Free has an empty label, and
 * Order.getOrderState falls back to Other when an order has no state.
 */
package com.pelvalin.taxi.client.model;

public enum OrderState {
	Free(""),
	Arriving("Доезд"),
	AtAddress("На адресе"),
	Notified("Оповещен"),
	InTransit("В рейсе"),
	Cancelled("Снят"),
	FailedByClient("Срыв клиентом"),
	FailedByFirm("Срыв фирмой"),
	Done("Исполнен"),
	Transferred("Передан в другой парк"),
	Other("Другое");

	private String label;

	OrderState(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
