/*
 * Holds one Spring thread pool of exactly 100 threads, built when the class loads through INSTANCE
 * and kept in a static field shared by every caller.
 */
package com.drasato.price.downloader.config;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class WsjThreadPool {

    public static WsjThreadPool INSTANCE = new WsjThreadPool();

    /**
     * Each new WsjThreadPool replaces it.
     */
    public static ThreadPoolTaskExecutor taskExecutor;

    public WsjThreadPool() {
        initThreadPoolTaskExecutor();
    }

    public ThreadPoolTaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    private void initThreadPoolTaskExecutor() {
        taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setCorePoolSize(100);
        taskExecutor.setMaxPoolSize(100);
        taskExecutor.setBeanName("task_executor");
        taskExecutor.initialize();
    }

}
