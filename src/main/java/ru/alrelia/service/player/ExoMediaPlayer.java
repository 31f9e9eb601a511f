/*
 * Wraps an HLS-capable DemoPlayer behind a small MediaPlayer-style API and turns its
 * playback-state callbacks into prepared, completion and error callbacks. setDataSource releases
 * any previous player and builds a new one through preparePlayer and getRendererBuilder, which
 * reads the Context stored just before. The instance registers itself as the player's listener, so
 * onStateChanged and onError run for each player it creates. start, pause and release also switch
 * the optional wake lock made by setWakeMode, keeping the device awake only while playback is
 * meant to run.
 */
package ru.alrelia.service.player;

import android.content.Context;
import android.os.PowerManager;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;

/**
 * Wrapper around an HLS {@link DemoPlayer} with MediaPlayer-like callbacks.
 */

public class ExoMediaPlayer implements DemoPlayer.Listener{

    private DemoPlayer mPlayer = null;
    private boolean mPlayWhenReady = true;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mStayAwake;
    // Whether onPrepared was called for the current source.
    private boolean mPrepared;
    private int previousState, currentState;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private Context mContext;


    public ExoMediaPlayer() {
    }

    public interface OnPreparedListener {
        void onPrepared(ExoMediaPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(ExoMediaPlayer player);
    }

    public interface OnErrorListener {
        void onError(ExoMediaPlayer player, Exception e);
    }

    /**
     * Replaces the wake lock with one of the given mode and carries over whether the old one was
     * held. For example, if a lock was held during playback, a mode change re-acquires the new
     * lock at once. ON_AFTER_RELEASE is always OR-ed in, and the lock is not reference-counted, so
     * one release frees it however many acquires came before.
     */
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, "ExoPlayer");
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * Checks isHeld before acquiring or releasing, so repeated start or pause calls stay balanced.
     * Without a lock it only records the flag.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Context and playWhenReady must be stored before preparePlayer runs, because
     * getRendererBuilder reads mContext. The old player is released and nulled first, since
     * preparePlayer only builds a player when mPlayer is null.
     */
    public void setDataSource(boolean playWhenReady, String url, Context context) {
        this.mPlayWhenReady = playWhenReady;
        this.mContext = context;
        this.mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        preparePlayer(url);
    }

    private void preparePlayer(String uri) {
        if (mPlayer == null) {
            // The player is rewound to zero and this instance is registered before prepare(), so
            // state changes from preparation reach onStateChanged.
            mPlayer = new DemoPlayer(getRendererBuilder(uri));
            mPlayer.seekTo(0L);
            mPlayer.addListener(this);
            mPlayer.setPlayWhenReady(mPlayWhenReady);
            mPlayer.prepare();
        }
    }

    public void seekTo(int offsetMs) {
        if(mPlayer != null) {
            mPlayer.seekTo(offsetMs);
        }
    }

    /**
     * Returns 0 until a data source is set or after release; otherwise the player's long duration
     * is narrowed to int.
     */
    public int getDuration() {
        return mPlayer == null ? 0 : (int) mPlayer.getDuration();
    }

    public void start() {
        if (mPlayer != null) {
            mPlayer.getPlayerControl().start();
        }
        stayAwake(true);
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.getPlayerControl().pause();
        }
        stayAwake(false);
    }

    public void reset() {
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        stayAwake(false);
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayerControl().isPlaying();
    }

    public int getCurrentPosition() {
        return (int) mPlayer.getCurrentPosition();
    }

    private DemoPlayer.RendererBuilder getRendererBuilder(String uri) {
        String userAgent = Util.getUserAgent(mContext, "ExoPlayerDemo");
        return new HlsRendererBuilder(mContext, userAgent, uri);
    }

    public void setMute(boolean isMute) {
        mPlayer.setMute(isMute);
    }

    public void setVolume(float volume) {
        mPlayer.setVolume(volume);
    }

    /**
     * Called by DemoPlayer on each playback state change; the state is kept so the next call can
     * compare against it.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        currentState = playbackState;

        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                // The first ready right after buffering means the stream has been prepared; later
                // ones only end a rebuffering or a seek
                if (previousState == ExoPlayer.STATE_BUFFERING && !mPrepared) {
                    mPrepared = true;
                    mOnPreparedListener.onPrepared(this);
                }
                break;
            case ExoPlayer.STATE_ENDED:
                // Completion is reported only when playback was meant to be running at the end of
                // the stream.
                if (playWhenReady) {
                    mOnCompletionListener.onCompletion(this);
                }
                break;
            default:
                break;
        }

        previousState = currentState;
    }

    @Override
    public void onError(Exception e) {
        mOnErrorListener.onError(this, e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

}
