package com.downloader.social.fbbrowser;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.BandwidthMeter;
import unnamed.MediaCodecAudioTrackRenderer;
import unnamed.MediaCodecVideoTrackRenderer;
import unnamed.TextTrackRenderer;
import unnamed.TrackRenderer;
import unnamed.Cue;

/**
 * A player over {@link ExoPlayer}: a {@link RendererBuilder} builds its renderers on prepare, and
 * its listeners get the player's states (the ExoPlayer STATE_ constants) and errors on the main
 * thread.
 */
public class DemoPlayer implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener,
        MediaCodecAudioTrackRenderer.EventListener, TextTrackRenderer.Output {

    /** Builds the renderers for a player and hands them to {@link #onRenderers}. */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);
        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    /** Gets the bitrate estimate each time the stream has been read to its end. */
    public interface InfoListener {
        void onBitrateEstimate(long bitrateEstimate);
    }

    /** Gets the stream's read errors, before the listeners get them as player errors. */
    public interface InternalErrorListener {
        void onLoadError(IOException e);
    }

    private final RendererBuilder rendererBuilder;
    private final Handler mainHandler;
    private final ExoPlayer player;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private BandwidthMeter bandwidthMeter;
    private Surface surface;
    private boolean backgrounded;
    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mainHandler = new Handler(Looper.getMainLooper());
        player = new ExoPlayer(this);
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    // The stand-in renderers decode no captions or ID3 data and draw nothing, so the caption and
    // metadata listeners, the surface and the backgrounded flag are only kept.
    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void prepare() {
        rendererBuilder.buildRenderers(this);
    }

    /** Called by the renderer builder; renderers may hold empty slots. */
    public void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
        player.prepare(renderers);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void blockingClearSurface() {
        surface = null;
    }

    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long position) {
        player.seekTo(position);
    }

    public void release() {
        rendererBuilder.cancel();
        surface = null;
        player.release();
    }

    /** Controls for a MediaController; positions and the duration count the stream's bytes. */
    public MediaController.MediaPlayerControl getPlayerControl() {
        return new MediaController.MediaPlayerControl() {
            @Override
            public void start() {
                player.setPlayWhenReady(true);
            }

            @Override
            public void pause() {
                player.setPlayWhenReady(false);
            }

            @Override
            public int getDuration() {
                long duration = player.getDuration();
                return duration == ExoPlayer.UNKNOWN_TIME ? 0 : (int) duration;
            }

            @Override
            public int getCurrentPosition() {
                return (int) player.getCurrentPosition();
            }

            @Override
            public void seekTo(int position) {
                player.seekTo(position);
            }

            @Override
            public boolean isPlaying() {
                return player.getPlayWhenReady();
            }

            @Override
            public int getBufferPercentage() {
                long duration = player.getDuration();
                return duration > 0 ? (int) (player.getCurrentPosition() * 100 / duration) : 0;
            }

            @Override
            public boolean canPause() {
                return true;
            }

            @Override
            public boolean canSeekBackward() {
                return true;
            }

            @Override
            public boolean canSeekForward() {
                return true;
            }

            @Override
            public int getAudioSessionId() {
                return 0;
            }
        };
    }

    // ExoPlayer.Listener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_ENDED && infoListener != null && bandwidthMeter != null) {
            infoListener.onBitrateEstimate(bandwidthMeter.getBitrateEstimate());
        }
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(Exception e) {
        if (internalErrorListener != null && e instanceof IOException) {
            internalErrorListener.onLoadError((IOException) e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }
}
