package ru.alrelia.player;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.alrelia.R;
import ru.alrelia.data.Song;
import ru.alrelia.host.AppTest;
import ru.alrelia.service.MusicService;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the player's tests share: a new user's e-mail, tapping a stream, swiping and pressing the
 * player's and the notification's buttons, and reading what they show.
 */
abstract class PlayerTestBase extends AppTest {

    static final String EMAIL = "ann@mail.ru";

    /** Taps the stream's row, scrolled to if need be, and waits until its first song plays and the player has settled. */
    void play(String title) {
        host.until(() -> row(title) != null || scrollDown(host.top().getWindow().getDecorView()));
        row(title).performClick();
        host.idle();
        host.until(() -> MusicService.isPlaying() && background() != null && text(R.id.stream_title).equals(title));
        host.advance(1000);
    }

    /** Swipes the full player to the next song, again if the pager was not yet ready, and waits for it. */
    void swipe() {
        int index = MusicService.getCurrentSongIndex();
        Drawable background = background();
        host.until(() -> {
            if (MusicService.getCurrentSongIndex() == index) {
                drag();
            }
            return MusicService.getCurrentSongIndex() != index;
        });
        settle(background);
    }

    /** One swipe gesture across the full player's pager. */
    void drag() {
        View pager = host.top().findViewById(R.id.pager);
        long time = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= pager.getWidth() * 0.08f;
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, y, 0));
        host.idle();
    }

    /** Presses Next in the notification and waits for the next song. */
    void notificationNext() {
        int index = MusicService.getCurrentSongIndex();
        Drawable background = background();
        notificationClick(R.id.btn_next);
        host.until(() -> MusicService.getCurrentSongIndex() != index);
        settle(background);
    }

    /** Waits until the new song plays with its background, and the pager has turned to it. */
    private void settle(Drawable oldBackground) {
        host.until(() -> MusicService.isPlaying() && background() != oldBackground);
        host.advance(1000);
    }

    /** Presses a button of the notification's expanded view: its PendingIntent goes out. */
    void notificationClick(int id) {
        notificationView().findViewById(id).performClick();
        host.idle();
    }

    View notificationView() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return notification.bigContentView.apply(host.app, null);
    }

    /** The popup of the player's settings button. */
    View popup() {
        click(R.id.settings);
        return shadowOf(host.app).getLatestPopupWindow().getContentView();
    }

    /** The songs queued after the next one. */
    List<Song> ahead() {
        List<Song> queue = MusicService.getCurrentSongList();
        return new ArrayList<>(queue.subList(MusicService.getCurrentSongIndex() + 2, queue.size()));
    }

    /** The resource the ImageView's picture was made from. */
    int icon(int id) {
        return icon(host.top().findViewById(id));
    }

    static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    Drawable background() {
        return ((ImageView) host.top().findViewById(R.id.background)).getDrawable();
    }

    /** The view of the last dialog shown that has one with this id (dialogs that closed themselves too). */
    static View dialogView(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The row of a stream list that shows this title. */
    View row(String title) {
        return row(host.top().getWindow().getDecorView(), title);
    }

    /** Scrolls the stream lists to their ends; false, to go on waiting. */
    private static boolean scrollDown(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            ((RecyclerView) view).scrollToPosition(((RecyclerView) view).getAdapter().getItemCount() - 1);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollDown(((ViewGroup) view).getChildAt(i));
            }
        }
        return false;
    }

    private static View row(View view, String title) {
        if (view.getId() == R.id.content) {
            View name = view.findViewById(R.id.stream_name);
            if (name != null && title.equals(text(name))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
