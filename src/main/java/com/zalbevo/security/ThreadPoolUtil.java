/*
 * Holds two process-wide executors that are created when the class loads and handed out by static
 * getters.
 */
package com.zalbevo.security;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtil {

    /**
     * SynchronousQueue holds no tasks, so each submission takes a free or new thread up to 100,
     * and submissions beyond that are rejected. Threads above the CPU count end after 60 s idle.
     */
    private static ExecutorService cachedPool = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), 100, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    private static ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(5);

    public static ExecutorService getCachedPool(){
        return cachedPool;
    }

    public static ScheduledExecutorService getScheduled(){
        return scheduledThreadPool;
    }
}
