/*
 * Checks that the player's popup, opened on the playing song, starts a stream of its performer and
 * then a stream seeded by that song. Each stream fills the songs ahead with one performer, and the
 * swipe after it is reported as a skip.
 */
package ru.alrelia.player;

import android.view.View;

import org.junit.Test;

import ru.alrelia.R;

import static org.junit.Assert.assertEquals;

/** Job 16: the player's popup starts a stream by the performer or by the song playing. */
public class StreamFromPopupTest extends PlayerTestBase {

    @Test
    public void popupStartsAStreamByPerformerOrBySong() {
        register("Ann", "", EMAIL);
        play("My Wave");
        View popup = popup();
        assertEquals("Granite Echo", text(popup.findViewById(R.id.stream_name)));
        assertEquals("Slow Fire", text(popup.findViewById(R.id.stream_description)));
        popup.findViewById(R.id.create_stream_by_performer_container).performClick();
        // Polls on the fourth song ahead, the last one the loop checks, so the queue has been
        // refilled from the new stream before anything is asserted.
        host.until(() -> ahead().get(3).getPerformer().equals("Granite Echo"));
        assertEquals("Granite Echo", text(R.id.stream_title));
        for (int i = 0; i < 4; i++) {
            assertEquals("Granite Echo", ahead().get(i).getPerformer());
        }
        swipe();
        assertEvent("skip", 101, 3, 1);

        popup().findViewById(R.id.create_stream_by_track_container).performClick();
        host.until(() -> ahead().get(3).getPerformer().equals("The Low Tides"));
        // Backend.streamJson titles a song stream "performer - track", and songSongs puts the seed
        // song first, then the rest of its performer's songs.
        assertEquals("The Low Tides - Quiet Storm", text(R.id.stream_title));
        for (int i = 0; i < 4; i++) {
            assertEquals("The Low Tides", ahead().get(i).getPerformer());
        }
        swipe();
        assertEvent("skip", 110, 2, 110);
    }
}
