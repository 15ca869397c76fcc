/*
 * Driver states, each with an integer code and a display label, resolved back from a code through
 * a static Hashtable filled once from values().
 */
package com.pelvalin.taxi.client.model;

import android.support.annotation.Nullable;

import java.util.Hashtable;

public enum DriverState {
    Reserved(0, "В резерве"), Free(1, "Свободен"), InTransit(2, "В рейсе"), UnderRepair(3, "В ремонте"), Break(4, "Перерыв"),
    Banned(5, "Запрет заказов"), Arriving(6, "Доезд"), AtAddress(7, "На адресе"), DateBanned(8, "Запрет (по дате)"),
    BillBanned(9, "Запрет (по сумме)"), ComingHome(10, "Домой"), ToOffice(11, "В офис"), BannedFor2Hours(12, "Запрет (2 ч.)"),
    /**
     * Other carries code -1, so byCode(-1) returns it, while any other unlisted code, such as 13,
     * returns null rather than Other.
     */
    Other(-1, "Другое");

    private int code;
    private String label;

    DriverState(int code, String label) {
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
     * Built in the anonymous subclass's initializer, which runs after every constant exists.
     */
    private static final Hashtable<Integer, DriverState> driverStateByCode = new Hashtable<Integer, DriverState>() {
        {
            for (DriverState state : DriverState.values()) {
                put(state.code, state);
            }
        }
    };

    @Nullable
    public static DriverState byCode(int code) {
        return driverStateByCode.get(code);
    }
}
