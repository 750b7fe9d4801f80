/*
 * Creates one cached thread pool the first time it is requested and returns that same instance
 * afterwards; synchronized, so racing first calls create only one.
 */
package com.garnevo.skewer.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorServiceProvider {

    private static ExecutorService sharedExecutor;

    public static synchronized ExecutorService getSharedThreadPoolExecutor() {
        if (sharedExecutor == null) {
            sharedExecutor = Executors.newCachedThreadPool();
        }

        return sharedExecutor;
    }
}
