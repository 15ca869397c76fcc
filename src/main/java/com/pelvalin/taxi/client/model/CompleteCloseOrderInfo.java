/*
 * Plain mutable holder pairing an integer total with a discount kept as text.
 */
package com.pelvalin.taxi.client.model;

public class CompleteCloseOrderInfo {
	public int total;
	public String discount;
}
