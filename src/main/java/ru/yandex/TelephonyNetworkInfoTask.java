/*
 * Answers a network-info request: unless it was cancelled, reads the current cell through CellInfo
 * and reports cid, lac, network code and country code to the request's native handle.
 */
package ru.yandex;

import android.content.Context;

import ru.yandex.core.TelephonyNetworkInfoRequest;

public class TelephonyNetworkInfoTask implements Runnable {

  final TelephonyNetworkInfoRequest request;
  final Context context;

  public TelephonyNetworkInfoTask(
          TelephonyNetworkInfoRequest request,
          Context context) {
    this.request = request;
    this.context = context;
  }

  @Override
  public void run() {
    if (TelephonyNetworkInfoRequest.isCancelled(request)) return;

    // Read at run time, so the values reflect when the task executes, not when it was queued.
    final CellInfo cellInfo = CellInfo.create(context);
    TelephonyNetworkInfoRequest.reportNetworkInfo(TelephonyNetworkInfoRequest.getNativeHandle(request),
            cellInfo.cid, cellInfo.lac, cellInfo.networkCode, cellInfo.countryCode);
  }
}
