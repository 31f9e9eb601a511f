package ru.alrelia.service.player;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;

/**
 * Builds the audio renderer for an HLS playlist URL. The playlist is requested with the given
 * user agent.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private final String userAgent;
    private final String url;

    /**
     * The context is not kept: the playlist is only ever fetched over HTTP.
     */
    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        HlsSampleSource sampleSource = new HlsSampleSource(url, userAgent);
        player.onRenderers(new MediaCodecAudioTrackRenderer(sampleSource));
    }
}
