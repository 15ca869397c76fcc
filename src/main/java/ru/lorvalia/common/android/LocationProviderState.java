package ru.lorvalia.common.android;

/**
 * Состояние провайдера геолокации.
 */
public enum LocationProviderState {
    /**
     * Passed to LocationListenerCallback when the GPS provider's availability changes.
     */
    Enabled, Disabled;
}
