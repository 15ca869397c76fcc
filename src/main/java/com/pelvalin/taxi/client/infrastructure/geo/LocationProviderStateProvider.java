/*
 * Exposes a single query returning the current LocationProviderState.
 */
package com.pelvalin.taxi.client.infrastructure.geo;

import ru.lorvalia.common.android.LocationProviderState;

public interface LocationProviderStateProvider {

    LocationProviderState getLocationProviderState();
}
