// Stand-in for ExoPlayer r1.5's com.google.android.exoplayer.ExoPlayerImpl, the player that
// ExoPlayer.Factory makes. No audio is decoded: prepare loads the renderers' media description on
// a background thread, then BUFFERING and READY are reported; while READY and meant to play, the
// position runs with SystemClock.elapsedRealtime, and ENDED is reported at the duration. Listener
// calls are made on the looper of the thread that created the player.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler eventHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    // The position when the clock was last synced, and the elapsedRealtime of that sync.
    private long positionMs;
    private long syncedAtMs;

    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            setPlaybackState(STATE_ENDED);
        }
    };

    ExoPlayerImpl() {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        setPlaybackState(STATE_PREPARING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long duration = 0;
                    for (TrackRenderer renderer : renderers) {
                        duration = Math.max(duration, renderer.prepare());
                    }
                    final long preparedDurationMs = duration;
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            durationMs = preparedDurationMs;
                            setPlaybackState(STATE_BUFFERING);
                            setPlaybackState(STATE_READY);
                        }
                    });
                } catch (final Exception e) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            playbackState = STATE_IDLE;
                            ExoPlaybackException error = new ExoPlaybackException(e);
                            for (Listener listener : listeners) {
                                listener.onPlayerError(error);
                            }
                        }
                    });
                }
            }
        }, "ExoPlayerImpl:Prepare").start();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            syncClock();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        syncClock();
        this.positionMs = positionMs;
        scheduleEnd();
    }

    /**
     * No listener is called after this.
     */
    @Override
    public void release() {
        listeners.clear();
        eventHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!isRunning()) {
            return positionMs;
        }
        return Math.min(positionMs + SystemClock.elapsedRealtime() - syncedAtMs, durationMs);
    }

    private boolean isRunning() {
        return playWhenReady && playbackState == STATE_READY;
    }

    // Called before anything that may start or stop the clock.
    private void syncClock() {
        positionMs = getCurrentPosition();
        syncedAtMs = SystemClock.elapsedRealtime();
    }

    // Called after anything that may start or stop the clock or move the position.
    private void scheduleEnd() {
        eventHandler.removeCallbacks(endRunnable);
        if (isRunning()) {
            eventHandler.postDelayed(endRunnable, durationMs - positionMs);
        }
    }

    private void setPlaybackState(int state) {
        syncClock();
        playbackState = state;
        scheduleEnd();
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
