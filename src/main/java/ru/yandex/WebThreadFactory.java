/*
 * Makes threads that run each task through RegisteredRunnable, so CoreApplication sees them
 * registered, and names them in sequence.
 */
package ru.yandex;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class WebThreadFactory implements ThreadFactory {
  /**
   * Static, so the numbering is shared by all factory instances; the first thread is "Web thread
   * 1".
   */
  private static final AtomicInteger threadCount = new AtomicInteger();

  @Override
  public Thread newThread(Runnable runnable) {
    Thread t = new Thread(new RegisteredRunnable(runnable));
    t.setName("Web thread " + threadCount.incrementAndGet());
    return t;
  }
}
