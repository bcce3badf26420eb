/*
 * Measures download throughput on its own thread by streaming an HTTP resource and counting bytes
 * against wall-clock time. Callers start the thread, poll getInstantRate while it runs, and read
 * getFinalRate once isDone turns true. run and updateInstantRate share totalBytes, elapsedSeconds
 * and startTime, so every rate covers all bytes since the first connection rather than a single
 * request.
 */
package com.lanvavik.app.speedtest.engine;

import android.util.Log;

import com.lanvavik.app.handler.AppServerInterceptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadTest extends Thread {

    public long instantRateBits;
    public String url = "";
    long startTime = 0;
    long currentTime = 0;
    double elapsedSeconds = 0;
    int totalBytes = 0;
    long finalRate = 0;
    boolean done = false;
    double instantRateMbps = 0;
    int durationSeconds = 15;

    public boolean cancelled = false;

    HttpURLConnection connection = null;

    /**
     * The target address is fixed and passed through AppServerInterceptor.rewrite; run reads it
     * back from the url field.
     */
    public DownloadTest(String data) {
        Log.i("TAG", "test_url_down " + "http://speedtestmadrid.vodafone.es/speedtest/");
        this.url = AppServerInterceptor.rewrite("http://speedtestmadrid.vodafone.es/speedtest/");
    }

    /**
     * Rounds half-up to the given number of decimals. A NaN or infinite input makes the BigDecimal
     * constructor throw, so the result is 0 instead, as happens when a rate is computed with zero
     * elapsed seconds.
     */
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

    public double getInstantRate() {
        return instantRateMbps;
    }

    public void updateInstantRate(int totalBytes, double elapsedSeconds) {

        if (totalBytes >= 0) {
            // Example: 2,500,000 bytes after 4 s gives 20,000,000 bits / 1,000,000 / 4 = 5.00
            // Mbps.
            this.instantRateMbps = roundTo(totalBytes * 8.0 / 1000000 /*Mbits*/  / elapsedSeconds, 2);

            // Converts the rounded Mbps back to bits per second, so 5.00 becomes 5,000,000;
            // anything below 10 kbit/s is lost to the rounding.
            this.instantRateBits = Math.round(this.instantRateMbps * 1000.0 * 1000.0);

            Log.i("TAG", "instantDownloadRateBits: " + this.instantRateBits);

        } else {
            this.instantRateMbps = 0;
        }

    }

    public long getFinalRate() {
        return finalRate;
    }


    public boolean isDone() {
        return done;
    }

    @Override
    public void run() {

        int responseCode = 0;
        this.totalBytes = 0;
        List<String> urls = new ArrayList<>();
        // The same address is queued twice, so a second download starts if the first ends before
        // the time limit.
        urls.add(url + "");
        urls.add(url + "");

        // One start time spans both downloads, so all rates are measured over the whole test.
        startTime = System.currentTimeMillis();
        out:
        for (String link : urls) {
            try {
                URL url = new URL(link);
                connection = (HttpURLConnection) url.openConnection();
                responseCode = connection.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    byte[] buffer = new byte[10240];

                    InputStream inputStream = connection.getInputStream();
                    int read;
                    // Cancellation is checked only after a read returns, so a blocked read delays
                    // stopping.
                    while ((read = inputStream.read(buffer)) != -1 && !cancelled) {
                        this.totalBytes += read;
                        currentTime = System.currentTimeMillis();
                        elapsedSeconds = (currentTime - startTime) / 1000.0;
                        updateInstantRate(this.totalBytes, elapsedSeconds);

                        // Reaching durationSeconds (15) exits the outer loop too, which skips any
                        // remaining download.
                        if (this.elapsedSeconds >= this.durationSeconds) {
                            break out;
                        }
                    }
                    inputStream.close();
                    connection.disconnect();
                } else {
                    System.out.println("Link not found...");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        currentTime = System.currentTimeMillis();
        elapsedSeconds = (currentTime - startTime) / 1000.0;
        // Final rate in bits per second, e.g. 30,000,000 bytes over 15 s gives 16,000,000.
        finalRate = Math.round(this.totalBytes * 8.0 / elapsedSeconds);
        // Set only after finalRate is assigned, which is why callers poll isDone before reading
        // getFinalRate.
        done = true;
    }


}
