package ru.alrelia.subfragment;

/**
 * Класс для перехвата нажатия клавиши Back в дочерних фрагментах
 */
public interface OnBackPressedListener {
    /**
     * Implemented by child fragments that handle the Back key themselves.
     */
    void onBackPressed();
}
