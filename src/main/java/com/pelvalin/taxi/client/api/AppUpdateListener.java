/*
 * Callback that receives a flag saying whether an application update is available.
 */
package com.pelvalin.taxi.client.api;

public interface AppUpdateListener {

    void updateAvailable(boolean update);

}
