/*
 * Reports a scan with no networks, passing three zero-length arrays to the request's native
 * handle, unless the request was cancelled.
 */
package ru.yandex;

import ru.yandex.core.WifiScanRequest;

public class WifiScanEmptyTask implements Runnable {
  final WifiScanRequest request;

  public WifiScanEmptyTask(WifiScanRequest request) {
    this.request = request;
  }

  @Override
  public void run() {
    if (WifiScanRequest.isCancelled(request)) return;

    WifiScanRequest.reportScanResults(WifiScanRequest.getNativeHandle(request), new String[0], new String[0], new int[0]);
  }
}
