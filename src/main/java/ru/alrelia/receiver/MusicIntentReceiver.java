/*
 * Pauses playback when audio output is about to become noisy, such as when headphones are
 * unplugged. It starts MusicService with the pause action, but only while that service reports it
 * is in use.
 */
package ru.alrelia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.alrelia.service.MusicService;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            if(MusicService.isServiceInUse()){
                Intent i = new Intent(ctx, MusicService.class);
                i.setAction("ru.radio.dorogka.action.PAUSE");
                ctx.startService(i);
            }
        }
    }

}
