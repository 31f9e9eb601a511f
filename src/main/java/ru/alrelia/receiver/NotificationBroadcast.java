/*
 * Turns notification button broadcasts into MusicService commands. Play/pause, next, previous,
 * like and dislike each start the service with the matching action. Delete is forwarded as a
 * broadcast, and then the service gets a stop request with SHOULD_BE_INIT_AFTER_STOP set to false.
 * An action outside these six is ignored.
 */
package ru.alrelia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.alrelia.service.MusicService;

public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("ru.radio.dorogka.action.PLAY_PAUSE_BROADCAST")) {
            startMusicService(context, "ru.radio.dorogka.action.PLAY_PAUSE");
        } else if (intent.getAction().equals("ru.radio.dorogka.action.NEXT_BROADCAST")) {
            startMusicService(context, "ru.radio.dorogka.action.NEXT");
        } else if (intent.getAction().equals("ru.radio.dorogka.action.PREVIOUS_BROADCAST")) {
            startMusicService(context, "ru.radio.dorogka.action.PREVIOUS");
        } else if (intent.getAction().equals("ru.radio.dorogka.action.LIKE_BROADCAST")) {
            startMusicService(context, "ru.radio.dorogka.action.LIKE");
        } else if (intent.getAction().equals("ru.radio.dorogka.action.DISLIKE_BROADCAST")) {
            startMusicService(context, "ru.radio.dorogka.action.DISLIKE");
        } else if (intent.getAction().equals("ru.radio.dorogka.action.DELETE_BROADCAST")) {
            // Delete differs from the other buttons: it is announced to broadcast listeners first,
            // and only then is the service asked to stop.
            sendBroadcast(context, "ru.radio.dorogka.action.DELETE_BROADCAST");

            Intent i = new Intent(context, MusicService.class);
            i.setAction("ru.radio.dorogka.action.STOP");
            i.putExtra("SHOULD_BE_INIT_AFTER_STOP", false);
            context.startService(i);
        }
    }

    /**
     * Explicit intent, so MusicService receives the action directly, whether or not the service is
     * already running.
     */
    private void startMusicService(Context context, String action) {
        Intent i = new Intent(context, MusicService.class);
        i.setAction(action);
        context.startService(i);
    }

    /**
     * Implicit intent addressed only by action. CATEGORY_DEFAULT is added so that receivers whose
     * intent filters declare the default category match it.
     */
    private void sendBroadcast(Context context, String action) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        context.sendBroadcast(i);
    }

    /**
     * Returns the fully qualified class name of this receiver.
     */
    public String ComponentName() {
        return this.getClass().getName();
    }

}
