package ru.alrelia.player;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import ru.alrelia.data.Song;
import ru.alrelia.service.MusicService;

import static org.junit.Assert.assertEquals;

/** Job 17: when fewer than 20 songs are left in the queue, the stream's next songs are appended. */
public class LoadMoreTest extends PlayerTestBase {

    @Test
    public void moreSongsAreAppendedWhenTheQueueRunsLow() {
        enterAsGuest();
        play("My Wave");
        assertEquals(24, MusicService.getCurrentSongList().size());
        for (int i = 0; i < 4; i++) {
            notificationNext();
        }
        assertEquals(24, MusicService.getCurrentSongList().size());
        notificationNext();
        host.until(() -> MusicService.getCurrentSongList().size() == 48);
        Set<Integer> ids = new HashSet<>();
        for (Song song : MusicService.getCurrentSongList()) {
            ids.add(song.getId());
        }
        // The server's next songs, not the first ones again.
        assertEquals(48, ids.size());
    }
}
