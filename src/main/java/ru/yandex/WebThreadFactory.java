package ru.yandex;

import java.util.concurrent.ThreadFactory;

public class WebThreadFactory implements ThreadFactory {
  /**
   * Static, so thread numbers keep increasing across all factory instances.
   */
  private static volatile int threadCount = 0;

  @Override
  public Thread newThread(Runnable runnable) {
    Thread t = new Thread(new RegisteredRunnable(runnable));
    threadCount++;
    t.setName("Web thread " + threadCount);
    return t;
  }
}
