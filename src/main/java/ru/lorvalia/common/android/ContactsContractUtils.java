package ru.lorvalia.common.android;

import android.annotation.TargetApi;
import android.os.Build;
import android.provider.ContactsContract;

public class ContactsContractUtils {
    protected ContactsContractUtils() {
    }

    /**
     * Колонка поля, содержащего нормализованный номер телефона для поиска.
     * Используйте только в том случае, если версия API >= 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String getNormalizedNumberField() {
        // Kept in its own method so the API 16 field is referenced only behind the version check.
        return ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;
    }

    /**
     * Колонка имени телефона для поиска.
     */
    public static String getPhoneNumberField() {
        // NORMALIZED_NUMBER exists only from API 16. Older devices fall back to the raw NUMBER
        // column, which may hold formatting characters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return getNormalizedNumberField();
        } else {
            return ContactsContract.CommonDataKinds.Phone.NUMBER;
        }
    }
}
