/*
 * Request codes for runtime permission requests; location uses code 1.
 */
package com.pelvalin.taxi.client;

public interface PermissionRequests {

    int LOCATION = 1;

}
