package unnamed;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for ExoPlayer v1's MediaCodecVideoTrackRenderer: a plain renderer over the sample
 * source; it decodes nothing, so it reports no events to its listener.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    /** Receives the video renderer's events (the stand-in has none to report). */
    public interface EventListener {
    }

    public MediaCodecVideoTrackRenderer(Context context, ExtractorSampleSource source,
            MediaCodecSelector mediaCodecSelector, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source);
    }
}
