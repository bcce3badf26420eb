/*
 * Repeatedly posts a 150 KiB body to the shared URL until the owning UploadTest is cancelled or
 * ten seconds have passed since this worker started. Each completed post adds its size to
 * UploadTest.uploadedBytes.
 */
package com.lanvavik.app.speedtest.engine;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class UploadWorker extends Thread {
    URL url;
    UploadTest test;

    public UploadWorker(URL url, UploadTest test) {
        this.url = url;
        this.test = test;
    }


    @Override
    public void run() {
        // Never filled, so every post sends 153,600 zero bytes.
        byte[] data = new byte[1024 * 150];
        HttpURLConnection connection;

        long startTime = System.currentTimeMillis();
        long finishTime;
        while (!test.cancelled) {

            try {

                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(data, 0, data.length);
                wr.flush();
                // Waiting for the response code means the count below reflects requests the server
                // answered, not just buffered writes.
                connection.getResponseCode();

                // Accumulated in kilobytes
                UploadTest.uploadedBytes += data.length / 1024.0;

                finishTime = System.currentTimeMillis();
                double endTime = (finishTime - startTime) / 1000.0;
                // Checked only after a post completes, so a worker can run past 10 s by up to one
                // request.
                if (endTime >= 10) {
                    break;
                }

                wr.close();


                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                // a failed upload counts against the same 10 s as a finished one
                if (System.currentTimeMillis() - startTime >= 10 * 1000) {
                    break;
                }
            }
        }
    }
}
