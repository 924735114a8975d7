package com.brameno.ad.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the SDK's network work (config, ad requests, tracking) off the UI thread. */
public final class JobRunner {
    public static final JobRunner instance = new JobRunner();

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BrameNoAd-job");
        // Daemon threads, so a job still running never keeps the process from exiting.
        thread.setDaemon(true);
        return thread;
    });

    private JobRunner() {
    }

    public void submit(Runnable job) {
        executor.execute(job);
    }
}
