// Stand-in for the map library's missing download job (compile-only).
package ru.yandex.yandexmapkit.net;

public class DownloadJob {
    private Object tag;

    /**
     * Every argument is dropped in this stub, so getType gives 0 for any type, unlike the
     * library's job, which keeps the type it was made with.
     */
    public DownloadJob(int type, String url, DownloadHandler handler) {
    }

    public int getType() {
        return 0;
    }

    public int getResponseCode() {
        return 0;
    }

    public byte[] getData() {
        return null;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getRetryCount() {
        return 0;
    }
}
