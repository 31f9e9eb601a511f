// Stand-in for ExoPlayer r1.5's com.google.android.exoplayer.SampleSource: the media a renderer
// reads. Here it only loads the media's description.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    /**
     * Loads the media's description (blocking). Returns the duration of the media in ms.
     */
    long prepare() throws IOException;
}
