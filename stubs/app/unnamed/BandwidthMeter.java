package unnamed;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Stand-in for ExoPlayer v1's DefaultBandwidthMeter: a data source tells it when a transfer starts,
 * the bytes it reads and when it ends; at each end it updates its bitrate estimate and, when it
 * has a listener, posts the sample to it on the given handler.
 */
public class BandwidthMeter {

    public static final long NO_ESTIMATE = -1;

    public interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;
    private long transferStartMs;
    private long transferBytes;
    private long bitrateEstimate = NO_ESTIMATE;

    public BandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    public synchronized void onTransferStart() {
        transferStartMs = SystemClock.elapsedRealtime();
        transferBytes = 0;
    }

    public synchronized void onBytesTransferred(int bytes) {
        transferBytes += bytes;
    }

    public synchronized void onTransferEnd() {
        final int elapsedMs = (int) (SystemClock.elapsedRealtime() - transferStartMs);
        final long bytes = transferBytes;
        if (elapsedMs > 0) {
            bitrateEstimate = bytes * 8000 / elapsedMs;
        }
        final long estimate = bitrateEstimate;
        if (eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, estimate);
                }
            });
        }
    }

    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }
}
