/*
 * Answers a pending signal-strength request from the value cached in SignalStrengthRequest,
 * reporting to the request's native handle unless the request was cancelled.
 */
package ru.yandex;

import ru.yandex.core.SignalStrengthRequest;

public class SignalStrengthTask implements Runnable {
  final SignalStrengthRequest request;

  public SignalStrengthTask(SignalStrengthRequest request) {
    this.request = request;
  }

  @Override
  public void run() {
    if (SignalStrengthRequest.isCancelled(request)) return;

    // With nothing cached yet, the report carries false and the fixed value 99 instead of a
    // reading.
    if (!SignalStrengthRequest.lastSignalStrengthKnown) {
      SignalStrengthRequest.reportSignalStrength(SignalStrengthRequest.getNativeHandle(request), false, 99);
    } else {
      SignalStrengthRequest.reportSignalStrength(SignalStrengthRequest.getNativeHandle(request), true,
              SignalStrengthRequest.lastSignalStrength);
    }
  }
}
