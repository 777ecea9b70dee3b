package unnamed;

import android.os.Looper;

/**
 * Stand-in for ExoPlayer v1's TextTrackRenderer: a plain renderer over the sample source; it
 * decodes no captions, so it hands no cues to its output.
 */
public class TextTrackRenderer extends TrackRenderer {

    /** Receives the renderer's cues (the stand-in has none to give). */
    public interface Output {
    }

    public TextTrackRenderer(ExtractorSampleSource source, Output output, Looper outputLooper) {
        super(source);
    }
}
