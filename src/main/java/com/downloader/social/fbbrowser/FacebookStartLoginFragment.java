/*
 * Shows a Facebook login button and, once a usable access token exists, loads the user's id and
 * profile picture and then moves to the menu screen. A token arrives either from a fresh login
 * through the registered callback, or from a cached unexpired token checked one second after each
 * resume. Both paths call loadUserProfile, which chains two asynchronous Graph requests: first
 * "me", then the picture. After a 300 ms delay it navigates, with the shared navigated flag
 * allowing that only once. Login success, cancel and error are reported to analytics, and errors
 * also reach the user as a dialog or toast.
 */
package com.downloader.social.fbbrowser;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

import unnamed.AnalyticsEventBuilder;
import com.bumptech.glide.Glide;

public class FacebookStartLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Runs both delayed tasks on the thread that created the fragment: the one-second token check
     * in onResume and the 300 ms navigation delay.
     */
    private Handler uiHandler = new Handler();
    // Guards against navigating to the menu more than once.
    private boolean navigated = false;

    /**
     * Static factory with no arguments; the fragment keeps no constructor state.
     */
    public static FacebookStartLoginFragment create() {
        return new FacebookStartLoginFragment();
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_main, null, false);
        LoginButton button = (LoginButton) v.findViewById(R.id.login_button);
        button.setReadPermissions("public_profile,user_posts," +
                "user_videos,user_likes");
        Log.e("E", "CreateView");
        // This callback is registered on the shared callback manager, so it only fires because
        // onActivityResult forwards login results to that same manager.
        button.registerCallback(MainActivity.getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("E", "Success Login");
                Application.get().trackEvent(new
                        AnalyticsEventBuilder().addParam(1, "Login", "Success"));
                // A fresh login joins the same profile-loading path that onResume uses for a
                // cached token.
                loadUserProfile(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.e("E", "Cancel");
                // A cancel is counted only while no user id has been stored yet, so cancelling
                // after a user id is already stored is not tracked.
                if (MainActivity.getSignedInUserId() == null) {
                    Application.get().trackEvent(new
                            AnalyticsEventBuilder().addParam(1, "Login", "Cancel"));
                }
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("E", "Error");
                // A DNS failure, matched by the exact message text, gets a connection dialog and
                // any other message gets a toast; a null exception or message shows nothing, but
                // the analytics and exception reports below still run.
                if (exception != null && exception.getMessage() != null) {
                    if ("net::ERR_NAME_NOT_RESOLVED".equals(exception.getMessage())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getActivity());
                        builder.setTitle(R.string.connection);
                        builder.setMessage(R.string.cantconnection);
                        builder.setNeutralButton(android.R.string.ok, null);
                        builder.create().show();
                    } else {
                        Toast.makeText(MainActivity.getContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                Application.get().trackEvent(new
                        AnalyticsEventBuilder().addParam(1, "Login", "Error"));
                Application.get().reportException(exception, "LoginError", false);

                // The full stack trace text is sent as the value of a second analytics event.
                String str = android.util.Log.getStackTraceString(exception);
                Application.get().trackEvent(new
                        AnalyticsEventBuilder().addParam(1, "Error", str));
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.get().trackScreen("/facebooklogin", "Facebook Login");
        // After one second, an unexpired cached token with an active connection loads the profile;
        // with no connection the user is logged out instead. No token or an expired one leaves the
        // login button on screen.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
                    ConnectivityManager conn =
                            (ConnectivityManager) MainActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isConnected()) {
                        loadUserProfile(AccessToken.getCurrentAccessToken());
                    } else {
                        LoginManager.getInstance().logOut();
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the FacebookCallback registered in onCreateView would never
        // receive the login outcome.
        MainActivity.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when the fragment has no view; otherwise shows progress and starts the "me"
     * request, whose callback starts the picture request.
     */
    private void loadUserProfile(final AccessToken currentAccessToken) {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
            GraphRequest request = GraphRequest.newMeRequest(currentAccessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse response) {
                            // A null user ends the chain here, so no id is stored and no
                            // navigation happens.
                            if (user == null) {
                                return;
                            }
                            // The id must be stored first because the picture path below is built
                            // from MainActivity.getSignedInUserId(); for example, id "123" gives
                            // "/123/picture".
                            MainActivity.setUserId(user.optString("id"));
                            Bundle bundle = new Bundle();
                            // With redirect set to false, the picture endpoint returns JSON
                            // holding data.url instead of redirecting to the image itself.
                            bundle.putString("type", "normal");
                            bundle.putBoolean("redirect", false);
                            new GraphRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    String.format(
                                            "/%s/picture",
                                            MainActivity.getSignedInUserId()),
                                    bundle,
                                    HttpMethod.GET,
                                    new GraphRequest.Callback() {
                                        public void onCompleted(GraphResponse response) {
                                            if (response != null) {
                                                if (response.getError() != null) {
                                                    Application.get().reportException(response.getError().getException(), "LoginError", true);
                                                } else {
                                                    JSONObject result = response.getJSONObject();
                                                    Log.e("E", "DATA");
                                                    if (result != null) {
                                                        Log.e("E", "DATA not null");
                                                        // Expects a body shaped like {"data":{"url":...}}; a
                                                        // missing data or url stops without navigating.
                                                        if (!result.isNull("data")) {
                                                            JSONObject data = result.optJSONObject("data");
                                                            if (!data.isNull("url")) {
                                                                Log.e("E", "DATA url not null");
                                                                // The URL is stored before the view check, so it is
                                                                // kept even if the fragment has lost its view by the
                                                                // time the response arrives.
                                                                MainActivity.setProfileImageUrl(data.optString("url"));
                                                                // The view is fetched again because the response is
                                                                // asynchronous; when it is null, neither the image
                                                                // nor the navigation happens.
                                                                View view = getView();
                                                                if (view != null) {
                                                                    ImageView imageView = (ImageView) view.findViewById(R.id.profile_id);
                                                                    Glide.with(MainActivity.getContext())
                                                                            .load(data.optString("url"))
                                                                            .into(imageView);
                                                                    uiHandler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Both token paths can reach this point, and the
                                                                            // flag limits goMenuSelecton to one call per
                                                                            // fragment instance.
                                                                            if (!navigated) {
                                                                                navigated = true;
                                                                                MainActivity.goMenuSelecton();
                                                                            }
                                                                        }
                                                                    }, 300);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                            ).executeAsync();
                        }
                    }
            );
            // Only the "me" request is started here; the picture request is started from its
            // callback, so they always run in that order.
            request.executeAsync();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}
