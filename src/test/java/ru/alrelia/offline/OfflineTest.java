/*
 * Robolectric tests of downloading the playing stream's songs and using them offline: downloading
 * from the player's dialog, the downloaded section's rows, playing without connection, deleting,
 * and a guest sent to register instead. Each test enters the app, plays the first stream, then
 * calls startDownload while holding the ModelDelegate.class lock so the download can be caught
 * midway. After the lock is released, finish waits for the service to stop and the dialog to
 * close. Downloaded songs are checked as files in the cache directory's
 * DownloadTrackService.FILE_DIR, read through files().
 */
package ru.alrelia.offline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.Backend;
import ru.alrelia.R;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.activity.NoConnectionEnterActivity;
import ru.alrelia.data.Song;
import ru.alrelia.fragment.DownloadedFragment;
import ru.alrelia.fragment.dialogfragment.DownloadStreamDialog;
import ru.alrelia.fragment.dialogfragment.ToRegisterDialog;
import ru.alrelia.host.AppTest;
import ru.alrelia.service.DownloadTrackService;
import ru.alrelia.service.MusicService;
import ru.alrelia.util.ModelDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 and 19: songs of a stream downloaded from the player, listed, played offline and deleted. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineTest extends AppTest {

    @Test
    public void userDownloadsThreeThenFiveSongsAfterAStoppedDownload() {
        register("Ann", "Lee", "ann@mail.test");
        playFirstStream();

        // Stop during a download: the one song it got is too few to keep.
        DownloadStreamDialog progress;
        // Holding this lock keeps the download at its first song, so the tap below lands while it
        // is still running.
        synchronized (ModelDelegate.class) {
            progress = startDownload(5);
            // The progress dialog's own download button is the one that stops the running
            // download.
            progress.getView().findViewById(R.id.download_button).performClick();
            host.idle();
        }
        // Both conditions are needed: the service ending alone would not prove that the partly
        // fetched song was removed.
        host.until(() -> host.service(DownloadTrackService.class) == null && files().length == 0);

        // A later download still fetches all its songs, and the dialog shows how far it got.
        TextView count;
        TextView downloaded;
        synchronized (ModelDelegate.class) {
            // The lock is held again so the progress dialog can be read while the download is
            // still running.
            progress = startDownload(3);
            assertEquals(string(R.string.downloading), text(progress, R.id.header).getText().toString());
            count = text(progress, R.id.tracks_count);
            downloaded = text(progress, R.id.download_progress);
        }
        // This runs outside the synchronized block because the download can only go on once the
        // lock is released; waiting inside it would never end.
        finish();
        // The views captured while the dialog was open are read after it closed, so they hold the
        // last text it gave them.
        assertEquals("2/3", count.getText().toString());
        // Expected form: the downloaded label, " - ", a whole number above zero with no leading
        // zero, the min label, then a number and the mb label in parentheses, e.g. "<downloaded> -
        // 7 <min> (12<mb>)".
        assertTrue(downloaded.getText().toString().matches(
                string(R.string.downloaded_dialog) + " - [1-9]\\d* " + string(R.string.min) + " \\(\\d+" + string(R.string.mb) + "\\)"));
        // The user leaves the app while it downloads: the progress dialog closes all the same.
        synchronized (ModelDelegate.class) {
            startDownload(5);
            // The app is left while the lock still holds the download at its first song.
            host.leave();
        }
        finish();
        host.comeBack();

        // Both downloads start at the current song, so the five songs from its index must each
        // have a non-empty file named by getFile_mp4.
        int from = MusicService.getCurrentSongList().indexOf(MusicService.getCurrentSong());
        for (Song song : MusicService.getCurrentSongList().subList(from, from + 5)) {
            assertTrue(new File(new File(host.app.getCacheDir(), DownloadTrackService.FILE_DIR), song.getFile_mp4()).length() > 0);
        }
        // Exactly five files means nothing else is left in the folder, including anything from the
        // stopped download.
        assertEquals(5, files().length);

        RecyclerView list = showDownloaded();
        String title = ModelDelegate.getCurrentStream().getTitle();
        // Built from today's date, so the rows are expected to carry the day this test runs.
        String date = string(R.string.adding_date) + " " + new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // Child 0 is not a download row; rows 1 and 2 are the three-song and the five-song
        // downloads, in that order.
        assertEquals(3, list.getChildCount());
        for (int row = 1; row <= 2; row++) {
            assertEquals(title, text(list.getChildAt(row), R.id.stream_name).getText().toString());
            assertEquals(date, text(list.getChildAt(row), R.id.date).getText().toString());
            assertEquals(string(R.string.tracks_count) + " " + (row == 1 ? 3 : 5),
                    text(list.getChildAt(row), R.id.tracks_count).getText().toString());
        }
        // Away and back: the section still reloads once when a download finishes.
        host.leave();
        host.comeBack();
        // After leaving and coming back, exactly one receiver is registered for the finish
        // broadcast, so returning does not add a second one.
        assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent(DownloadedFragment.DOWNLOAD_FINISH_RECEIVER)).size());
    }

    @Test
    public void downloadedStreamOutlivesARestartPlaysOfflineAndIsDeleted() {
        register("Ann", "Lee", "ann@mail.test");
        playFirstStream();
        // The lock is needed only while the dialogs are driven; releasing it lets finish see the
        // download end.
        synchronized (ModelDelegate.class) {
            startDownload(3);
        }
        finish();
        String title = ModelDelegate.getCurrentStream().getTitle();
        // The played source is later compared against these paths, taken before the restarts.
        List<DataSource> downloaded = new ArrayList<>();
        for (File file : files()) {
            downloaded.add(DataSource.toDataSource(file.getPath()));
        }

        host.restart();
        until(MainActivity.class);
        View row = showDownloaded().getChildAt(1);
        assertEquals(title, text(row, R.id.stream_name).getText().toString());
        assertEquals(string(R.string.adding_date) + " " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()),
                text(row, R.id.date).getText().toString());
        assertEquals(string(R.string.tracks_count) + " 3", text(row, R.id.tracks_count).getText().toString());
        // The expected poster is the backend's placeholder image, compared pixel by pixel through
        // sameAs.
        Bitmap poster = BitmapFactory.decodeStream(Backend.class.getResourceAsStream("/backend/placeholder.png"));
        host.until(() -> ((BitmapDrawable) ((ImageView) row.findViewById(R.id.stream_image)).getDrawable()).getBitmap().sameAs(poster));

        // No connection: the app enters offline, on the downloaded streams, and plays one from its files.
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates from here on is collected, so the test can check how
        // many were made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        offline();
        host.restart();
        until(NoConnectionEnterActivity.class);
        click(R.id.enter_offline);
        until(MainActivity.class);
        popup(downloadedList()).findViewById(R.id.play_container).performClick();
        // Exactly one player must be created and reach STARTED.
        host.until(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        // The started player's source must be one of the downloaded files, so it plays from disk.
        assertTrue(downloaded.contains(shadowOf(players.get(0)).getDataSource()));

        popup(downloadedList()).findViewById(R.id.delete_button).performClick();
        host.until(() -> files().length == 0);
        // Only the non-download child remains once the stream's files are gone.
        assertEquals(1, downloadedList().getChildCount());
        host.restart();
        until(NoConnectionEnterActivity.class);
        click(R.id.enter_offline);
        until(MainActivity.class);
        // The deletion outlives a restart: the list still has only that child.
        assertEquals(1, downloadedList().getChildCount());
    }

    @Test
    public void guestIsAskedToRegisterInsteadOfDownloading() {
        enterAsGuest();
        playFirstStream();
        tapDownload();
        // A guest gets no download dialog at all, only the registration prompt.
        assertNull(shown(DownloadStreamDialog.class));
        shown(ToRegisterDialog.class).getView().findViewById(R.id.dialog_enter).performClick();
        until(EnterActivity.class);
        // Choosing to enter must not have started a download.
        assertNull(host.service(DownloadTrackService.class));
    }

    private void playFirstStream() {
        // The stream list fills asynchronously, so its rows are waited for before the first one is
        // tapped.
        host.until(() -> {
            RecyclerView list = (RecyclerView) host.top().findViewById(R.id.recyclerView);
            return list != null && list.getChildCount() > 0;
        });
        ((RecyclerView) host.top().findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.content).performClick();
        // Both the song list and the current song must be set before any test reads them.
        host.until(() -> MusicService.getCurrentSongList() != null && MusicService.getCurrentSong() != null);
    }

    /**
     * Chooses count songs in the download dialog, starts the download, and taps the player's
     * download button again while it runs: that dialog shows the progress. The caller holds the
     * lock the download counters take, so the download waits after its first song, as on a slow
     * network, until the caller lets it go on.
     */
    private DownloadStreamDialog startDownload(int count) {
        tapDownload();
        DownloadStreamDialog choose = shown(DownloadStreamDialog.class);
        ((SeekBar) choose.getView().findViewById(R.id.seekbar)).setProgress(count);
        choose.getView().findViewById(R.id.download_button).performClick();
        // Waiting for the service first makes the second tap open the progress dialog, not a new
        // choice dialog.
        host.until(() -> host.service(DownloadTrackService.class) != null);
        tapDownload();
        DownloadStreamDialog progress = shown(DownloadStreamDialog.class);
        assertNotNull(progress);
        return progress;
    }

    /** Lets the download end, and its progress dialog close. */
    private void finish() {
        // Called after the ModelDelegate lock is released; the progress dialog closes by itself
        // once the download ends.
        host.until(() -> host.service(DownloadTrackService.class) == null && shown(DownloadStreamDialog.class) == null);
    }

    private void tapDownload() {
        click(R.id.download);
    }

    private RecyclerView showDownloaded() {
        ((NavigationView) host.top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.downloaded_item, 0);
        return downloadedList();
    }

    private RecyclerView downloadedList() {
        // The downloaded section replaces the main container's fragment asynchronously, so its
        // arrival is awaited.
        host.until(() -> main().getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof DownloadedFragment);
        return (RecyclerView) main().getSupportFragmentManager().findFragmentById(R.id.main_container).getView().findViewById(R.id.recyclerView);
    }

    /** Taps the first downloaded stream: its popup opens. */
    private View popup(RecyclerView list) {
        // Child 1 is the first downloaded stream, since child 0 is not a download row.
        list.getChildAt(1).findViewById(R.id.content).performClick();
        host.idle();
        // The popup is read through Robolectric's latest popup window, after idle has let it show.
        return shadowOf(host.app).getLatestPopupWindow().getContentView();
    }

    private FragmentActivity main() {
        return (FragmentActivity) host.top();
    }

    private File[] files() {
        File[] files = new File(host.app.getCacheDir(), DownloadTrackService.FILE_DIR).listFiles();
        // listFiles gives null when the folder does not exist yet, e.g. before any download; an
        // empty array keeps length checks working.
        return files == null ? new File[0] : files;
    }

    private static TextView text(Fragment fragment, int id) {
        return (TextView) fragment.getView().findViewById(id);
    }

    private static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }
}
