package unnamed;

import android.os.Handler;

/**
 * Stand-in for ExoPlayer v1's MediaCodecAudioTrackRenderer: a plain renderer over the sample
 * source; it decodes and plays nothing, so it reports no events to its listener.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    /** Receives the audio renderer's events (the stand-in has none to report). */
    public interface EventListener {
    }

    /** drmSessionManager: no protected content here; the builder passes null. */
    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
        super(source);
    }
}
