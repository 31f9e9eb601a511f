/*
 * Drives a one-renderer ExoPlayer. prepare asks the RendererBuilder for the audio renderer, which
 * comes back through onRenderers and is handed to the player. The stored renderer is also the
 * target of volume messages. The player's state changes and errors are forwarded to each
 * registered Listener. The other controls pass straight to the ExoPlayer.
 */
package ru.alrelia.service.player;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an {@link ExoPlayer} for one audio stream. The {@link RendererBuilder} hands over the audio
 * renderer when {@link #prepare()} is called, and the player's events go to the listeners.
 */
public class DemoPlayer implements ExoPlayer.Listener {

    /**
     * Builds the renderers for the player and passes them to {@link DemoPlayer#onRenderers}.
     */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * The ExoPlayer is created with one renderer slot, matching the single audio renderer passed
     * to player.prepare.
     */
    private static final int RENDERER_COUNT = 1;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    /**
     * A copy-on-write list lets listeners be added while an event is being dispatched, since each
     * loop iterates over a snapshot.
     */
    private final CopyOnWriteArrayList<Listener> listeners;

    /**
     * Null until onRenderers runs, which is why volume calls must come after prepare.
     */
    private TrackRenderer audioRenderer;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        // Registers this wrapper so the player's state and error callbacks reach the methods
        // below, which fan them out.
        player.addListener(this);
        playerControl = new PlayerControl(player);
        listeners = new CopyOnWriteArrayList<>();
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare() {
        // HlsRendererBuilder calls onRenderers directly from here, so with that builder the player
        // is prepared before this returns.
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the RendererBuilder with the audio renderer.
     */
    void onRenderers(TrackRenderer audioRenderer) {
        this.audioRenderer = audioRenderer;
        player.prepare(audioRenderer);
    }

    /**
     * Mute is volume 0, unmute is volume 1. Call after prepare.
     */
    public void setMute(boolean isMute) {
        // For example, setMute(true) sends volume 0f and setMute(false) restores 1f. The earlier
        // volume is not remembered.
        setVolume(isMute ? 0f : 1f);
    }

    public void setVolume(float volume) {
        // The volume is handed to the player as a message for the audio renderer, not applied to
        // the renderer directly.
        player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void release() {
        player.release();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }
}
