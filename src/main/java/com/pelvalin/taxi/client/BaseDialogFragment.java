/*
 * Project-level base for dialog fragments; it adds nothing to the library base class.
 */
package com.pelvalin.taxi.client;

public abstract class BaseDialogFragment<T> extends ru.lorvalia.common.android.view.BaseDialogFragment<T> {
}
