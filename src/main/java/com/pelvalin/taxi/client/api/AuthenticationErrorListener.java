/*
 * Parameterless callback for authentication errors, registered through
 * ApiFacade.setAuthenticationErrorListener.
 */
package com.pelvalin.taxi.client.api;

public interface AuthenticationErrorListener {

    void onAuthenticationError();

}
