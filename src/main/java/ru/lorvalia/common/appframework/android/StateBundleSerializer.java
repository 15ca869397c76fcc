/*
 * Produces a state value from the outgoing Bundle while the fragment saves state.
 */
package ru.lorvalia.common.appframework.android;

import android.os.Bundle;

public interface StateBundleSerializer<S> {

    S serializeState(Bundle saveInstanceState);

}
