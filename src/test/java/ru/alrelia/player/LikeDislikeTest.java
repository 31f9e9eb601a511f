/*
 * Tests like and dislike through PlayerTestBase's swipes and button reads against the test
 * backend's recorded events and bans. A registered user's like is held until the next song and
 * then sent once, and a like toggled off is never sent. A dislike bans the song and skips to the
 * next one, and the ban affects another stream too. A guest gets a dialog instead, and the song
 * and events stay unchanged.
 */
package ru.alrelia.player;

import org.junit.Test;

import java.util.Collections;

import ru.alrelia.R;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.service.MusicService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: like and dislike. */
public class LikeDislikeTest extends PlayerTestBase {

    @Test
    public void likeIsSentAtTheNextSongAndPutsThePerformersSongsInTheQueue() {
        register("Ann", "", EMAIL);
        play("My Wave");
        click(R.id.like);
        assertEquals(R.mipmap.like_2, icon(R.id.like));
        // Clicking only marks the like; nothing reaches the server yet.
        assertTrue(host.backend.getEvents("like").isEmpty());
        swipe();
        host.until(() -> !host.backend.getEvents("like").isEmpty());
        assertEvent("like", 101, 0, 1);
        // The new song starts without a like, so the icon resets.
        assertEquals(R.mipmap.like_1, icon(R.id.like));
        // A like taken back is not sent.
        click(R.id.like);
        click(R.id.like);
        assertEquals(R.mipmap.like_1, icon(R.id.like));
        swipe();
        swipe();
        // Without the like the fourth song would be Lumen Avenue's.
        assertEquals("Granite Echo", text(R.id.author_name));
        // Still one like: the cleared one was never sent.
        assertEquals(1, host.backend.getEvents("like").size());
    }

    @Test
    public void dislikeBansTheSongAndSkipsIt() {
        register("Ann", "", EMAIL);
        play("My Wave");
        click(R.id.dislike);
        // A dislike moves play to the second song without any swipe.
        host.until(() -> MusicService.getCurrentSongIndex() == 1 && MusicService.isPlaying());
        host.advance(1000);
        assertEquals("The Low Tides", text(R.id.author_name));
        assertEquals(Collections.singletonList(101), host.backend.getBans(EMAIL));
        // Evening Mix starts with Slow Fire for others; the banned song does not come back.
        play("Evening Mix");
        assertEquals("Midnight Train", text(R.id.track_name));
    }

    @Test
    public void guestIsAskedToRegisterToLikeOrDislike() {
        enterAsGuest();
        play("My Wave");
        click(R.id.like);
        dialogView(R.id.dialog_cancel).performClick();
        click(R.id.dislike);
        dialogView(R.id.dialog_enter).performClick();
        until(EnterActivity.class);
        // Neither dialog choice changes the song.
        assertEquals(0, MusicService.getCurrentSongIndex());
        assertTrue(host.backend.getEvents("like").isEmpty());
    }
}
