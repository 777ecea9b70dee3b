package unnamed;

/**
 * Stand-in for ExoPlayer v1's MediaCodecSelector: the default codec choice the renderers are
 * given (they decode nothing here).
 */
public final class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
