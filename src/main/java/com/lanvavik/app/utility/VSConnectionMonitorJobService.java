/*
 * Runs a placeholder job of about ten seconds on a background thread. onStartJob returns true to
 * keep the job alive, and the worker sleeps in 10 ms steps while watching cancelled, then reports
 * completion without a reschedule. onStopJob sets cancelled so the worker exits, and asks for a
 * reschedule if the work had not finished.
 */
package com.lanvavik.app.utility;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class VSConnectionMonitorJobService extends JobService {

    private static final String logTag = VSConnectionMonitorJobService.class.getSimpleName();

    volatile boolean running = false;
    volatile boolean cancelled = false;

    @Override
    public boolean onStartJob(final JobParameters params) {

        Log.d(logTag, "Job started!");
        running = true;
        startWorker(params);

        // True here, which tells the scheduler the work continues after this method returns.
        return running;
    }

    private void startWorker(final JobParameters parameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runMonitor(parameters);
            }
        }).start();
    }

    private void runMonitor(JobParameters parameters) {
        for (int i = 0; i < 1000; i++) {
            if (cancelled) {
                return;
            }

            try {
                Thread.sleep(10);
            } catch (Exception ignored) {
            }
        }

        Log.d(logTag, "Job finished!");

        running = false;

        boolean needsReschedule = false;
        jobFinished(parameters, needsReschedule);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(logTag, "Job cancelled before being completed.");
        cancelled = true;
        boolean needsReschedule = running;

        jobFinished(params, needsReschedule);

        return needsReschedule;
    }
}
