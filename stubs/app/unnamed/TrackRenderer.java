package unnamed;

/**
 * Stand-in for ExoPlayer v1's TrackRenderer: a renderer that renders nothing here. It holds the
 * sample source it would render from, and the player reads that source.
 */
public abstract class TrackRenderer {

    private final ExtractorSampleSource source;

    protected TrackRenderer(ExtractorSampleSource source) {
        this.source = source;
    }

    public ExtractorSampleSource getSource() {
        return source;
    }
}
