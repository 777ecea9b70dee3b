/*
 * Builds the player's renderers for a single media URI that is read through an extractor. One data
 * source and one sample source are created, and the video, audio and text renderers all pull from
 * that shared sample source. The renderers and the bandwidth meter are then handed to the player's
 * onRenderers callback. All work runs synchronously inside buildRenderers, so cancel has nothing
 * pending to stop.
 */
package com.downloader.social.fbbrowser;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;

import unnamed.TextTrackRenderer;
import unnamed.DefaultAllocator;
import unnamed.BandwidthMeter;
import unnamed.UriDataSource;
import unnamed.MediaCodecAudioTrackRenderer;
import unnamed.MediaCodecSelector;
import unnamed.MediaCodecVideoTrackRenderer;
import unnamed.TrackRenderer;
import unnamed.AudioCapabilities;
import unnamed.ExtractorSampleSource;

/**
 * A {@link DemoPlayer.RendererBuilder} for streams that can be read using an extractor.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        DefaultAllocator allocator = new DefaultAllocator(65536);

        // Build the video, audio and text renderers.
        BandwidthMeter bandwidthMeter = new BandwidthMeter(player.getMainHandler(), null);
        UriDataSource dataSource = new UriDataSource(context, bandwidthMeter,
                userAgent);
        // The sample source's limit of 16,777,216 is 256 units of the 65,536 allocator size set
        // above.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
                16777216);
        // Video and audio report through the player's main handler to the player as listener, and
        // the text renderer delivers on that handler's looper.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
                sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000L, player.getMainHandler(), player, 50);
        TrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT,
                null, true, player.getMainHandler(), player,
                AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player,
                player.getMainHandler().getLooper());

        // Invoke the callback.
        TrackRenderer[] renderers = new TrackRenderer[4];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;
        player.onRenderers(renderers, bandwidthMeter);
    }

    @Override
    public void cancel() {
        // Do nothing.
    }

}
