package unnamed;

/**
 * Stand-in for ExoPlayer v1's text Cue: a caption cue. The stand-in text renderer decodes no
 * captions, so none is made.
 */
public class Cue {
}
