package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import unnamed.ExtractorSampleSource;
import unnamed.TrackRenderer;

/**
 * Stand-in for ExoPlayer v1's ExoPlayer (the instance its Factory makes), with what DemoPlayer
 * uses. It decodes nothing: prepare opens the renderers' sample source on a background thread
 * (PREPARING, then READY, or an error for a missing or unreadable stream); while playWhenReady is
 * set it reads the stream to its end (ENDED); a seek reopens the stream there (BUFFERING, then
 * READY), so a seek after the end plays it again. Positions and the duration count bytes. The
 * listener is called on the main looper.
 */
public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayerError(Exception e);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private ExtractorSampleSource source;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long pendingSeek = -1;
    private boolean released;

    /**
     * There is one listener, fixed at construction, while ExoPlayer adds any number through
     * addListener.
     */
    public ExoPlayer(Listener listener) {
        this.listener = listener;
    }

    public synchronized void prepare(TrackRenderer... renderers) {
        for (TrackRenderer renderer : renderers) {
            if (renderer != null) {
                source = renderer.getSource();
                break;
            }
        }
        setState(STATE_PREPARING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "ExoPlayer").start();
    }

    private void play() {
        try {
            long start;
            synchronized (this) {
                start = Math.max(pendingSeek, 0);
                pendingSeek = -1;
            }
            source.seekTo(start);
            synchronized (this) {
                setState(STATE_READY);
            }
            while (true) {
                long seek;
                synchronized (this) {
                    while (!released && pendingSeek < 0 && (!playWhenReady || state == STATE_ENDED)) {
                        wait();
                    }
                    if (released) {
                        return;
                    }
                    seek = pendingSeek;
                    pendingSeek = -1;
                }
                if (seek >= 0) {
                    source.seekTo(seek);
                    synchronized (this) {
                        setState(STATE_READY);
                    }
                } else if (!source.continueBuffering()) {
                    synchronized (this) {
                        if (pendingSeek < 0) {
                            setState(STATE_ENDED);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            synchronized (this) {
                if (!released) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPlayerError(e);
                        }
                    });
                    setState(STATE_IDLE);
                }
            }
        } finally {
            source.release();
        }
    }

    /** Called with the lock held: tells the listener about a new state. */
    private void setState(final int newState) {
        if (released || state == newState) {
            return;
        }
        state = newState;
        final boolean ready = playWhenReady;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayerStateChanged(ready, newState);
            }
        });
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        // The listener is not told here, unlike ExoPlayer, which reports the new playWhenReady at
        // once.
        this.playWhenReady = playWhenReady;
        notifyAll();
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized void seekTo(long position) {
        pendingSeek = position;
        if (state == STATE_READY || state == STATE_ENDED) {
            setState(STATE_BUFFERING);
        }
        notifyAll();
    }

    public synchronized long getDuration() {
        return source == null ? UNKNOWN_TIME : source.getLength();
    }

    public synchronized long getCurrentPosition() {
        return source == null ? 0 : source.getPosition();
    }

    public synchronized void release() {
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
        notifyAll();
    }
}
