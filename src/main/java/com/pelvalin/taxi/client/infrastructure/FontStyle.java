package com.pelvalin.taxi.client.infrastructure;

import android.support.annotation.StyleRes;

import com.pelvalin.taxi.client.R;

/**
 * Font sizes the driver can choose. Each one is a style laid over the activity theme.
 */
public enum FontStyle {
    Small("Мелкий", R.style.FontStyle_Small), Medium("Средний", R.style.FontStyle_Medium), Large("Крупный", R.style.FontStyle_Large);

    private String title;
    private int resId;

    FontStyle(String title, @StyleRes int resId) {
        this.title = title;
        this.resId = resId;
    }

    public String getTitle() {
        return title;
    }

    @StyleRes
    public int getResId() {
        return resId;
    }
}
