package ru.yandex;

import ru.yandex.core.SignalStrengthRequest;

public class SignalStrengthTask implements Runnable {
  final SignalStrengthRequest request;

  public SignalStrengthTask(SignalStrengthRequest request) {
    this.request = request;
  }

  @Override
  public void run() {
    if (SignalStrengthRequest.access$000(request)) return;

    if (!SignalStrengthRequest.lastSignalStrengthKnown) {
      // When no strength has been recorded, reports false with 99 in place of a value.
      SignalStrengthRequest.access$200(SignalStrengthRequest.access$100(request), false, 99);
    } else {
      SignalStrengthRequest.access$200(SignalStrengthRequest.access$100(request), true,
              SignalStrengthRequest.lastSignalStrength);
    }
  }
}
