// Stand-in for the map library's missing download callbacks (compile-only).
package ru.yandex.yandexmapkit.net;

public interface DownloadHandler {
    DownloadJob onCreateDownloadJob(int type);

    void onStartDownload(int type);

    boolean onFinishDownload(DownloadJob job, boolean success);
}
