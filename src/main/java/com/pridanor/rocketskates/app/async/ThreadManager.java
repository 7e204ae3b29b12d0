package com.pridanor.rocketskates.app.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Two shared thread pools: the long pool for paged loads, the short pool for quick jobs. Each is
 * made on its first request and reused after.
 */
public class ThreadManager {
    private static final ThreadManager instance = new ThreadManager();
    private ExecutorService longPool;
    private ExecutorService shortPool;

    public static ThreadManager getInstance() {
        return instance;
    }

    public synchronized ExecutorService createLongPool() {
        if (longPool == null) {
            longPool = Executors.newFixedThreadPool(5);
        }
        return longPool;
    }

    public synchronized ExecutorService createShortPool() {
        if (shortPool == null) {
            shortPool = Executors.newFixedThreadPool(3);
        }
        return shortPool;
    }
}
