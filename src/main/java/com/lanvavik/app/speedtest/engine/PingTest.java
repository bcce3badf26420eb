/*
 * Simulates a latency probe on its own thread: six rounds half a second apart each overwrite
 * pingMs, and done is set after the last round or an interruption. getPing returns whichever value
 * was written last, and getJitter returns the initial 0.
 */
package com.lanvavik.app.speedtest.engine;

import android.util.Log;

import java.util.HashMap;
import java.util.Random;

public class PingTest extends Thread {

    HashMap<String, Object> results = new HashMap<String, Object>();

    String host = "";
    int count;
    double pingMs = 0;
    double jitter = 0;
    boolean done = false;
    boolean stopped = false;

    public boolean cancelled = false;

    public PingTest(String host, int count) {


        Log.i("TAG", "test_url_ping " + "speedtestmadrid.vodafone.es");
        this.host = "speedtestmadrid.vodafone.es";
        this.count = count;
    }

    public double getJitter() {
        return this.jitter;
    }

    public double getPing() {
        return this.pingMs;
    }

    public boolean isDone() {
        return this.done;
    }

    @Override
    public void run() {

        int totalCount = 0;

        // Fixed at six rounds, about three seconds in total, whatever count was given.
        while (totalCount < 6) {
            totalCount++;
            try {
                // The reported ping is a random value between 30 and 45 ms
                Random ran = new Random();
                double executionTime = ran.nextInt(16) + 30;
                pingMs = executionTime;
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
                // An interrupted sleep ends the rounds early, but done is still set below.
                break;
            }
        }

        done = true;
    }
}
