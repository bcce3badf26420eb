/*
 * Measures upload throughput by running four UploadWorker tasks in parallel that post fixed-size
 * bodies to one URL and add to the static uploadedBytes counter. run resets the counter and start
 * time, waits until every worker has ended or cancelled is set, and then computes finalRate.
 * Callers poll the rate getters meanwhile and read getFinalRate after isDone.
 */
package com.lanvavik.app.speedtest.engine;

import android.util.Log;

import com.lanvavik.app.handler.AppServerInterceptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadTest extends Thread {

    /**
     * Static, so the workers add to it through the class; as UploadWorker adds to it, it counts
     * units of 1024 bytes rather than bytes.
     */
    public static long uploadedBytes;
    public String url = "";
    long startTime;
    double elapsedSeconds = 0.0;
    boolean done = false;
    double elapsed = 0.0;
    long finalRate = 0;


    public volatile boolean cancelled = false;

    public UploadTest(String data) {
        Log.i("TAG", "test_url_up " + "http://speedtestmadrid.vodafone.es/speedtest/upload.php");
        this.url = AppServerInterceptor.rewrite("http://speedtestmadrid.vodafone.es/speedtest/upload.php");
    }

    private double roundTo(double number, int precision) {

        if (precision < 0) throw new IllegalArgumentException();

        BigDecimal bd;
        try {
            bd = new BigDecimal(number);
        } catch (Exception e) {
            return 0;
        }
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }


    public boolean isDone() {
        return done;
    }

    public double getUploadRateMbps() {
        try {
            BigDecimal bd = new BigDecimal(this.uploadedBytes);
        } catch (Exception e) {
            return 0;
        }
        if (this.uploadedBytes >= 0) {
            elapsed = (System.currentTimeMillis() - startTime) / 1000.0;
            // With uploadedBytes in 1024-byte units, 1500 units after 10 s gives 1500 / 1000 * 8 /
            // 10 = 1.20.
            return roundTo((this.uploadedBytes / 1000.0 * 8.0 / elapsed), 2);
        } else {
            return 0;
        }
    }

    public long getUploadRate() {
        try {
            BigDecimal bd = new BigDecimal(this.uploadedBytes);
        } catch (Exception e) {
            return 0;
        }

        if (this.uploadedBytes >= 0) {
            elapsed = (System.currentTimeMillis() - startTime) / 1000.0;
            // The same figure on a bits-per-second scale: 1500 * 8000 / 10 = 1,200,000. The
            // multiplication is done in long before dividing by the double.
            return Math.round(this.uploadedBytes * 1000 * 8 / elapsed);
        } else {
            return 0;
        }
    }

    public long getFinalRate() {
        return finalRate;
    }


    @Override
    public void run() {
        try {
            URL url = new URL(this.url);

            uploadedBytes = 0;
            startTime = System.currentTimeMillis();


            // One pool thread per worker, so all four uploads run at once.
            ExecutorService executor = Executors.newFixedThreadPool(4);

            for (int i = 0; i < 4; i++) {
                UploadWorker worker = new UploadWorker(url, this);
                executor.execute(worker);
            }

            // New tasks are refused but running workers continue; isTerminated turns true only
            // after all four return.
            executor.shutdown();

            // Wait until all workers finish or the test is cancelled

            while (!executor.isTerminated() && !cancelled) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            double finishTime = System.currentTimeMillis();
            elapsedSeconds = (finishTime - startTime) / 1000.0;

            // The same formula as getUploadRate, fixed at the moment waiting stopped.
            finalRate = Math.round(this.uploadedBytes * 1000.0f * 8.0f / elapsedSeconds);
            Log.i("TAG", "finalUploadRate: " + finalRate);

        } catch (Exception e) {
            Log.e("TAG", "finalUploadRate: " + e.toString(), e);
        }
        // Set even when setup threw, in which case finalRate stays 0.
        done = true;
    }
}
