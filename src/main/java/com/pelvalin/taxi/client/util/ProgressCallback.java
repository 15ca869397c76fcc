package com.pelvalin.taxi.client.util;

/**
 * Progress sink for long operations. IOUtils.copy passes reportProgress a running total of bytes,
 * not the size of each chunk.
 */
public interface ProgressCallback {
    /**
     * Установить общее число элементов.
     *
     * @param total число элементов
     */
    public void setTotal(long total);

    /**
     * Установить прогресс выполнения.
     *
     * @param progress прогресс выполнения
     */
    public void reportProgress(long progress);

    /**
     * Отменена ли операция.
     *
     * @return true, если была запрошена отмена выполнения
     */
    public boolean isCancelled();
}
