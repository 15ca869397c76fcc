/*
 * Requests startup data and hands the response to a StartupController. onCreateDownloadJob builds
 * the request URL from fixed version and screen values plus the URL-encoded device manufacturer,
 * model and OS release. When the download ends, onFinishDownload calls processResponse, which
 * unpacks a gzip body if needed, passes the stream to controller.onStartupReady and closes the
 * stream afterwards.
 */
package ru.yandex;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.StartupController;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.utils.Utils;

public class StartupDownloadHandler implements DownloadHandler {

    private StartupController controller;

    public StartupDownloadHandler(StartupController controller) {
        this.controller = controller;
    }

    @Override
    public DownloadJob onCreateDownloadJob(int jobId) {
        StringBuilder startupUrl = new StringBuilder();
        startupUrl.append(ApiConfig.getHost());
        startupUrl.append("/startup/?ymk_version=");

        // Version and screen size are sent as fixed strings, not read from the device.
        startupUrl.append("200");
        startupUrl.append("&app_platform=android&screen_w=");
        startupUrl.append("400");
        startupUrl.append("&screen_h=");
        startupUrl.append("800");
        startupUrl.append("&manufacturer=");
        startupUrl.append(Utils.urlEncode(Utils.getManufacturer()));
        startupUrl.append("&model=");
        startupUrl.append(Utils.urlEncode(Build.MODEL));
        startupUrl.append("&os_version=");
        startupUrl.append(Utils.urlEncode(Build.VERSION.RELEASE));
        startupUrl.append("&utf");
        // The job id is Integer.MIN_VALUE whatever jobId is passed in, and this handler gets the
        // job's callbacks.
        return new DownloadJob(Integer.MIN_VALUE, startupUrl.toString(), this);
    }

    @Override
    public void onStartDownload(int id) {} //NOTHING

    @Override
    public boolean onFinishDownload(DownloadJob job, boolean success) {
        // A processed response counts as success even when the download reported failure;
        // otherwise the download's own flag is returned.
        if (processResponse(job)) {
            return true;
        } else {
            return success;
        }
    }

    public boolean processResponse(DownloadJob job) {
        // Only an HTTP 200 with a body is processed; any other response returns false without
        // calling the controller.
        if (job.getResponseCode() == 200 && job.getData() != null) {
            InputStream rawStream = new ByteArrayInputStream(job.getData());
            InputStream inputStream = null;
            try {
                if (job.getData() != null) {
                    // packed response data
                    if (Utils.isGzip(job.getData())) {
                        inputStream = new GZIPInputStream(rawStream);
                    } else {
                        inputStream = rawStream;
                    }
                    controller.onStartupReady(inputStream);
                }
                return true;
            } catch (Throwable e) {
                return false;
            } finally {
                // The stream is closed once onStartupReady returns, so the controller must finish
                // reading it before returning.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        /*NOTHING*/
                    }
                }
            }
        }
        return false;
    }
}
