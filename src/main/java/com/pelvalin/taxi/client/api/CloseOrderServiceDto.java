/*
 * One service line sent with completeCloseOrder, reduced to an int code and an int price.
 */
package com.pelvalin.taxi.client.api;

public interface CloseOrderServiceDto {

    int getCode();

    int getPrice();

}
