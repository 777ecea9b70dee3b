/*
 * Plays the video whose address arrives in the launching intent's "url" extra, drawing it on a
 * SurfaceView inside an aspect-ratio frame. onResume builds a DemoPlayer through initPlayer when
 * none is held, and onPause and onDestroy release it through releasePlayer, which sets the field
 * back to null. The surface callbacks give the player the surface as it appears and clear it as it
 * goes. Player callbacks resize the frame and offer a replay when playback ends, and touches on
 * the root view show or hide a MediaController bound to the player's control.
 */
package com.downloader.social.fbbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;

import java.util.List;
import java.util.Map;

import unnamed.AnalyticsEventBuilder;
import unnamed.Cue;

public class VideoViewActivity extends Activity implements SurfaceHolder.Callback, DemoPlayer.CaptionListener,
        DemoPlayer.Id3MetadataListener, DemoPlayer.Listener {

    private AspectRatioFrameLayout aspectRatioFrame;
    private SurfaceView surfaceView;

    private Uri videoUri;
    private DemoPlayer player;
    private MediaController mediaController;
    /**
     * True from the moment a player is built until prepare is called on it, so each player is
     * prepared once.
     */
    private boolean playerNeedsPrepare;
    private EventLogger eventLogger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_player);

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Without a gyroscope the screen is locked to landscape; with one, the requested
        // orientation is left as it is.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        aspectRatioFrame = (AspectRatioFrameLayout)findViewById(R.id.video_frame);
        surfaceView = (SurfaceView)findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);

        mediaController = new MediaController(this);
        View root = findViewById(R.id.root);
        // A press toggles the controller and a release reports a click; returning true claims the
        // gesture, so the release is also delivered here.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControls();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        mediaController.setAnchorView(root);

        Intent intent = getIntent();
        if (intent != null) {

            // Parsed once here; each player built later in initPlayer plays this same Uri.
            String url = intent.getStringExtra("url");
            Application.get().trackScreen(new AnalyticsEventBuilder().addParam(1, "VideoView", url), "/videoplayer", "Video Player");

            videoUri = Uri.parse(url);
        }
        else
            finish();
    }

    private void toggleControls() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            // A timeout of 0 keeps the controls up until the next press hides them.
            mediaController.show(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player is built on the first resume and after a release (onPause releases it); a
        // player still held is only brought back to the foreground.
        if (player == null) {
            initPlayer(true, videoUri);
        } else {
            player.setBackgrounded(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
    }

    /**
     * Called only from onResume and only while player is null, so the building branch runs on
     * every call. Prepare follows once, then the holder's current surface is attached, which may
     * not exist yet on the first resume; surfaceCreated attaches it again when it does.
     */
    private void initPlayer(boolean autoPlay, Uri uri) {
        if (player == null) {

            player = new DemoPlayer(new ExtractorRendererBuilder(this, "Exoplayer", uri));
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            // Each new player starts at 0, and since onPause discards the player, coming back to
            // the activity restarts the video from the beginning.
            player.seekTo(0L);
            // Every player gets a fresh logger with its own session, fed state, info and internal
            // error events alongside this activity.
            eventLogger = new EventLogger();
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);

            // Rebound each time because the controller would otherwise still point at the control
            // of a released player.
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
            playerNeedsPrepare = true;
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(autoPlay);
    }


    // SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // The surface may not be used after this callback returns, so the player is made to
            // drop it here before returning.
            player.blockingClearSurface();
        }
    }

    // DemoPlayer.Listener implementation
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Each report of the ended state opens a dialog: yes seeks the same player back to 0, no
        // closes the activity.
        if(ExoPlayer.STATE_ENDED == playbackState){
            new AlertDialog.Builder(VideoViewActivity.this).setMessage(R.string.replay)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            player.seekTo(0L);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).create().show();
        }
    }

    @Override
    public void onError(Exception e) {

    }

    // DemoPlayer.CaptionListener implementation

    @Override
    public void onCues(List<Cue> cues) {

    }

    // DemoPlayer.Id3MetadataListener implementation

    @Override
    public void onId3Metadata(Map<String, Object> metadata) {

    }


    // DemoPlayer.Listener implementation
    @Override
    public void onVideoSizeChanged(int width, int height,
                                   int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Width is scaled by the pixel ratio before dividing: 720x480 with ratio 1.185 gives
        // 853.2/480 = 1.7775. A height of 0 falls back to a square frame instead of dividing by
        // zero.
        aspectRatioFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    @Override
    public void onDestroy() {
        // After onPause has run, player is already null and this call does nothing.
        releasePlayer();
        super.onDestroy();
    }

    // Internal methods
    private void releasePlayer() {
        if (player != null) {
            player.release();
            // The null is what makes the next onResume build a new player.
            player = null;
        }
    }
}
