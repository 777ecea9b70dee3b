package unnamed;

import android.content.Context;

/**
 * Stand-in for ExoPlayer v1's AudioCapabilities: the device's audio output capabilities, which
 * the stand-in audio renderer does not use.
 */
public final class AudioCapabilities {

    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
