/*
 * Marks the activity's window for layout and asks for a new layout pass when run.
 */
package ru.yandex;

import ru.yandex.core.KDActivity;

public class WindowLayoutRunnable implements Runnable {
  final KDActivity activity;

  public WindowLayoutRunnable(KDActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.window.forceLayout();
    activity.window.requestLayout();
  }
}
