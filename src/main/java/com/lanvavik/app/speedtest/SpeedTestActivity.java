/*
 * Runs a network speed test screen: a background worker thread drives three measurement engines in
 * sequence (ping, then download, then upload). It polls them every 100 to 300 ms and posts each
 * reading to the UI thread as text, a redrawn line chart and a rotating gauge needle. Readings are
 * gathered into a NodeSpeed object that the worker and the UI callbacks share. When the loop ends
 * without a cancel, registerNodeSpeed finds the user's node for the current Wi-Fi network and
 * device identifier, copies the measurements onto it and onto the static currentNode, and sends
 * them to the server. Back navigation and the start button set cancel flags on the engines and on
 * the activity so the loop stops.
 */
package com.lanvavik.app.speedtest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavik.app.activity.BaseActivity;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.NodeSpeed;
import com.lanvavik.app.model.ServerResponse;
import com.lanvavik.app.model.User;
import com.lanvavik.app.speedtest.engine.DownloadTest;
import com.lanvavik.app.speedtest.engine.PingTest;
import com.lanvavik.app.speedtest.engine.UploadTest;
import com.lanvavik.app.utility.AvatarUtils;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class SpeedTestActivity extends BaseActivity {


    /**
     * Static, so it is shared by every instance of this screen; when it is non-null,
     * registerNodeSpeed copies the new upload, download and ping values onto it.
     */
    public static Node currentNode = null;
    /**
     * Loop condition of the worker thread. Back press and the start button set it to true, and
     * each new run resets it after creating its engines; while it is true the final registration
     * is skipped.
     */
    boolean testCancelled = false;
    ImageView barImage;
    TextView pingText;
    TextView downloadText;
    TextView uploadText;
    TextView actionText;
    NodeSpeed nodeSpeed;
    private RelativeLayout startButton;
    DecimalFormat decimalFormat;
    /**
     * Needle angles in degrees. The worker thread writes them and the posted animation runnables
     * read them; currentAngle is the angle the previous rotation ended at, so the next rotation
     * starts there.
     */
    static int targetAngle, currentAngle;
    HashSet<String> nodeIds;


    LinearLayout pingChartContainer;
    LinearLayout downloadChartContainer;
    LinearLayout uploadChartContainer;

    /**
     * Built once per run by initCharts and reused for every redraw of the matching chart during
     * that run.
     */
    XYMultipleSeriesRenderer pingChart;
    XYMultipleSeriesRenderer downloadChart;
    XYMultipleSeriesRenderer uploadChart;

    /**
     * A new set of engines is created for each run, so cancel flags from an earlier run do not
     * carry over. They stay null until the first run creates them.
     */
    PingTest pingTest;
    DownloadTest downloadTest;
    UploadTest uploadTest;

    ProgressBar progressBar;

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // Each engine is flagged so its own work stops, and testCancelled makes the worker loop
        // exit without registering results. If no run has created the engines yet, the
        // NullPointerException is caught here, so testCancelled is still set and the screen still
        // closes.
        try {
            pingTest.cancelled = true;
            downloadTest.cancelled = true;
            uploadTest.cancelled = true;
        }catch (Exception e){}
        testCancelled = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);

        nodeSpeed = new NodeSpeed();
        startButton = findViewById(R.id.btn_start);
        decimalFormat = new DecimalFormat("#.#");
        barImage = findViewById(R.id.barImageView);
        pingText = findViewById(R.id.pingTextView);
        downloadText = findViewById(R.id.downloadTextView);
        uploadText = findViewById(R.id.uploadTextView);
        actionText = findViewById(R.id.buttonText);

        progressBar = findViewById(R.id.progressBar);

        // The spinner stays up and the button label stays hidden until the first positive ping
        // reading, or a failed ping, swaps them.
        progressBar.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.speed_test_title));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nodeIds = new HashSet<>();

        // Taps count only while the label is visible. During a run the label reads "stop", so a
        // tap only cancels. After a run the label reads "repeat", so a tap flags the old engines
        // and starts a fresh run if a network is connected.
        startButton.setOnClickListener((view) -> {

            if (actionText.getVisibility() == View.VISIBLE) {
                // pingTest is null only before any run has created the engines.
                if (pingTest != null) {
                    pingTest.cancelled = true;
                    downloadTest.cancelled = true;
                    uploadTest.cancelled = true;
                    testCancelled = true;
                }
                if (!actionText.getText().toString().equals(getString(R.string.speed_test_stop))) {
                    if (NetworkUtils.isConnectedToNetwork(getHostActivity())) {
                        startSpeedTest();
                    } else {
                        showReview(getString(R.string.error_internet_title), getString(R.string.no_internet), null);
                    }
                }
            }
        });

        // The test starts on its own when the screen opens. Without a network it shows the error
        // and goes straight to the idle "repeat" state, so the user can retry with the button.
        if (NetworkUtils.isConnectedToNetwork(getHostActivity())) {
            startSpeedTest();
        } else {
            showReview(getString(R.string.error_internet_title), getString(R.string.no_internet), null);
            actionText.setText(getString(R.string.speed_test_repeat));
            progressBar.setVisibility(View.GONE);
            actionText.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Builds three line-chart renderers with the same styling (filled line, no labels, no zoom,
     * transparent margins); only the ping chart allows panning. It is called from the worker
     * thread, so only the view changes are posted to the UI thread.
     */
    final void initCharts() {

        //Ping Chart
        pingChartContainer = findViewById(R.id.chartPing);

        // Styling
        XYSeriesRenderer configPing = new XYSeriesRenderer();
        // BOUNDS_ALL fills the area between the line and the chart bounds in the same color as the
        // line, drawing a solid area chart.
        XYSeriesRenderer.FillOutsideLine bounds = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        bounds.setColor(Color.parseColor("#4d5a6a"));
        configPing.addFillOutsideLine(bounds);
        configPing.setDisplayChartValues(false);
        configPing.setShowLegendItem(false);
        configPing.setColor(Color.parseColor("#4d5a6a"));
        configPing.setLineWidth(5.0F);

        pingChart = new XYMultipleSeriesRenderer();
        // Styling
        pingChart.setXLabels(0);
        pingChart.setYLabels(0);
        pingChart.setZoomEnabled(false);
        pingChart.setXAxisColor(Color.parseColor("#647488"));
        pingChart.setYAxisColor(Color.parseColor("#2F3C4C"));//rgb(47, 60, 76)
        pingChart.setPanEnabled(true, true);
        pingChart.setZoomButtonsVisible(false);
        // Alpha 0 makes the margins fully transparent, so the red channel has no visible effect.
        pingChart.setMarginsColor(Color.argb(0, 255, 0, 0));
        pingChart.addSeriesRenderer(configPing);

        //Download Chart
        downloadChartContainer = findViewById(R.id.chartDownload);

        // Styling
        XYSeriesRenderer configDownload = new XYSeriesRenderer();
        XYSeriesRenderer.FillOutsideLine downloadBounds = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        downloadBounds.setColor(Color.parseColor("#4d5a6a"));
        configDownload.addFillOutsideLine(downloadBounds);
        configDownload.setDisplayChartValues(false);
        configDownload.setColor(Color.parseColor("#4d5a6a"));
        configDownload.setShowLegendItem(false);
        configDownload.setLineWidth(5.0F);

        downloadChart = new XYMultipleSeriesRenderer();
        // Styling
        downloadChart.setXLabels(0);
        downloadChart.setYLabels(0);
        downloadChart.setZoomEnabled(false);
        downloadChart.setXAxisColor(Color.parseColor("#647488"));
        downloadChart.setYAxisColor(Color.parseColor("#2F3C4C"));
        downloadChart.setPanEnabled(false, false);
        downloadChart.setZoomButtonsVisible(false);
        downloadChart.setMarginsColor(Color.argb(0, 255, 0, 0));
        downloadChart.addSeriesRenderer(configDownload);

        //Upload Chart
        uploadChartContainer = findViewById(R.id.chartUpload);
        // Styling
        XYSeriesRenderer configUpload = new XYSeriesRenderer();
        XYSeriesRenderer.FillOutsideLine uploadBounds = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        uploadBounds.setColor(Color.parseColor("#4d5a6a"));
        configUpload.addFillOutsideLine(uploadBounds);
        configUpload.setDisplayChartValues(false);
        configUpload.setColor(Color.parseColor("#4d5a6a"));
        configUpload.setShowLegendItem(false);
        configUpload.setLineWidth(5.0F);

        uploadChart = new XYMultipleSeriesRenderer();
        // Styling
        uploadChart.setXLabels(0);
        uploadChart.setYLabels(0);
        uploadChart.setZoomEnabled(false);
        uploadChart.setXAxisColor(Color.parseColor("#647488"));
        uploadChart.setYAxisColor(Color.parseColor("#2F3C4C"));
        uploadChart.setPanEnabled(false, false);
        uploadChart.setZoomButtonsVisible(false);
        uploadChart.setMarginsColor(Color.argb(0, 255, 0, 0));
        uploadChart.addSeriesRenderer(configUpload);


        // Clears the texts and the chart views left by the previous run. This step is posted
        // because initCharts runs on the worker thread.
        runOnUiThread(new Runnable() {
            public void run() {
                pingText.setText("0 ms");
                pingChartContainer.removeAllViews();

                downloadText.setText("0 Mbps");
                downloadChartContainer.removeAllViews();

                uploadText.setText("0 Mbps");
                uploadChartContainer.removeAllViews();

            }
        });

    }


    /**
     * Must be called on the UI thread, because the label is set directly here. The label switches
     * to "stop" at once, so a button tap during the run cancels instead of restarting.
     */
    private void startSpeedTest() {

        actionText.setText(getString(R.string.speed_test_stop));


        new Thread(new Runnable() {
            // Kept as a field of the worker Runnable so that every posted UI runnable can replace
            // it with a new animation.
            RotateAnimation rotateAnimation;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                initCharts();


                // Each list gains one point per poll of its phase. The UI runnables iterate over a
                // copy because the worker keeps appending while they run.
                List<Double> chartPointsPing = new ArrayList<Double>();
                List<Double> chartPointsDownload = new ArrayList<Double>();
                List<Double> chartPointsUpload = new ArrayList<Double>();

                // The Started flags make sure each engine's start() is called only once. The Done
                // flags are set from isDone() near the end of each pass, so a phase's final result
                // is shown on the pass after it finishes.
                Boolean pingStarted = false;
                Boolean pingDone = false;
                Boolean downloadStarted = false;
                Boolean downloadDone = false;
                Boolean uploadStarted = false;
                Boolean uploadDone = false;

                pingTest = new PingTest(null, 6);

                downloadTest = new DownloadTest(null);

                uploadTest = new UploadTest(null);

                // Cleared after the engines exist, so a cancel that ended the previous run does
                // not end this one at once.
                testCancelled = false;


                // Order of each pass: start any phase whose predecessor is done, publish ping,
                // then download, then upload readings, check for exit, set the Done flags, then
                // sleep.
                while (!testCancelled) {
                    if (!pingStarted) {
                        pingTest.start();
                        pingStarted = true;
                    }
                    if (pingDone && !downloadStarted) {
                        downloadTest.start();
                        downloadStarted = true;
                    }
                    if (downloadDone && !uploadStarted) {
                        uploadTest.start();
                        uploadStarted = true;
                    }
                    // Once ping is done, its final value is posted again on every later pass. A
                    // value of 0 is treated as a failed ping: the spinner gives way to the button,
                    // and nothing is stored in nodeSpeed.
                    if (pingDone) {
                        // error handling
                        if (pingTest.getPing() == 0) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    actionText.setVisibility(View.VISIBLE);
                                    System.out.println("Ping error...");
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Double pingMs = pingTest.getPing();
                                    pingText.setText(Math.round(pingMs) + " ms");
                                    nodeSpeed.setPing_time(Math.round(pingMs));
                                }
                            });
                        }
                    } else {
                        // While ping runs, each poll adds the current reading as a chart point.
                        // The first reading above 0 hides the spinner and shows the button.
                        chartPointsPing.add(pingTest.getPing());

                        runOnUiThread(new Runnable() {
                            public void run() {

                                if (pingTest.getPing() > 0) {
                                    actionText.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }

                                pingText.setText(Math.round(pingTest.getPing()) + " ms");
                                nodeSpeed.setPing_time(Math.round(pingTest.getPing()));
                            }
                        });

                        runOnUiThread(new Runnable() {
                            public void run() {

                                // The chart is rebuilt from scratch on each pass. The points are
                                // plotted at x = 0, 1, 2, and so on, and the new view is inserted
                                // at position 0 of the container, ahead of the views from earlier
                                // passes, which initCharts removes at the start of the next run.
                                org.achartengine.model.XYSeries chartValues = new org.achartengine.model.XYSeries("");
                                chartValues.setTitle("");

                                int valIndex = 0;
                                for (Double ping : new ArrayList<Double>(chartPointsPing)) {
                                    chartValues.add(valIndex++, ping);
                                }

                                XYMultipleSeriesDataset chartData = new XYMultipleSeriesDataset();
                                chartData.addSeries(chartValues);


                                GraphicalView chartView = ChartFactory.getLineChartView(getBaseContext(), chartData, pingChart);

                                pingChartContainer.addView(chartView, 0);

                            }
                        });
                    }

                    // Download output starts only after ping is done. The final rate is divided by
                    // 1000 twice to show Mbps: for example, 25,400,000 becomes "25.4 Mbps".
                    // nodeSpeed keeps the undivided value.
                    if (pingDone) {
                        if (downloadDone) {
                            // error handling
                            if (downloadTest.getFinalRate() == 0) {
                                System.out.println("Download error...");
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        downloadText.setText(decimalFormat.format((float) downloadTest.getFinalRate() / 1000 / 1000) + " Mbps");
                                        nodeSpeed.setDownload_speed(downloadTest.getFinalRate());

                                    }
                                });
                            }
                        } else {

                            // The instant rate is already in Mbps: it is formatted without
                            // division, and it feeds both the chart and the needle.
                            double avgRateMbps = downloadTest.getInstantRate();
                            chartPointsDownload.add(avgRateMbps);

                            // For example, 20 Mbps falls in the 10 to 30 band and gives (20 - 10)
                            // * 3 + 90 = 120 degrees.
                            targetAngle = rateToAngle(avgRateMbps);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    rotateAnimation = new RotateAnimation(currentAngle, targetAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    rotateAnimation.setInterpolator(new LinearInterpolator());
                                    rotateAnimation.setDuration(100);
                                    barImage.startAnimation(rotateAnimation);

                                    downloadText.setText(decimalFormat.format(downloadTest.getInstantRate()) + " Mbps");

                                }
                            });

                            // Set on the worker thread right after the animation is posted, so the
                            // next poll's rotation starts from this target.
                            currentAngle = targetAngle;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    org.achartengine.model.XYSeries chartValues = new org.achartengine.model.XYSeries("");
                                    chartValues.setTitle("");
                                    int valIndex = 0;
                                    for (Double rate : new ArrayList<Double>(chartPointsDownload)) {

                                        chartValues.add(valIndex++, rate);
                                    }
                                    XYMultipleSeriesDataset chartData = new XYMultipleSeriesDataset();
                                    chartData.addSeries(chartValues);

                                    GraphicalView chartView = ChartFactory.getLineChartView(getBaseContext(), chartData, downloadChart);
                                    downloadChartContainer.addView(chartView, 0);


                                }
                            });



                        }
                    }
                    // During upload, the needle and chart use the Mbps reading, while the text and
                    // nodeSpeed use the raw rate divided by 1000 twice. The stored value is
                    // replaced by the final rate once upload is done.
                    if (downloadDone) {
                        if (uploadDone) {
                            if (uploadTest.getFinalRate() == 0) {
                                System.out.println("Upload error...");
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        uploadText.setText(decimalFormat.format((float) uploadTest.getFinalRate() / 1000 / 1000) + " Mbps");
                                        nodeSpeed.setUpload_speed((uploadTest.getFinalRate()));
                                        Log.i("TAG", "uploadTest.getFinalUploadRate()" + uploadTest.getFinalRate());

                                    }
                                });
                            }
                        } else {
                            double avgRateMbps = uploadTest.getUploadRateMbps();
                            chartPointsUpload.add(avgRateMbps);

                            targetAngle = rateToAngle(avgRateMbps);


                            runOnUiThread(new Runnable() {
                                public void run() {
                                    rotateAnimation = new RotateAnimation(currentAngle, targetAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    rotateAnimation.setInterpolator(new LinearInterpolator());
                                    rotateAnimation.setDuration(100);
                                    barImage.startAnimation(rotateAnimation);


                                    uploadText.setText(decimalFormat.format((float) uploadTest.getUploadRate() / 1000 / 1000) + " Mbps");
                                    nodeSpeed.setUpload_speed((uploadTest.getUploadRate()));
                                }
                            });

                            currentAngle = targetAngle;

                            //graph-upload
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    org.achartengine.model.XYSeries chartValues = new org.achartengine.model.XYSeries("");
                                    chartValues.setTitle("");
                                    int valIndex = 0;
                                    for (Double rate : new ArrayList<Double>(chartPointsUpload)) {
                                        // The first upload point is forced to 0, so the plotted
                                        // curve always starts from zero whatever the first sample
                                        // was.
                                        if (valIndex == 0) {
                                            rate = 0.0d;
                                        }
                                        chartValues.add(valIndex++, rate);
                                    }

                                    // draw graph
                                    XYMultipleSeriesDataset chartData = new XYMultipleSeriesDataset();
                                    chartData.addSeries(chartValues);

                                    GraphicalView chartView = ChartFactory.getLineChartView(getBaseContext(), chartData, uploadChart);

                                    uploadChartContainer.addView(chartView, 0);
                                }
                            });
                        }
                    }
                    // The loop exits once ping, download and upload are all flagged done, so the
                    // upload's final-result branch has run on the pass before.
                    if (pingDone && downloadDone) {
                        if (uploadDone) {
                            break;
                        }
                    }
                    if (pingTest.isDone())
                        pingDone = true;
                    if (downloadTest.isDone())
                        downloadDone = true;
                    if (uploadTest.isDone())
                        uploadDone = true;
                    // Polls every 300 ms while ping is running and every 100 ms during the other
                    // phases.
                    if (pingStarted && !pingDone) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }

                }
                //end speed test

                runOnUiThread(new Runnable() {
                    // Runs after the loop ends by either path. Results are registered only for a
                    // run that was not cancelled, and the label switches to "repeat" so the next
                    // tap starts a new run.
                    public void run() {
                        if (!testCancelled)
                            registerNodeSpeed();

                        actionText.setText(getString(R.string.speed_test_repeat));
                    }
                });

            }
        }).start();
    }

    /**
     * Piecewise linear mapping: 0 to 1 Mbps maps to 0 to 30 degrees, above 1 to 10 Mbps to 36 to
     * 90, above 10 to 30 Mbps to 90 to 150, above 30 to 50 Mbps to 150 to 180, and above 50 to 100
     * Mbps to 180 to 240. Rates above 100 up to 9999 are pinned at 240, and anything larger
     * returns 0. Casting to int truncates: 1.5 Mbps gives 9 + 30 = 39, and 75 Mbps gives 30 + 180
     * = 210.
     */
    public int rateToAngle(double rateMbps) {
        // Maps a rate in Mbps to the gauge needle angle in degrees, piecewise linear up to 100 Mbps
        Log.i("TAG", "rate: " + rateMbps);
        if (rateMbps <= 1) {
            return (int) (rateMbps * 30.0);
        } else if (rateMbps <= 10) {
            return (int) (rateMbps * 6.0) + 30;
        } else if (rateMbps <= 30) {
            return (int) ((rateMbps - 10) * 3.0) + 90;
        } else if (rateMbps <= 50) {
            return (int) ((rateMbps - 30) * 1.5) + 150;
        } else if (rateMbps <= 100) {
            return (int) ((rateMbps - 50) * 1.2) + 180;
        } else if (rateMbps <= 9999) {
            return 240;
        } else {
            return 0;
        }
    }


    /**
     * Returns the device identifier only when READ_PHONE_STATE has been granted: getImei on API 26
     * and up, getDeviceId on older APIs. Otherwise it returns null, and the caller passes that
     * null on to the node lookup unchanged.
     */
    private String getDeviceImei() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            Log.i("TAG", "getImei: ask permision OK");
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return telephonyManager.getImei();

            } else {
                return telephonyManager.getDeviceId();
            }
        } else {

            return null;
        }
    }


    /**
     * Runs on the UI thread, posted at the end of a finished run. It looks up the user's node by
     * Wi-Fi name and device identifier, and copies the measured values onto that node and onto
     * currentNode. It tags nodeSpeed with the node and user ids, then sends it. Any exception here
     * is caught and dropped, so the user gets no feedback when it fails.
     */
    final void registerNodeSpeed() {
        try {
            String network = NetworkUtils.getConnectedWifiName(this);
            String imei = getDeviceImei();
            Node userNode = ServerApi.getUserNodes(this).getActualUserNode(network, imei, this);

            if (userNode != null) {
                // Set as soon as a node is found, before the request is sent, whatever the server
                // later replies.
                AvatarUtils.getInstance().nodesUpdated = true;
                User user = User.getInstance(this);
                nodeSpeed.setNode_id(userNode.getIdNode());
                if (currentNode != null) {
                    currentNode.setUpload_speed(nodeSpeed.getUpload_speed());
                    currentNode.setDownload_speed(nodeSpeed.getDownload_speed());
                    currentNode.setPing_time(nodeSpeed.getPing_time());
                }
                userNode.setUpload_speed(nodeSpeed.getUpload_speed());
                userNode.setDownload_speed(nodeSpeed.getDownload_speed());
                userNode.setPing_time(nodeSpeed.getPing_time());

                nodeSpeed.setUser_id(user.getUserId());

                // The Handler is created on the UI thread, so it binds to the main looper and
                // handleMessage runs there. The node list is refreshed on every reply; the success
                // toast appears only when the reply is a ServerResponse that reports allIsOK.
                ServerApi.registerNodeSpeed(nodeSpeed, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.i("TAG", "registerNodeSpeed.handleMSG");
                        ServerApi.getUserNodeList(getHostActivity(), null);

                        if (msg.obj != null && ((ServerResponse) msg.obj).allIsOK()) {
                            getHostActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (getHostActivity() != null)
                                        Toast.makeText(getHostActivity(), getString(R.string.test_ok), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }, getHostActivity());
            } else {
                // No node matched the current network and device, so nothing is sent, and an
                // information dialog says the values were not updated.
                showReview(getString(R.string.information), getString(R.string.speed_test_not_updated), null);
            }
        } catch (Exception e) {

        }
    }
}
