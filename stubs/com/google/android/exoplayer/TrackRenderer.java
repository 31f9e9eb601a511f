// Stand-in for ExoPlayer r1.5's com.google.android.exoplayer.TrackRenderer: what the player is
// prepared with. Here a renderer only loads its media's description and reports its duration.
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /**
     * Called on the player's loading thread. Returns the duration of the media in ms.
     */
    abstract long prepare() throws IOException;
}
