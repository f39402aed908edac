/*
 * Shows the device's public IP address and measures download speed on one screen. onCreate starts
 * an IP lookup with Volley; the response body is kept in ipDetails and parsed later in a
 * request-finished listener that writes the "query" field to the IP view. The test button starts a
 * background thread that runs a fixed-length SpeedTestSocket download. Its listener callbacks post
 * to a main-looper Handler before touching the speedometer, the text view or the button label.
 * formatSpeed makes the text form of a byte rate, and getMB makes the whole-megabyte value that
 * drives the gauge.
 */
package com.lorvilio.main.Settings;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.lorvilio.main.R;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class SpeedTestActivity extends AppCompatActivity {

    ImageView back_btn;
    PointerSpeedometer psd;
    Button testspeed;

    TextView tv_ip;
    /**
     * Raw JSON body from the IP lookup; it stays empty until a response arrives and stays empty if
     * the request fails.
     */
    String ipDetails = "";

    TextView dltxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        psd = findViewById(R.id.pointerSpeedometer);
        dltxt = findViewById(R.id.dltext);

        tv_ip = findViewById(R.id.ipAddr);
        getIpDetails();

        testspeed = findViewById(R.id.testspeed);
        testspeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is put back to "Test network speed" on completion, on a listener
                // error, or when the thread catches an exception.
                testspeed.setText("Testing...");

                // Android does not allow network I/O on the main thread, so the download runs on
                // its own thread.
                Thread downloadThread = new Thread() {
                    @Override
                    public void run() {

                        try {

                            SpeedTestSocket speedTestSocket = new SpeedTestSocket();
                            speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
                                @Override
                                public void onCompletion(SpeedTestReport report) {
                                    // getMB floors the rate, so 3.7 MB/s moves the gauge to 3
                                    // while the text still shows "3.7 MB/s".
                                    float downloadspeed = getMB(report.getTransferRateOctet());
                                    String downloadspeedstr =  formatSpeed(report.getTransferRateOctet());


                                    // Callbacks arrive on the library's thread, and views may only
                                    // be changed on the main thread, so the update is posted to
                                    // the main looper.
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            psd.speedTo(downloadspeed,100);
                                            dltxt.setText("Download speed: "+downloadspeedstr);
                                            testspeed.setText("Test network speed");

                                        }
                                    });

                                }

                                @Override
                                public void onError(SpeedTestError speedTestError, String errorMessage) {
                                    // errorMessage is effectively final, so the posted Runnable
                                    // can capture it for the toast.
                                    Log.e("SpeedtestERR","Error! "+errorMessage);
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            testspeed.setText("Test network speed");
                                            Toast.makeText(getApplicationContext(), "Error! " + errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });

                                }

                                @Override
                                public void onProgress(float percent, SpeedTestReport report) {
                                    float downloadspeed =  getMB(report.getTransferRateOctet());
                                    String downloadspeedstr =  formatSpeed(report.getTransferRateOctet());

                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Widens the gauge by doubling its maximum at most
                                            // once per progress report; with a maximum of 100 and
                                            // a rate of 250 it becomes 200, and 400 on the next
                                            // report if the rate is still higher.
                                            if(downloadspeed>psd.getMaxSpeed()){psd.setMaxSpeed(psd.getMaxSpeed()*2);}
                                            psd.speedTo(downloadspeed,100);
                                            dltxt.setText("Download speed - "+downloadspeedstr);
                                        }
                                    });

                                }

                            });

                            // Downloads for at most 10000 ms and reports progress every 100 ms;
                            // each report reaches onProgress above, and the end of the run reaches
                            // onCompletion.
                            speedTestSocket.startFixedDownload("http://ipv4.scaleway.testdebit.info/1G.iso", 10000, 100);

                        } catch (Exception e) {
                            // The catch parameter is effectively final, so the posted Runnable can
                            // read its message on the main thread.
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    testspeed.setText("Test network speed");
                                    Toast.makeText(getApplicationContext(), "Error! " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });

                        }


                    }
                };

                downloadThread.start();
            }
        });
    }

    /**
     * Scales bytes per second by 1024 steps: 512 gives "512 B/s", 1536 gives "1.5 KB/s", and
     * 2621440 gives "2.5 MB/s". The KB branch includes its upper bound, so exactly 1048576 reads
     * "1024 KB/s". The "#.##" pattern drops trailing zeros, so 2.50 prints as "2.5".
     */
    private String formatSpeed(final BigDecimal bigDecimal) {
        double val = bigDecimal.doubleValue();
        String textstr = "";
        DecimalFormat df = new DecimalFormat("#.##");


        if(val<1024){
            textstr = Math.round(val)+" B/s";
        }
        else if (val>=1024 && (val<= 1024*1024)){
            val = val/1024;
            textstr = df.format(val)+" KB/s";
        }
        else {
            val = val/(1024*1024);
            textstr = df.format(val)+" MB/s";
        }

        return textstr;
    }

    /**
     * Floors to whole MB/s, so any rate under 1048576 bytes per second puts the gauge at 0.
     */
    private float getMB(final BigDecimal bigDecimal) {
        return (float)Math.floor(bigDecimal.floatValue()/(1024*1024));
    }

    /**
     * Uses a fresh queue on each call; caching is turned off and the cache cleared so the IP is
     * fetched anew, not served from a stored response.
     */
    private void getIpDetails() {
        RequestQueue queue = Volley.newRequestQueue(this);

        String url = "http://ip-api.com/json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // Only stores the body here; parsing waits for the finished listener, which
                    // also runs after errors.
                    ipDetails = response;
                },
                error -> {
                });

        stringRequest.setShouldCache(false);
        queue.getCache().clear();
        queue.add(stringRequest);

        // Registered after add(), yet still in time: Volley delivers completion on the main
        // thread, which is busy in this method until it returns. It fires on error too. In that
        // case ipDetails stays empty and nothing is shown.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                // Its only request is done, so the queue's worker threads are stopped.
                queue.stop();

                // An empty ipDetails means the request failed or returned nothing, so the IP view
                // keeps its previous text.
                if (!ipDetails.equalsIgnoreCase("")) {

                    try {
                        JSONObject obj = new JSONObject(ipDetails);
                        // A bad body or a missing "query" key throws JSONException, which the
                        // empty catch swallows, leaving the view unchanged.
                        String ipstr = obj.getString("query");
                        tv_ip.setText(ipstr);

                    } catch (Exception e) {

                    }
                }

            }
        });

    }


}
