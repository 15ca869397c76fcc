/*
 * Maps each car class to a fixed integer code and a display label, and resolves a code back to its
 * constant through a static table filled once from values(). Looking up a code that is not listed
 * returns null rather than throwing.
 */
package com.pelvalin.taxi.client.model;

import android.support.annotation.Nullable;

import java.util.Hashtable;

public enum CarClass {
    Economic(0, "Эконом"), Comfort(1, "Комфорт"), Universal(2, "Универсал"), Business(3, "Бизнес"), VIP(4, "VIP"),
    Minivan(5, "Минивэн"), Minibus(6, "Микроавтобус"), Bus(7, "Автобус"), Driving(8, "Перегон");

    private int code;
    private String label;

    CarClass(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Filled in the anonymous subclass's initializer block, which runs after every constant
     * exists; if two constants shared a code, only the last one put would be kept.
     */
    private static final Hashtable<Integer, CarClass> carClassByCode = new Hashtable<Integer, CarClass>() {
        {
            for (CarClass carClass : CarClass.values()) {
                put(carClass.code, carClass);
            }
        }
    };

    @Nullable
    public static CarClass byCode(int code) {
        return carClassByCode.get(code);
    }
}
