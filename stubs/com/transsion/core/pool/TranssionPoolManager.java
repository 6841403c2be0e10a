/*
 * Replacement for the com.transsion.core library's thread pool: runs each task on a shared pool of
 * daemon threads.
 */
package com.transsion.core.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TranssionPoolManager {
    private static final TranssionPoolManager INSTANCE = new TranssionPoolManager();

    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "transsion-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static TranssionPoolManager getInstance() {
        return INSTANCE;
    }

    public void addTask(Runnable task) {
        pool.execute(task);
    }
}
