package com.downloader.social.fbbrowser;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;

import java.io.IOException;

/**
 * Logs a player's states, errors and info, with the time since the session started.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    // DemoPlayer.Listener

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        Log.d(TAG, "state [" + getSessionTime() + ", " + playWhenReady + ", " + getStateString(state) + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTime() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees
                + ", " + pixelWidthHeightRatio + "]");
    }

    // DemoPlayer.InfoListener

    @Override
    public void onBitrateEstimate(long bitrateEstimate) {
        Log.d(TAG, "bandwidth [" + getSessionTime() + ", " + bitrateEstimate + "]");
    }

    // DemoPlayer.InternalErrorListener

    @Override
    public void onLoadError(IOException e) {
        Log.e(TAG, "internalError [" + getSessionTime() + ", loadError]", e);
    }

    private String getSessionTime() {
        return (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f + "s";
    }

    private static String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                return "idle";
            case ExoPlayer.STATE_PREPARING:
                return "preparing";
            case ExoPlayer.STATE_BUFFERING:
                return "buffering";
            case ExoPlayer.STATE_READY:
                return "ready";
            case ExoPlayer.STATE_ENDED:
                return "ended";
            default:
                return "?";
        }
    }
}
