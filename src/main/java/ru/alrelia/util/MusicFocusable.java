/*
 * Callbacks for losing audio focus, with a duck flag, and for regaining it.
 */
package ru.alrelia.util;

public interface MusicFocusable {
    void onLostAudioFocus(boolean canDuck);
    void onGainedAudioFocus();
}
