/*
 * One lazily created scheduled thread pool shared across the app for immediate and delayed
 * background tasks.
 */
package com.lanvino.Utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {
    private static BackgroundExecutor instance;
    private ScheduledThreadPoolExecutor executor;

    public static synchronized BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    private BackgroundExecutor() {
        // Ten core threads run tasks at once, and further tasks wait in the pool's queue.
        executor = new ScheduledThreadPoolExecutor(10, new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * The returned future is dropped, so a scheduled task cannot be cancelled through this class.
     */
    public void schedule(Runnable runnable, long delayMillis) {
        executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
