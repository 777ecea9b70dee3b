/*
 * Shows the splash layout and asks a switch address for a JSON object, setting the static
 * adEnabled to 1 when its value field is 1. MainActivity starts two seconds after the answer or
 * the failure. Leaving the splash finishes it, and the delayed start then does nothing.
 */
package com.downloader.social.fbbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Splash extends BaseActivity {
    /**
     * 0 by default. Set to 1 only by a switch answer whose value is 1, and never set back to 0 in
     * this class.
     */
    public static int adEnabled = 0;

    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Bound to the thread that creates the activity, so the delayed start runs there and not on
     * the HTTP callback thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // The address can be overridden by the adswitch.url system property.
        final String url = System.getProperty("adswitch.url", "http://203.0.113.21/on.php");
        final Request request = new Request.Builder().url(url).build();

        httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                handler.postDelayed(launchMainTask, 2000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseString = response.body().string();
                try {
                    final JSONObject object = new JSONObject(responseString);
                    // getInt throws JSONException when value is missing or is not a number. The
                    // exception is caught, so the launch below still happens.
                    final int isOn = object.getInt("value");
                    if (1 == isOn) {
                        adEnabled = 1;
                    }
            } catch (JSONException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(launchMainTask, 2000);
            }
        });
    }

    private Runnable launchMainTask = new Runnable() {
        @Override
        public void run() {
            // A splash the user has left opens nothing.
            if (isFinishing()) return;
            final Intent mainActivity = new Intent(Splash.this, MainActivity.class);
            Splash.this.startActivity(mainActivity);
        }
    };

    @Override
    public void onPause() {
        // Any pause finishes the splash, e.g. when the started MainActivity covers it, so it does
        // not stay behind MainActivity.
        super.onPause();
        finish();
    }
}
