/*
 * Turns a list of Wi-Fi ScanResult objects into three parallel arrays of BSSID, SSID and level,
 * indexed alike, and reports them to the request's native handle. Nothing is reported when the
 * request was cancelled.
 */
package ru.yandex;

import android.net.wifi.ScanResult;

import java.util.List;

import ru.yandex.core.WifiScanRequest;

public class WifiScanResultsTask implements Runnable {
  final WifiScanRequest request;
  final List results;

  public WifiScanResultsTask(
          WifiScanRequest request,
          List results) {
    this.request = request;
    this.results = results;
  }

  @Override
  public void run() {
    if (WifiScanRequest.isCancelled(request)) return;

    // A null list counts as empty, so the report still goes out, with zero-length arrays.
    final int size = results == null ? 0 : results.size();
    String[] bssids = new String[size];
    String[] ssids = new String[size];
    int[] signalStrengths = new int[size];

    if (size > 0) {
      int i = 0;
      for (Object r : results) {
        final ScanResult scanResult = (ScanResult) r;
        // BSSIDs are upper-cased, e.g. "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
        bssids[i] = scanResult.BSSID.toUpperCase();
        ssids[i] = scanResult.SSID;
        signalStrengths[i] = scanResult.level;
        i++;
      }
    }

    WifiScanRequest.reportScanResults(WifiScanRequest.getNativeHandle(request), bssids, ssids, signalStrengths);
  }
}
