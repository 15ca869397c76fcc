/*
 * Names seven standard HTTP status codes as plain int constants.
 */
package ru.lorvalia.common.http.core;

public interface HttpStatus {

    int OK = 200;
    int UNAUTHORIZED = 401;
    int TOO_MANY_REQUESTS = 429;
    int BAD_REQUEST = 400;
    int NOT_FOUND = 404;
    int METHOD_NOT_ALLOWED = 405;
    int INTERNAL_SERVER_ERROR = 500;
}
