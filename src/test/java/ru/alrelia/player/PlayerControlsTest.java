/*
 * Tests the player's controls against MusicService's state, the views' icons and text, and the
 * test backend's events. Play and pause keep the position, and the swipe and the notification's
 * Next both move on and report a skip. A guest's skip counter counts down, and at zero Next no
 * longer changes the song. An audio-becoming-noisy broadcast pauses playback. In a downloaded
 * stream the like and dislike buttons step forward and back with no skip reported, and a song
 * whose file is gone is passed over. PlayerTestBase's helpers wait for each song change to settle
 * before asserting.
 */
package ru.alrelia.player;

import android.content.Intent;
import android.media.AudioManager;
import android.support.design.widget.NavigationView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

import ru.alrelia.R;
import ru.alrelia.service.DownloadTrackService;
import ru.alrelia.service.MusicService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: play and pause, next by swipe and from the notification, the skip limit, unplugged
 * headphones, and next and previous in a downloaded stream (previous is offered only there).
 */
public class PlayerControlsTest extends PlayerTestBase {

    @Test
    public void pauseKeepsThePlaceAndSwipeSkipsToTheNextSong() {
        enterAsGuest();
        play("My Wave");
        // The first click pauses the song that play started.
        click(R.id.btnPlay);
        assertFalse(MusicService.isPlaying());
        assertEquals(R.mipmap.play, icon(R.id.btnPlay));
        assertEquals(R.mipmap.play, icon(R.id.control_button));
        String paused = text(R.id.panel_time);
        // Twenty seconds pass on the clock while paused.
        host.advance(20000);
        click(R.id.btnPlay);
        assertTrue(MusicService.isPlaying());
        assertEquals(R.mipmap.pause, icon(R.id.btnPlay));
        // Play goes on from where it stopped, not twenty seconds later.
        host.until(() -> !text(R.id.panel_time).equals(paused));
        // A time under ten seconds shows play resumed at the paused place, not twenty seconds on.
        assertTrue(text(R.id.panel_time), text(R.id.panel_time).matches("0:0\\d/2:49"));

        swipe();
        assertEvent("skip", 101, 0, 1);
        assertEquals("Quiet Storm", text(R.id.track_name));
        assertEquals("The Low Tides", text(R.id.group_text));
        // One swipe of the guest's ten leaves nine.
        assertEquals(string(R.string.left) + " 9 " + string(R.string.skip_3), text(R.id.skips_left_text));
    }

    @Test
    public void notificationButtonsAndUnpluggedHeadphonesActOnTheService() {
        enterAsGuest();
        play("My Wave");
        assertEquals("Slow Fire", text(notificationView().findViewById(R.id.textSongName)));
        notificationClick(R.id.btnPausePlay);
        assertFalse(MusicService.isPlaying());
        assertEquals(R.mipmap.play, icon(R.id.btnPlay));
        // The notification's pause icon follows the state too, read from its rebuilt expanded
        // view.
        assertEquals(R.mipmap.play, icon(notificationView().findViewById(R.id.btnPausePlay)));
        notificationClick(R.id.btnPausePlay);
        assertTrue(MusicService.isPlaying());

        notificationNext();
        assertEvent("skip", 101, 0, 1);
        assertEquals("The Low Tides", text(R.id.author_name));
        assertEquals("Quiet Storm", text(notificationView().findViewById(R.id.textSongName)));

        // The system broadcast for unplugged headphones must pause playback.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.idle();
        assertFalse(MusicService.isPlaying());
        assertEquals(R.mipmap.play, icon(R.id.btnPlay));
    }

    @Test
    public void guestIsStoppedAfterTenSkips() {
        enterAsGuest();
        play("My Wave");
        // Ten swipes use up all of the guest's skips.
        for (int i = 0; i < 10; i++) {
            swipe();
        }
        assertEquals(string(R.string.pay_subscription), text(dialogView(R.id.message)));
        assertEquals(string(R.string.left) + " 0 " + string(R.string.skip_3), text(R.id.skips_left_text));
        String track = text(R.id.track_name);
        int index = MusicService.getCurrentSongIndex();
        // Neither a further swipe nor the notification's Next may move on once skips are used up.
        drag();
        notificationClick(R.id.btn_next);
        host.advance(1000);
        assertEquals(index, MusicService.getCurrentSongIndex());
        assertEquals(track, text(R.id.track_name));
        // Playback itself is not stopped by the limit.
        assertTrue(MusicService.isPlaying());
    }

    @Test
    public void downloadedStreamStepsToTheNextAndThePreviousSong() {
        register("Ann", "", EMAIL);
        play("My Wave");
        click(R.id.download);
        ((SeekBar) dialogView(R.id.seekbar)).setProgress(3);
        dialogView(R.id.download_button).performClick();
        // Waiting for the service to appear first keeps the next wait from passing before the
        // download has even started.
        host.until(() -> host.service(DownloadTrackService.class) != null);
        host.until(() -> host.service(DownloadTrackService.class) == null);
        ((NavigationView) host.top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.downloaded_item, 0);
        host.until(() -> row("My Wave") != null);
        row("My Wave").performClick();
        host.idle();
        // The popup's play entry starts the downloaded copy, which sets the service offline.
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.play_container).performClick();
        host.until(() -> MusicService.isOffline() && MusicService.isPlaying() && text(R.id.track_name).equals("Slow Fire"));
        // Offline the like and dislike buttons are next and previous.
        click(R.id.like);
        host.until(() -> MusicService.isPlaying() && text(R.id.author_name).equals("The Low Tides"));
        // Dislike goes back from the second song to the first.
        click(R.id.dislike);
        host.until(() -> MusicService.isPlaying() && text(R.id.author_name).equals("Granite Echo"));
        assertEquals("Slow Fire", text(R.id.track_name));
        // Offline stepping reports no skip events.
        assertTrue(host.backend.getEvents("skip").isEmpty());

        // The second song's file is gone (the system cleared the cache): it can't play, and next
        // goes on to the third.
        File gone = new File(new File(host.app.getCacheDir(), DownloadTrackService.FILE_DIR),
                MusicService.getCurrentSongList().get(1).getFile_mp4());
        // The file must really be deleted for the check to hold.
        assertTrue(gone.delete());
        // As Android's MediaPlayer does for a file that is not there.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone.getPath()), new FileNotFoundException(gone.getPath()));
        click(R.id.like);
        // The index still moves to the missing song even though it cannot play.
        host.until(() -> MusicService.getCurrentSongIndex() == 1);
        click(R.id.like);
        // Another next then plays the third song.
        host.until(() -> MusicService.isPlaying() && MusicService.getCurrentSongIndex() == 2);
    }
}
