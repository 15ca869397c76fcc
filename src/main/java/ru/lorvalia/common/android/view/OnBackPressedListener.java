package ru.lorvalia.common.android.view;

public interface OnBackPressedListener {
    /**
     * Implement an interface to react on unhandled back button press;
     */
    interface OnBackFailListener {
        /**
         * Method is called when back
         * button could not be handled;
         */
        void onBackFailed();
    }

    /**
     * Returns true when the press was handled; false lets the caller fall back.
     */
    boolean onBackPressed();

    /**
     * Устанавливает слушатель неудачной обработки нажатия кнопки "назад";
     */
    void setOnBackFailListener(OnBackFailListener onBackFailListener);
}
