package ru.alrelia.player;

import android.widget.ImageView;

import org.junit.Test;

import ru.alrelia.R;
import ru.alrelia.service.MusicService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 11: a tapped station plays; the players show it; start and heard reach the server. */
public class PlayStreamTest extends PlayerTestBase {

    @Test
    public void tappedStationPlaysAndItsListeningReachesTheServer() {
        enterAsGuest();
        play("My Wave");
        assertEquals("Slow Fire", text(R.id.track_name));
        assertEquals("Granite Echo", text(R.id.author_name));
        assertEquals("Slow Fire", text(R.id.track_name_text));
        assertEquals("Granite Echo", text(R.id.group_text));
        assertEquals("My Wave", text(R.id.stream_title));
        // The station dialog and the mini player show the server's posters (64 px), not the 256 px placeholder.
        assertEquals("My Wave", text(dialogView(R.id.station_name)));
        assertEquals(64, ((ImageView) dialogView(R.id.station_image)).getDrawable().getIntrinsicWidth());
        assertEquals(64, ((ImageView) host.top().findViewById(R.id.panel_image)).getDrawable().getIntrinsicWidth());
        // The time runs with the clock; 2:49 is the length of the song's HLS playlist.
        host.advance(5000);
        host.until(() -> text(R.id.panel_time).matches("0:(0[5-9]|1\\d)/2:49"));
        assertEquals(text(R.id.panel_time), text(R.id.timer_text));
        assertEvent("start", 101, 0, 1);

        // Heard at two thirds of the song: second 112 of 169.
        host.advance(111900 - MusicService.getCurrentPosition());
        host.until(() -> !host.backend.getEvents("heard").isEmpty());
        assertEvent("heard", 101, 0, 1);

        // At its end the next song plays, and no skip is reported.
        host.advance(169000 - MusicService.getCurrentPosition());
        host.until(() -> MusicService.isPlaying() && text(R.id.author_name).equals("The Low Tides"));
        assertEquals("Quiet Storm", text(R.id.track_name));
        assertTrue(host.backend.getEvents("skip").isEmpty());
    }

    @Test
    public void aSongPausedInItsFirstSecondIsReportedStartedOnce() {
        enterAsGuest();
        host.until(() -> row("My Wave") != null);
        row("My Wave").performClick();
        host.until(MusicService::isPlaying);
        click(R.id.btnPlay);
        assertFalse(MusicService.isPlaying());
        assertTrue(MusicService.getCurrentPosition() < 1000);
        // The progress ticks go on while paused, a few in two seconds.
        long paused = System.currentTimeMillis();
        host.until(() -> System.currentTimeMillis() - paused > 2000 || host.backend.getEvents("start").size() > 1);
        assertEquals(1, host.backend.getEvents("start").size());
    }

    @Test
    public void withoutConnectionATapOnlyAsksToCheckIt() {
        enterAsGuest();
        host.until(() -> row("My Wave") != null);
        offline();
        row("My Wave").performClick();
        host.idle();
        assertEquals(string(R.string.check_internet), text(dialogView(R.id.message)));
        assertFalse(MusicService.isServiceInUse());
    }
}
