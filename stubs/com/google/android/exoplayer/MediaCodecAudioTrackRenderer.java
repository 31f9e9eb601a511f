// Stand-in for ExoPlayer r1.5's com.google.android.exoplayer.MediaCodecAudioTrackRenderer: the audio
// renderer over a SampleSource. It decodes and plays no audio.
package com.google.android.exoplayer;

import java.io.IOException;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    /**
     * The message to set the volume; its object is a Float from 0 to 1.
     */
    public static final int MSG_SET_VOLUME = 1;

    private final SampleSource source;

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        this.source = source;
    }

    @Override
    long prepare() throws IOException {
        return source.prepare();
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        // No audio is played, so MSG_SET_VOLUME has nothing to act on.
    }
}
