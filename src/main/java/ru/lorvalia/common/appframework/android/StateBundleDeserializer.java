/*
 * Builds a state value from the saved Bundle when the fragment resumes.
 */
package ru.lorvalia.common.appframework.android;

import android.os.Bundle;

public interface StateBundleDeserializer<S> {

    S deserializeState(Bundle savedInstanceState);

}
