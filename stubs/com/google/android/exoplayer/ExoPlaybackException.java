// Stand-in for ExoPlayer r1.5's com.google.android.exoplayer.ExoPlaybackException: the error passed
// to ExoPlayer.Listener.onPlayerError.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
