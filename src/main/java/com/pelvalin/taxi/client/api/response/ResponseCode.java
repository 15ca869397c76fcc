/*
 * Integer error codes that ApiResponse.getErrorCode can be compared against. ApiResponse uses
 * SUCCESS as its default code and as the value isSuccess checks.
 */
package com.pelvalin.taxi.client.api.response;

/**
 * Abstract and holding only constants, so it serves as a namespace and is never instantiated.
 */
public abstract class ResponseCode {

    public static final int SUCCESS = 0;
    public static final int ERROR_SERVER = 1;
    public static final int ERROR_INVALID_PARAMETERS = 2;
    public static final int ERROR_INVALID_TOKEN = 5;
    public static final int ERROR_DRIVER_NOT_FOUND = 6;
    public static final int ERROR_ORDER_NOT_FOUND = 7;
    public static final int ERROR_DRIVER_MESSAGE_NOT_FOUND = 9;
    public static final int ERROR_DRIVER_QUESTION_NOT_FOUND = 10;
    public static final int ERROR_CONNECTION = -1;
}
