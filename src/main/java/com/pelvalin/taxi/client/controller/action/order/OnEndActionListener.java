/*
 * Callback that several order actions invoke after a successful server response.
 */
package com.pelvalin.taxi.client.controller.action.order;

public interface OnEndActionListener {
    void end();
}
