/*
 * Wraps a Runnable so the running thread is registered with CoreApplication for the call only; the
 * finally block unregisters it even when the task throws.
 */
package ru.yandex;

import ru.yandex.core.CoreApplication;

class RegisteredRunnable implements Runnable {
  final Runnable runnable;

  RegisteredRunnable(Runnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void run() {
    CoreApplication.registerCurrentThread();
    try {
      runnable.run();
    } finally {
      CoreApplication.unregisterCurrentThread();
    }
  }
}
