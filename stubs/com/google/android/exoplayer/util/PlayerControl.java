// Stand-in for ExoPlayer r1.5's com.google.android.exoplayer.util.PlayerControl, with only start,
// pause and isPlaying.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {

    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    /**
     * True while playback is wanted, also while it is still preparing.
     */
    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady();
    }
}
