/*
 * Runs tasks on a shared scheduled pool with two core threads, either at once or after a delay in
 * milliseconds.
 */
package com.lanvino.Utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor2 {

  private static BackgroundExecutor2 instance;

  public static synchronized BackgroundExecutor2 getInstance() {
    if (instance == null) {
      instance = new BackgroundExecutor2();
    }
    return instance;
  }

  /**
   * Rejected tasks go to DiscardOldestPolicy, which drops the oldest queued task and retries the
   * new one.
   */
  private ScheduledThreadPoolExecutor executor =
      new ScheduledThreadPoolExecutor(2, new ThreadPoolExecutor.DiscardOldestPolicy());

  private BackgroundExecutor2() {
  }

  public void execute(Runnable runnable) {
    executor.execute(runnable);
  }

  public void schedule(Runnable runnable, long delay) {
    executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
  }
}
