/*
 * Runs music playback as an Android service driven by intents: onStartCommand sends each action to
 * a process* method, and ACTION_INIT loads the song list and stream and then starts at index 0.
 * Online, two ExoMediaPlayer instances take turns: mp points at the one playing, and the other
 * prepares the following song so the switch needs no wait. Offline, a single MediaPlayer plays
 * cached files. Playlist, index, players and playback state live in static fields that other code
 * reads through static getters, and state changes go out as broadcasts. Without a subscription,
 * next-skips are counted per stream and refilled to 10 after an hour, and a custom notification
 * mirrors the state and sends its button clicks as broadcasts.
 */
package ru.alrelia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.alrelia.R;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.data.GenericStream;
import ru.alrelia.data.Song;
import ru.alrelia.effect.blur.BlurBehind;
import ru.alrelia.effect.blur.OnBlurCompleteListener;
import ru.alrelia.model.Key;
import ru.alrelia.model.SkipCounter;
import ru.alrelia.service.player.ExoMediaPlayer;
import ru.alrelia.task.LikeTask;
import ru.alrelia.task.LoadMoreTracksTask;
import ru.alrelia.task.TrackTask;
import ru.alrelia.util.AudioFocusHelper;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.MusicFocusable;
import ru.alrelia.util.PicassoCache;
import ru.alrelia.util.ServInt;
import ru.alrelia.util.SettingsHelper;
import ru.alrelia.util.Utilities;

/**
 * Listens to both player types: the ExoMediaPlayer callbacks drive online playback and the
 * MediaPlayer callbacks drive offline playback. The task listener methods receive song lists from
 * LikeTask and LoadMoreTracksTask and splice them into the queue.
 */
public class MusicService extends Service
        implements ExoMediaPlayer.OnPreparedListener, ExoMediaPlayer.OnCompletionListener,
        ExoMediaPlayer.OnErrorListener, MusicFocusable,
        LikeTask.LikeTaskListener,LoadMoreTracksTask.LoadMoreTracksTaskListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

    /**
     * Actions this service broadcasts so listeners can follow its state. Some go out through the
     * private sendBroadcast(String) with no category, and others are built with CATEGORY_DEFAULT,
     * so a receiver's filter has to match each one as it is sent.
     */
    public static final String PREPARING_BLUR_BROADCAST_ACTION = "ru.radio.dorogka.action.PREPARING_BLUR_BROADCAST";
    public static final String PREPARED_BLUR_BROADCAST_ACTION = "ru.radio.dorogka.action.PREPARED_BLUR_BROADCAST";
    public static final String TIMER_PROGRESS_BROADCAST_ACTION = "ru.radio.dorogka.action.TIMER_PROGRESS_BROADCAST";
    public static final String PREPARING_F_PLAYER_BROADCAST_ACTION = "ru.radio.dorogka.action.PREPARING_F_PLAYER_BROADCAST";
    public static final String PREPARING_S_PLAYER_BROADCAST_ACTION = "ru.radio.dorogka.action.PREPARING_S_PLAYER_BROADCAST";
    public static final String PREPARED_F_PLAYER_BROADCAST_ACTION = "ru.radio.dorogka.action.PREPARED_F_PLAYER_BROADCAST";
    public static final String PREPARED_S_PLAYER_BROADCAST_ACTION = "ru.radio.dorogka.action.PREPARED_S_PLAYER_BROADCAST";
    public static final String PREPARED_AFTER_INIT_BROADCAST_ACTION = "ru.radio.dorogka.action.PREPARED_AFTER_INIT_BROADCAST";
    public static final String PREPARING_BROADCAST_ACTION = "ru.radio.dorogka.action.PREPARING_BROADCAST";
    public static final String PREPARED_BROADCAST_ACTION = "ru.radio.dorogka.action.PREPARED_BROADCAST";
    public static final String COMPLETION_BROADCAST_UI_ACTION = "ru.radio.dorogka.action.COMPLETION_BROADCAST_UI";
    public static final String OFFLINE_COMPLETION_LISTENING_BROADCAST = "ru.radio.dorogka.action.OFFLINE_COMPLETION_LISTENING_BROADCAST";
    public static final String INIT_BROADCAST = "ru.radio.dorogka.action.INIT_BROADCAST";
    public static final String PLAY_BROADCAST_UI_ACTION = "ru.radio.dorogka.action.PLAY_BROADCAST_UI";
    public static final String PAUSE_BROADCAST_UI_ACTION = "ru.radio.dorogka.action.PAUSE_BROADCAST_UI";
    public static final String PREVIOUS_BROADCAST_UI_ACTION = "ru.radio.dorogka.action.PREVIOUS_BROADCAST_UI";
    public static final String NEXT_BROADCAST_UI_ACTION = "ru.radio.dorogka.action.NEXT_BRAODCAST_UI";
    public static final String LIKE_BROADCAST_UI_ACTION = "ru.radio.dorogka.action.LIKE_BROADCAST_UI";
    public static final String DISLIKE_BROADCAST_UI_ACTION = "ru.radio.dorogka.action.DISLIKE_BROADCAST_UI";
    public static final String FROM_NOTIFICATION = "from_notification";
    /**
     * Commands that onStartCommand accepts as the action of a start intent; any action outside
     * this set is ignored.
     */
    public static final String ACTION_PLAY_SPECIFIED = "ru.radio.dorogka.action.PLAY_SPECIFIED";
    public static final String ACTION_PLAY_PAUSE = "ru.radio.dorogka.action.PLAY_PAUSE";
    public static final String ACTION_SEEKTO = "ru.radio.dorogka.action.SEEKTO";
    public static final String ACTION_PAUSE = "ru.radio.dorogka.action.PAUSE";
    public static final String ACTION_INIT = "ru.radio.dorogka.action.INIT";
    public static final String ACTION_LIKE = "ru.radio.dorogka.action.LIKE";
    public static final String ACTION_DISLIKE = "ru.radio.dorogka.action.DISLIKE";
    public static final String ACTION_NEXT = "ru.radio.dorogka.action.NEXT";
    public static final String ACTION_PREVIOUS = "ru.radio.dorogka.action.PREVIOUS";
    public static final String ACTION_STOP = "ru.radio.dorogka.action.STOP";
    public static final String ACTION_DELETE = "ru.radio.dorogka.action.DELETE";
    /**
     * Actions fired by the notification buttons through the PendingIntents made in setListeners.
     */
    public static final String LIKE_BROADCAST = "ru.radio.dorogka.action.LIKE_BROADCAST";
    public static final String DISLIKE_BROADCAST = "ru.radio.dorogka.action.DISLIKE_BROADCAST";
    public static final String NEXT_BROADCAST = "ru.radio.dorogka.action.NEXT_BROADCAST";
    public static final String SKIP_INIT_BROADCAST = "ru.dorogka.action.SKIP_INIT_BROADCAST";
    public static final String SKIP_UPDATE_BROADCAST = "ru.dorogka.action.SKIP_UPDATE_BROADCAST";
    public static final String PREVIOUS_BROADCAST = "ru.radio.dorogka.action.PREVIOUS_BROADCAST";
    public static final String DELETE_BROADCAST = "ru.radio.dorogka.action.DELETE_BROADCAST";
    public static final String STOP_BROADCAST = "ru.radio.dorogka.action.STOP_BROADCAST";
    public static final String PLAY_PAUSE_BROADCAST = "ru.radio.dorogka.action.PLAY_PAUSE_BROADCAST";
    public static final String NOTIFICATION_DELETED_ACTION = "ru.radio.dorogka.action.NOTIFICATION_DELETED";
    /**
     * Prefix joined to Song.getPoster() in backgroundPictureBlur to form the poster URL loaded by
     * Picasso.
     */
    private static final String FILE_DOMAIN = "http://media.example/";
    /**
     * The progress tick first runs 100 ms after scheduleSeekbarUpdate and then every 500 ms, so a
     * one-second window of position is seen about twice.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 500;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;
    /**
     * Bundle keys: ACTION_INIT reads the stream and the song list under the first two, and
     * ACTION_STOP reads the re-init flag under the third.
     */
    public static final String CURRENt_STREAM = "CURRENt_STREAM";
    public static final String CURRENT_SONGS_LIST = "CURRENT_SONGS_LIST";
    public static final String SHOULD_BE_INIT_AFTER_STOP = "SHOULD_BE_INIT_AFTER_STOP";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour. Once this much time has passed since
     * SkipCounter.mills, the skip allowance goes back to 10.
     */
    private static final int SKIP_PERIOD = 60 * 60 * 1000;

    /**
     * The online player that plays now; it always refers to mp1 or mp2 and is swapped on each song
     * change. It is volatile because static getters such as getCurrentPosition may read it from
     * other threads.
     */
    private static volatile ExoMediaPlayer mp = null;
    /**
     * The two online players used in turns; pState records which one is standby. Both are released
     * together in releaseHelperPlayers.
     */
    private static ExoMediaPlayer mp1 = null;
    private static ExoMediaPlayer mp2 = null;
    /**
     * Single player used only in offline mode, created or reset by createOfflinePlayer for each
     * song.
     */
    private static MediaPlayer mPlayer = null;
    private TrackTask mTrackTask;
    private LoadMoreTracksTask mLoadMoreTracksTask;
    /**
     * True between onCreate and onDestroy; read through isServiceInUse.
     */
    private static boolean serviceInUse = false;
    /**
     * Starts at RETRIEVING, and play/pause requests are ignored in that state until ACTION_INIT
     * sets STOPPED. Both player kinds share this state.
     */
    private static State cState = State.RETRIEVING;
    /**
     * Refreshed from ModelDelegate on ACTION_INIT. When false, processNextRequest and
     * SkipCounterReceiver enforce the skip allowance.
     */
    private static boolean isSubscriptionBought = false;

    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    /**
     * Written by tryToGetAudioFocus, giveUpAudioFocus and the focus callbacks;
     * configAndStartMediaPlayer reads it to decide whether to pause, duck or play at full volume.
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    public static enum PreferenceState {
        LIKE,
        LIKE_RELEASE
    }
    /**
     * Names the player that will be active after the next song change: NEXT_SECOND means mp1 plays
     * now and mp2 holds the next song. INITIALIZATION makes playSong set up both players from
     * scratch.
     */
    private static PlayerState pState = PlayerState.INITIALIZATION;
    /**
     * Whether the standby player has finished preparing. When playSong switches to that player, a
     * true flag lets it start at once; a false flag leaves cState at PREPARING until onPrepared.
     */
    private static boolean isSecondPrepared = false;
    private static boolean isFirstPrepared = false;
    /**
     * Set by processStopRequest to say whether a fresh init is wanted after stopping; onDestroy
     * always leaves it as SHOULD_BE_DESTROYED.
     */
    private static InitState afterDestroyState = InitState.SHOULD_BE_DESTROYED;

    enum State {
        RETRIEVING,
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }
    enum InitState {
        SHOULD_BE_INITIALIZED,
        SHOULD_BE_DESTROYED
    }
    enum PlayerState {
        NEXT_FIRST,
        NEXT_SECOND,
        INITIALIZATION
    }

    private static enum Mode{
        offline, online
    }

    public static final String SKIP_ENABLE_BROADCAST = "ru.radio.dorogka.action.skip_enable_broadcast";
    public static final String SKIP_DISABLE_BROADCAST = "ru.radio.dorogka.action.skip_disable_broadcast";

    /**
     * Like toggle for the current song. processLike flips it, the notification shows it, and
     * processPlaySpecifiedRequest sends the like for the previous song and then clears it.
     */
    public static PreferenceState prefState = PreferenceState.LIKE_RELEASE;


    private String songTitle = "";
    private String songAuthor = "";
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, and a target
     * created in place could be collected before the image arrives.
     */
    private LoadTarget mTarget = new LoadTarget();
    /**
     * Pictures for the notification, built by LoadTarget for the current song's poster. The
     * blurred one is also exposed through getCurrentBlurBitmap.
     */
    private static Bitmap currentPerformerBitmap;
    private static Bitmap currentBlurBitmap;
    private static Mode mode = Mode.online;


    public final float DUCK_VOLUME = 0.1f;

    AudioFocusHelper audioFocusHelper = null;


    private static GenericStream currentStream;

    /**
     * Each change builds a new list and replaces this reference instead of changing the old list,
     * so a reader on another thread sees either the whole old queue or the whole new one.
     */
    private static volatile List<Song> currentList;
    private static volatile int currentSongIndex = 0;
    private float mVolume;
    private float mStep;

    /**
     * Skip allowance for the current stream, kept in mSkipMap under a Key made from the stream's
     * id and type and saved through saveSkipMap.
     */
    private static SkipCounter mSkipCounter;
    private static HashMap<Key, SkipCounter> mSkipMap = new HashMap<>();

    /**
     * When fewer than this many songs remain from the current index onward,
     * processPlaySpecifiedRequest loads more tracks.
     */
    private final int TRACK_THRESHOLD = 20;
    /**
     * One id serves both startForeground and NotificationManager.notify, so every update replaces
     * the same notification.
     */
    final int NOTIFICATION_ID = 111;
    private NotificationManager mNotificationManager;
    WifiManager.WifiLock wifiLock;

    // The mode in which we are supposed to show the notification.
    private static final int NOTIFY_MODE_FOREGROUND = 1;
    private static final int NOTIFY_MODE_BACKGROUND = 2;
    /**
     * Which way the notification was last shown; newNotification compares it with the new mode so
     * it leaves the foreground only on a change.
     */
    private int mNotifyMode = NOTIFY_MODE_BACKGROUND;
    /**
     * Handle to the repeating progress task, kept so stopSeekbarUpdate can cancel it before a new
     * one is scheduled.
     */
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * Whether the start and the heard report went out for the song that plays now; playSong clears
     * them. One that processTask dropped for a running task is tried again at the next tick.
     */
    private boolean startReported, heardReported;

    public static int getCurrentSongIndex() {
        return currentSongIndex;
    }

    public static void setCurrentSongIndex(int currentSongIndex) {
        MusicService.currentSongIndex = currentSongIndex;
    }

    public static List<Song> getCurrentSongList() {
        return currentList;
    }

    /**
     * Copies the given list, so later changes the caller makes to its own list do not reach the
     * queue.
     */
    public static void setCurrentSongList(List<Song> currentSongList) {
        MusicService.currentList = new ArrayList<>();
        MusicService.currentList.addAll(currentSongList);
    }

    public MusicService() {
    }

    /**
     * Creates mp1 once, with a partial wake lock and this service as its listener. Later calls
     * only reset it, and only when withReset is true, so a player that already holds a prepared
     * song can be kept.
     */
    void createMediaPlayer1IfNeededWithReset(boolean withReset){
        if (mp1 == null) {
            mp1 = new ExoMediaPlayer();
            mp1.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            mp1.setOnPreparedListener(this);
            mp1.setOnCompletionListener(this);
            mp1.setOnErrorListener(this);
        } else if (withReset) {

            mp1.reset();
        }
    }
    /**
     * Same as the mp1 method, for mp2.
     */
    void createMediaPlayer2IfNeededWithReset(boolean withReset){
        if (mp2 == null) {
            mp2 = new ExoMediaPlayer();
            mp2.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            mp2.setOnPreparedListener(this);
            mp2.setOnCompletionListener(this);
            mp2.setOnErrorListener(this);
        } else if (withReset) {

            mp2.reset();
        }
    }
    /**
     * Unlike the online players, this one is always reset when it already exists, because every
     * offline song sets a new data source on it.
     */
    void createOfflinePlayer(){
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
        } else {
            mPlayer.reset();
        }
    }




    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so isServiceInUse reports true as soon as creation begins.
        serviceInUse = true;
        registerReceivers();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        WifiManager wm  = ((WifiManager)getSystemService(Context.WIFI_SERVICE));
        // A full Wi-Fi lock keeps the radio active while streaming; playSong acquires it and
        // relaxResources releases it.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "alrelia_lock");
        // Focus changes come back to this service through the MusicFocusable callbacks
        // onGainedAudioFocus and onLostAudioFocus.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    /**
     * The skip receiver is created here rather than with its field, so mSkipCounterReceiver stays
     * null until onCreate runs. Both receivers match only intents that carry CATEGORY_DEFAULT.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter(NOTIFICATION_DELETED_ACTION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mNotificationDeleteReceiver, intentFilter);

        IntentFilter skipFilter = new IntentFilter(SKIP_UPDATE_BROADCAST);
        skipFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mSkipCounterReceiver = new SkipCounterReceiver();
        registerReceiver(mSkipCounterReceiver, skipFilter);
    }

    private void unregisterReceivers() {
        unregisterReceiver(mNotificationDeleteReceiver);
        unregisterReceiver(mSkipCounterReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY lets the system restart the service with a null intent, in which case
        // nothing is done.
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals(ACTION_PLAY_PAUSE)) {
                processPlayPauseRequest();
            } else if (action.equals(ACTION_SEEKTO)) {
                // getInt returns 0 when MILLS is missing, which seeks to the start.
                Integer mills = intent.getExtras().getInt("MILLS");
                processSeekTo(mills);
            } else if (action.equals(ACTION_PAUSE)) {
                processPauseRequest();
            } else if (action.equals(ACTION_LIKE)) {
                processLike();
            } else if (action.equals(ACTION_DISLIKE)) {
                processDislike();
            } else if (action.equals(ACTION_NEXT)) {
                processNextRequest();
            } else if (action.equals(ACTION_PREVIOUS)) {
                processPreviousRequest();
            } else if (action.equals(ACTION_STOP)) {
                // getBoolean falls back to false when the extra is missing, so the service is not
                // re-initialized.
                boolean shouldBeInitialized = intent.getExtras().getBoolean(SHOULD_BE_INIT_AFTER_STOP);
                processStopRequest(shouldBeInitialized);
            } else if (action.equals(ACTION_DELETE)) {
                processStopRequest(false);
            } else if (action.equals(ACTION_PLAY_SPECIFIED)) {

                processPlaySpecifiedRequest();
            } else if (action.equals(ACTION_INIT)) {
                // Order matters here: state and the list are reset first, then the skip counter is
                // loaded for the new stream, listeners are told, progress ticks begin, and finally
                // the play/pause request plays index 0, because cState is now STOPPED.
                afterDestroyState = InitState.SHOULD_BE_DESTROYED;
                isSubscriptionBought = ModelDelegate.isSubscriptionBought();
                currentSongIndex = 0;
                cState = State.STOPPED;
                pState = PlayerState.INITIALIZATION;

                Bundle bundle = intent.getExtras();
                // A missing list becomes empty. playSong would then fail on get(0), since no song
                // is there to play.
                currentList = bundle.getParcelableArrayList(CURRENT_SONGS_LIST);
                if (currentList == null) {
                    currentList = new ArrayList<>();
                }
                currentStream = bundle.getParcelable(CURRENt_STREAM);

                // The skip counter is set up only for a stream without a subscription; for anyone
                // else skips are never counted.
                if (currentStream != null && !isSubscriptionBought) {
                    initSkipCounter();
                    Intent initIntent = new Intent(SKIP_INIT_BROADCAST);
                    initIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(initIntent);
                }

                Intent prepareIntent = new Intent(PREPARED_AFTER_INIT_BROADCAST_ACTION);
                prepareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(prepareIntent);
                // Progress ticks start here and keep running through pauses and song changes until
                // onDestroy stops them.
                scheduleSeekbarUpdate();

                processPlayPauseRequest();
            }
        }
        return START_STICKY;

    }

    /**
     * Loads the counter saved for this stream, or makes a new one, and stamps its start time on
     * first use. Example: a counter stamped 3,700,000 ms ago has passed SKIP_PERIOD, so its skips
     * are set back to 10; mills is left unchanged here, and checkSkipTimer renews it.
     */
    private void initSkipCounter() {
        Key key = new Key(currentStream.getId(), currentStream.getType());
        mSkipMap = new HashMap<>(ModelDelegate.getSkipMap());
        if (mSkipMap.get(key) != null) {
            mSkipCounter = mSkipMap.get(key);
        } else {
            mSkipCounter = new SkipCounter();
        }
        if (mSkipCounter != null) {
            long mills = System.currentTimeMillis();
            if (mSkipCounter.mills == 0) {
                mSkipCounter.mills = mills;
            }
            if (mills - mSkipCounter.mills >= SKIP_PERIOD) {
                mSkipCounter.skips = 10;
            }
        }
    }

    /**
     * Decides which player every later play, pause, seek and position call uses: the
     * ExoMediaPlayer pair online or mPlayer offline.
     */
    public static void setOfflineMode(boolean isOffline){
        if (isOffline){
            mode = Mode.offline;
        }else{
            mode = Mode.online;
        }


    }
    public static boolean isOffline(){
        return mode == Mode.offline;
    }

    /**
     * Only works when an auth token exists. The toggle is local; the like itself goes to the
     * server when the song changes, in processPlaySpecifiedRequest.
     */
    void processLike(){
        if (!TextUtils.isEmpty(ModelDelegate.getAuthToken())) {
            if (prefState == PreferenceState.LIKE_RELEASE) {
                prefState = PreferenceState.LIKE;
            } else {
                prefState = PreferenceState.LIKE_RELEASE;
            }

            sendBroadcast(new Intent(LIKE_BROADCAST_UI_ACTION));
            newNotification();
        }
    }

    void processDislike() {
        if (!TextUtils.isEmpty(ModelDelegate.getAuthToken())) {
            Intent intent = new Intent(DISLIKE_BROADCAST_UI_ACTION);
            // The broadcast carries the song being banned, under the CURRENt_STREAM key.
            intent.putExtra(CURRENt_STREAM, getCurrentSong());
            sendBroadcast(intent);
            // The ban is sent through processTask; if a TrackTask is already running, the ban is
            // dropped.
            processTask(TrackTask.Task.BAN_SONG, getCurrentSong().getId(), currentStream);

            //removing tracks from list if we have enough queue
            int songIndex = getCurrentSongIndex();
            int size = getCurrentSongList().size();
            if (songIndex < size - 3) {   // +3 because we have (prepare+start) for previous and current song
                ArrayList<Song> residuaryList = new ArrayList<>();

                // Example: index 5 in 20 songs (5 < 17) keeps indexes 0 to 6, because index 6 is
                // already loaded in the standby player. Then indexes 7 to 19 are appended with
                // every copy of the banned song removed.
                residuaryList.addAll(getCurrentSongList().subList(songIndex + 2, size));

                //удаляем текущий трек
                residuaryList.removeAll(Collections.singleton(getCurrentSong()));
                //по сути просто удаляем лишние треки после добавления на текущий
                ArrayList<Song> newList = new ArrayList<>(getCurrentSongList().subList(0, songIndex + 2));
                newList.addAll(residuaryList);
                currentList = newList;
            }
            // Skips to the next song, so the ban also uses up one limited skip when there is no
            // subscription.
            processNextRequest();
        }
    }

    /**
     * Seeks are ignored while a song prepares, because neither player can seek reliably then.
     */
    void processSeekTo(int mills){
        if (cState != State.PREPARING) {
            seekTo(mills);
        }
    }
    private void seekTo(int mills){
        if (!isOffline()) {
            mp.seekTo(mills);
        } else {
            mPlayer.seekTo(mills);
        }
    }

    /**
     * The executor thread only posts to mHandler, so mUpdateProgressTask runs on the handler's
     * thread. Any earlier schedule is cancelled first, so only one tick stream runs; after
     * onDestroy shuts the executor down, nothing is scheduled.
     */
    private void  scheduleSeekbarUpdate() {
        stopSeekbarUpdate();
        if (!executorService.isShutdown()) {
            mScheduleFuture = executorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(mUpdateProgressTask);
                }
            }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopSeekbarUpdate() {
        // cancel(false) lets a tick that is already running finish.
        if (mScheduleFuture != null)
            mScheduleFuture.cancel(false);
    }

    /**
     * Unlike play/pause, this only ever pauses: PAUSED, STOPPED or PREPARING are left as they are.
     */
    private void  processPauseRequest() {
        if (cState != State.RETRIEVING) {
            if (cState == State.PLAYING) {
                // Pause media player and cancel the 'foreground service' state.
                cState = State.PAUSED;
                sendBroadcast(PAUSE_BROADCAST_UI_ACTION);
                newNotification();
                pause();
                relaxResources(false); // while paused, we always retain the MediaPlayer
                giveUpAudioFocus();
            }
        }
    }
    private void pause(){
        if (!isOffline()) {
            mp.pause();
        } else {
            mPlayer.pause();
        }
    }

    /**
     * State machine for the toggle: STOPPED plays the current index, PAUSED resumes, and PLAYING
     * pauses. RETRIEVING and PREPARING do nothing, so a tap while a song loads is ignored.
     */
    private void  processPlayPauseRequest() {

        if (cState != State.RETRIEVING) {
            if (cState == State.STOPPED) {
                // If we're stopped, just go ahead to the next song and start playing
                tryToGetAudioFocus();
                playSong(currentSongIndex);
            } else if (cState == State.PAUSED) {
                // If we're paused, just continue playback and restore the 'foreground service' state.
                cState = State.PLAYING;
                sendBroadcast(PLAY_BROADCAST_UI_ACTION);
                newNotification();
                tryToGetAudioFocus();
                configAndStartMediaPlayer();
            } else if (cState == State.PLAYING) {
                // If we're playing, pause
                cState = State.PAUSED;
                sendBroadcast(PAUSE_BROADCAST_UI_ACTION);
                newNotification();
                pause();
                relaxResources(false); // while paused, we always retain the MediaPlayer
                giveUpAudioFocus();
            }
        }
    }

    /**
     * Plays the song at currentSongIndex. Callers set the index first: next, previous and
     * completion move it by one, and dislike changes the list around it. While a song is still
     * PREPARING the request does nothing, apart from taking focus and checking the skip timer.
     */
    void  processPlaySpecifiedRequest() {
        tryToGetAudioFocus();
        checkSkipTimer();
        if (cState != State.PREPARING) {
            playSong(currentSongIndex);
            if (mode == Mode.online) {
                // The like belongs to the song before the one just started. Index 0 has no
                // previous song, so a like there is dropped when prefState is cleared.
                if (prefState == PreferenceState.LIKE && currentSongIndex > 0) {
                    int songId = getCurrentSongList().get(currentSongIndex - 1).getId();
                    new LikeTask(this, currentStream).execute(songId, currentStream.getId());//send like to server
                }
                prefState = PreferenceState.LIKE_RELEASE;
                newNotification();

                //если осталось мало песен в плейлисте и это не оффлайн плейлист,то загружаем следующие
                if (getCurrentSongList().size() - getCurrentSongIndex() < TRACK_THRESHOLD) {
                    // Example: 30 songs at index 12 leaves 18, which is under 20, so more tracks
                    // load. A load that is still running blocks a second one, and
                    // setLoadMoreTracksResult appends the result.
                    if (mLoadMoreTracksTask != null) {
                        if (mLoadMoreTracksTask.getStatus() != AsyncTask.Status.RUNNING) {
                            mLoadMoreTracksTask = new LoadMoreTracksTask(this, currentStream);
                            mLoadMoreTracksTask.execute();
                        }
                    } else {
                        mLoadMoreTracksTask = new LoadMoreTracksTask(this, currentStream);
                        mLoadMoreTracksTask.execute();
                    }
                }
            } else {
                newNotification();
            }
        }
    }

    /**
     * The timer is checked only while the standby player is not yet prepared. Once an hour has
     * passed, the allowance goes back to 10 and the window restarts now; SKIP_INIT_BROADCAST lets
     * listeners redraw the count.
     */
    private void checkSkipTimer() {
        if (!isSecondPrepared) {
            if (mSkipCounter == null) {
                initSkipCounter();
            }
            long mills = System.currentTimeMillis();
            if (mills - mSkipCounter.mills >= SKIP_PERIOD) {
                mSkipCounter.mills = mills;
                mSkipCounter.skips = 10;
                Intent renderIntent = new Intent(SKIP_INIT_BROADCAST);
                renderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(renderIntent);
            }
        }
    }

    /**
     * Always leaves the foreground and cancels the notification. The players are released and the
     * service stops only from PLAYING or PAUSED, so a stop during STOPPED or PREPARING keeps the
     * service running.
     */
    void  processStopRequest(boolean shouldBeInitialized) {
        processDeleteRequest();
        if (shouldBeInitialized) {
            afterDestroyState = InitState.SHOULD_BE_INITIALIZED;
            // Asks listeners to send ACTION_INIT again.
            sendBroadcast(new Intent(INIT_BROADCAST));
        } else {
            afterDestroyState = InitState.SHOULD_BE_DESTROYED;
        }
        if (cState == State.PLAYING || cState == State.PAUSED) {

            cState = State.STOPPED;

            // Give up Audio focus
            relaxResources(true);
            giveUpAudioFocus();
            // service is no longer necessary. Will be started again if needed.

            stopSelf();
        }
        cancelNotification();
    }
    /**
     * stopForeground(true) also removes the notification that was shown by startForeground.
     */
    void processDeleteRequest() {
        stopForeground(true);
    }

    /**
     * Steps back one song and wraps: from index 0 it goes to the last song.
     */
    void processPreviousRequest() {
        if (currentSongIndex == 0) {
            currentSongIndex = currentList.size() - 1;
        } else {
            currentSongIndex--;
        }

        processPlaySpecifiedRequest();
        sendBroadcast(PREVIOUS_BROADCAST_UI_ACTION);
    }

    /**
     * Online, a SKIP_SONG report is sent even when no skips remain and the song does not change.
     */
    void processNextRequest() {
        if (!isOffline()) {
            int song_id = getCurrentSong().getId();
            processTask(TrackTask.Task.SKIP_SONG, song_id, currentStream);
        }
        if (!isSubscriptionBought) { // without a subscription skips are limited
            checkSkipTimer();
            if (mSkipCounter == null) {
                initSkipCounter();
            }
            if (mSkipCounter.skips > 0) {//--skips && --skipCount in broadcast receiver
                // Wraps from the last song to index 0, so the queue loops.
                if (currentSongIndex == currentList.size() - 1) {
                    currentSongIndex = 0;
                } else {
                    currentSongIndex++;
                }

                processPlaySpecifiedRequest();

                // SkipCounterReceiver in this service receives this broadcast and takes one from
                // the allowance, so the count drops only after the skip has happened.
                Intent intent = new Intent(SKIP_UPDATE_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(intent);

                sendBroadcast(COMPLETION_BROADCAST_UI_ACTION);
            }
        } else {

            if (currentSongIndex == currentList.size() - 1) {
                currentSongIndex = 0;
            } else {
                currentSongIndex++;
            }

            processPlaySpecifiedRequest();
            sendBroadcast(COMPLETION_BROADCAST_UI_ACTION);
        }

    }

    /**
     * Once mp has switched, pauses whichever of the two online players is not mp. Nothing is
     * paused unless both exist and at least one is playing.
     */
    private void checkMutePlaying() {
        if(mp1 != null && mp2 != null){
            if((mp1.isPlaying() || mp2.isPlaying())&& mp != null){
                if(mp.equals(mp1)){
                    mp2.pause();
                }else
                if(mp.equals(mp2)){
                    mp1.pause();
                }
            }
        }
    }

    public static void setSubscriptionBought(boolean isSubscriptionBought) {
        MusicService.isSubscriptionBought = isSubscriptionBought;
    }

    //to player, new song is playing
    void playSong(int songIndex) {
        // The poster is loaded for getCurrentSong(), that is currentSongIndex. Every caller passes
        // that same index, so the picture matches songIndex.
        backgroundPictureBlur();
        cState = State.STOPPED;
        startReported = heardReported = false;
        // Frees the Wi-Fi lock but keeps the players, because the standby player may already hold
        // this song prepared.
        relaxResources(false); // release everything except MediaPlayer
        Song currentSong = currentList.get(songIndex);
        Song nextSong;
        // The song after the last one is index 0, matching the wrap-around in processNextRequest.
        if ((songIndex + 1) >= currentList.size()) {
            nextSong = currentList.get(0);
        } else {
            nextSong = currentList.get(songIndex + 1);
        }
        //current wowza_parameters
        String[] current_marks = currentSong.getMarks().split(",");

        // Marks are comma-separated integers: the first is the start and the last is the end.
        // Example: "1000,5000,9000" gives a start of 1000 and a duration of 8000. Fewer than two
        // marks gives 0 for both. A mark that is not an integer makes parseInt throw before the
        // try below is reached.
        int current_wowzaplaystart = 0;
        int current_wowzaplayduration = 0;
        if (current_marks.length >= 2) {
            current_wowzaplaystart = Integer.parseInt(current_marks[0]);
            current_wowzaplayduration = Integer.parseInt(current_marks[current_marks.length - 1]) - current_wowzaplaystart;
        }
        //next wowza_parameters
        String[] next_marks = nextSong.getMarks().split(",");
        int next_wowzaplaystart = 0;
        int next_wowzaplayduration = 0;
        if (next_marks.length >= 2) {
            next_wowzaplaystart = Integer.parseInt(next_marks[0]);
            next_wowzaplayduration = Integer.parseInt(next_marks[next_marks.length - 1]) - next_wowzaplaystart;
        }
        try {
            songTitle = currentSong.getTrack_name();
            songAuthor = currentSong.getPerformer();
            cState = State.PREPARING;

            if(!isOffline()) {
                // First song after init or after a full release: both players are reset, mp1 takes
                // the current song and mp2 the next one. The song plays once mp1's onPrepared
                // arrives.
                if (pState == PlayerState.INITIALIZATION) {

                    //init both players
                    createMediaPlayer1IfNeededWithReset(true);
                    createMediaPlayer2IfNeededWithReset(true);
                    // mp has to be set before checkMutePlaying, which pauses whichever player is
                    // not mp.
                    mp = mp1;
                    checkMutePlaying();
                    //init variable according to prepared state
                    isFirstPrepared = false;
                    isSecondPrepared = false;
                    pState = PlayerState.NEXT_SECOND;
                    cState = State.PREPARING;

                    sendBroadcast(PREPARING_F_PLAYER_BROADCAST_ACTION);
                    sendBroadcast(PREPARING_S_PLAYER_BROADCAST_ACTION);
                    //set parameters and prepare
                    mp1.setDataSource(true, constructHLSurl(currentSong.file_mp4, current_wowzaplaystart, current_wowzaplayduration), this);
                    mp2.setDataSource(false, constructHLSurl(nextSong.file_mp4, next_wowzaplaystart, next_wowzaplayduration), this);

                } else if (pState == PlayerState.NEXT_SECOND) {//first was played early

                    // mp2 already holds the song that followed the previous index, so it becomes
                    // the active player without a reset; mp1 is then reset and loaded with the
                    // following song.
                    pState = PlayerState.NEXT_FIRST;
                    createMediaPlayer2IfNeededWithReset(false);
                    mp = mp2;
                    checkMutePlaying();
                    //start playing initialized player or prepare it
                    if (isSecondPrepared) {
                        // The standby finished preparing earlier, so playback starts at once and
                        // PREPARING never shows.
                        mp.start();
                        startPlayAfterPreparing();
                    } else {
                        cState = State.PREPARING;
                    }
                    isFirstPrepared = false;

                    // This reset is safe only because mp now refers to mp2.
                    createMediaPlayer1IfNeededWithReset(true);
                    sendBroadcast(PREPARING_F_PLAYER_BROADCAST_ACTION);

                    mp1.setDataSource(false, constructHLSurl(nextSong.file_mp4, next_wowzaplaystart, next_wowzaplayduration), getApplicationContext());

                } else {//second was played early

                    // Mirror of the branch above: mp1 was standby and becomes active, and mp2 is
                    // reset and loaded with the next song.
                    pState = PlayerState.NEXT_SECOND;

                    createMediaPlayer1IfNeededWithReset(false);
                    mp = mp1;
                    checkMutePlaying();
                    //start playing initialized player or prepare it
                    if (isFirstPrepared) {
                        mp.start();
                        startPlayAfterPreparing();
                    } else {
                        cState = State.PREPARING;
                    }
                    isSecondPrepared = false;

                    createMediaPlayer2IfNeededWithReset(true);
                    sendBroadcast(PREPARING_S_PLAYER_BROADCAST_ACTION);


                    mp2.setDataSource(false, constructHLSurl(nextSong.file_mp4, next_wowzaplaystart, next_wowzaplayduration), getApplicationContext());
                }
            }else{
                // Offline plays only the current song; nothing is prepared ahead, and
                // onPrepared(MediaPlayer) starts it.
                createOfflinePlayer();
                mPlayer.setDataSource(constructInternalURL(currentSong.file_mp4));
                cState = State.PREPARING;
                mPlayer.prepareAsync();
                sendBroadcast(PREPARING_BROADCAST_ACTION);
            }
            // This acquire pairs with the release in relaxResources(false) at the start of each
            // playSong, so each song holds the lock once.
            wifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing prepares the song (its file can't be read, or its name gives no streaming
            // address): left PREPARING, the service would ignore every later request.
            if (isOffline()) {
                // Offline the failure just returns to STOPPED; online, onError reports it and
                // stops the service.
                cState = State.STOPPED;
            } else {
                onError(mp, e);
            }
        }
    }

    /**
     * The request is made only when focus is not already held; mAudioFocus changes only if the
     * helper grants it.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Applies mAudioFocus to the active player. With no focus and no ducking it pauses but leaves
     * cState at PLAYING, so onGainedAudioFocus can resume later. With duck-only focus it plays
     * muted or quiet, and with full focus it plays at full volume.
     */
    void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            if (isPlaying()) {
                pause();
            }
        } else {
            if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
                setMute(true);
            } else {
                setMute(false);
            }
            // mp is checked first whatever the mode, but start() itself picks the player by mode.
            if (mp != null) {
                if (!mp.isPlaying()) {
                    start(); // we're ok to continue playing
                }
            } else if (mPlayer != null) {
                if (!mPlayer.isPlaying()) {
                    start();
                }
            }
        }
    }

    private void start(){
        if (!isOffline()) {
            if (mp != null)
                mp.start();
        } else {
            if (mPlayer != null) {
                mPlayer.start();
            }
        }

    }

    /**
     * Online ducking mutes the player fully through setMute; offline it lowers the volume to
     * DUCK_VOLUME, 0.1 of full.
     */
    private void setMute(boolean mute){
        if(!isOffline()){
            mp.setMute(mute);
        }else{
            if(mute){
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }else{
                mPlayer.setVolume(1,1);
            }
        }
    }

    /**
     * Releases resources used by the service for playback: the wifi lock and
     * possibly the players.
     *
     * @param releaseMediaPlayer Indicates whether the players should also be released or not
     */
    void relaxResources(boolean releaseMediaPlayer) {
        // A full release also resets the index to 0, and the player state, so the next song
        // prepares both players afresh. releaseHelperPlayers frees both mp1 and mp2, one of which
        // mp pointed to.
        if (releaseMediaPlayer && mp != null) {
            // mp is reset and released here and set to null; releaseHelperPlayers then releases
            // mp1 and mp2, the objects mp had pointed to.
            mp.reset();
            mp.release();
            mp = null;

            releaseHelperPlayers();
            currentSongIndex = 0;
            pState = PlayerState.INITIALIZATION;
        }
        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;

            currentSongIndex = 0;
        }
        // The lock is released on every call, full or partial, and only when held, so a call with
        // no lock held does nothing.
        if (wifiLock.isHeld()) wifiLock.release();
    }

    /**
     * Clears both static fields so the next createMediaPlayer*IfNeededWithReset builds fresh
     * players.
     */
    void releaseHelperPlayers(){
        if(mp1 != null){
            mp1.release();
            mp1 = null;
        }
        if(mp2 != null){
            mp2.release();
            mp2 = null;
        }
    }

    /**
     * mAudioFocus becomes NoFocusNoDuck only when the helper reports that the abandon succeeded.
     */
    void giveUpAudioFocus() {

        if (mAudioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;

    }

    /**
     * At the last song, playback stops: relaxResources(true) resets the index to 0 and the service
     * stops itself. Otherwise the next song is played.
     */
    private void completion(){
        // Shared by both player types. Completion never wraps to index 0, unlike next and
        // previous.
        if ((currentSongIndex + 1) >= currentList.size()) {
            cState = State.STOPPED;
            relaxResources(true);
            giveUpAudioFocus();
            stopSelf();
            Intent intent = new Intent(OFFLINE_COMPLETION_LISTENING_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent);
        } else {
            currentSongIndex++;
            processPlaySpecifiedRequest();
        }
        // Sent in both cases, so listeners refresh after a stop as well as after an advance.
        sendBroadcast(COMPLETION_BROADCAST_UI_ACTION);
    }

    /**
     * Called by a player when its playback has completed.
     * Only the currently active player moves the playlist on.
     *
     * @param mp player that reached end of file
     */
    @Override
    public void onCompletion(ExoMediaPlayer mp) {
        if (this.mp !=null && this.mp.equals(mp)) {
            completion();
        }
    }

    /**
     * Called by a player when the media is ready for playback.
     *
     * @param mp
     */
    //called, when player is inited
    @Override
    public void onPrepared(ExoMediaPlayer mp) {

        // The active player is known from pState. In NEXT_SECOND, mp1 is active, so an mp1 prepare
        // starts playback and an mp2 prepare only marks the standby as ready for the next switch.
        // NEXT_FIRST is the mirror. INITIALIZATION never reaches here, because playSong changes
        // pState before it prepares anything.
        if (pState == PlayerState.NEXT_SECOND) {//first was played early
            if (mp.equals(mp1)) {//was prepared first, set 2 prepared or go to change sound
                sendBroadcast(PREPARED_F_PLAYER_BROADCAST_ACTION);
                startPlayAfterPreparing();
            } else {//was prepared second for playing after first
                sendBroadcast(PREPARED_S_PLAYER_BROADCAST_ACTION);
                isSecondPrepared = true;
            }
        } else
        if (pState == PlayerState.NEXT_FIRST) {
            if (mp.equals(mp2)) {//was prepared first, change sound
                sendBroadcast(PREPARED_S_PLAYER_BROADCAST_ACTION);
                startPlayAfterPreparing();
            } else {
                sendBroadcast(PREPARED_F_PLAYER_BROADCAST_ACTION);
                isFirstPrepared = true;
            }
        }
    }

    /**
     * Sets PLAYING before configAndStartMediaPlayer, so the notification built next shows the
     * pause icon.
     */
    void startPlayAfterPreparing() {
        cState = State.PLAYING; // the MediaPlayer was prepared so now we're PLAYING
        configAndStartMediaPlayer();

        // Note that since we're already in the 'started' state, this will just change the icon
        // in the notification. The service is already in the foreground.
        newNotification();
    }

    //called, when error occurs
    @Override
    public void onError(ExoMediaPlayer mp, Exception e) {
        // The error text is sent off first. cState is then set to PLAYING so that
        // processStopRequest passes its PLAYING-or-PAUSED check and calls stopSelf; without that,
        // a failure during PREPARING would leave the service running.
        new SendToServerAsync().execute(e.toString());
        cState = State.PLAYING;
        relaxResources(true);
        giveUpAudioFocus();
        processStopRequest(false);
    }

    /**
     * The report is sent off the main thread. Any failure while sending is printed and ignored, so
     * reporting never affects playback.
     */
    private class SendToServerAsync extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String stacktrace = params[0];
            try {
                ServInt.sendToServer(stacktrace);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Offline has one player, so every completion moves the playlist on.
        completion();
    }

    /**
     * Called by MediaPlayer when the media file is ready for playback.
     *
     * @param player The MediaPlayer that is ready for playback
     */
    //called, when player is inited
    @Override
    public void onPrepared(MediaPlayer player) {

        // startPlayAfterPreparing applies the current focus, so a song that finishes preparing
        // while focus is lost does not play aloud.
        sendBroadcast(PREPARED_BROADCAST_ACTION);
        startPlayAfterPreparing();

    }

    //called, when error occurs
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards. The service keeps running, in STOPPED.
        cState = State.STOPPED;
        relaxResources(true);
        giveUpAudioFocus();
        return true; // true indicates we handled the error
    }

    /**
     * Receives the SKIP_UPDATE_BROADCAST sent by processNextRequest and takes one from the
     * allowance. Example: 1 skip left becomes 0, which sends SKIP_DISABLE_BROADCAST; 3 becomes 2,
     * which sends SKIP_ENABLE_BROADCAST. At 0 nothing changes and nothing is saved.
     */
    private class SkipCounterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isSubscriptionBought && intent != null) {
                if (mSkipCounter == null) {
                    initSkipCounter();
                }
                if (mSkipCounter.skips > 0) {
                    mSkipCounter.skips--;
                    if (mSkipCounter.skips == 0) {
                        sendBroadcast(SKIP_DISABLE_BROADCAST);
                    } else {
                        sendBroadcast(SKIP_ENABLE_BROADCAST);
                    }
                    Intent renderIntent = new Intent(SKIP_INIT_BROADCAST);
                    renderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(renderIntent);

                    saveSkipMap();
                }
            }
        }
    }

    /**
     * Stores the live counter under the current stream's key, then hands the map to ModelDelegate
     * and persists it, so the allowance survives restarts. This needs currentStream to be set.
     */
    private void saveSkipMap() {
        if (mSkipMap != null) {
            Key key = new Key(currentStream.getId(), currentStream.getType());
            mSkipMap.put(key, mSkipCounter);
            ModelDelegate.setSkipMap(mSkipMap);
            SettingsHelper.saveSkipMap(MusicService.this);
        }
    }

    private SkipCounterReceiver mSkipCounterReceiver;

    @Override
    public void setLikeResult(ArrayList<Song> result) {
        if (result != null) {
            if (result.size() > 0) {
                int songIndex = getCurrentSongIndex();
                int size = getCurrentSongList().size();
                if (songIndex < size - 3) {   // +3 because we have (prepare+start) for previous and current song

                    //по сути просто удаляем лишние треки после добавления на текущий
                    ArrayList<Song> newList = new ArrayList<>(getCurrentSongList().subList(0, songIndex + 2));
                    newList.addAll(result);
                    currentList = newList;
                }
            }
            // The adapter update goes out whenever the result is not null, even when it is empty
            // or the queue was not changed.
            Intent intent = new Intent("ru.alrelia.update_adapter_receiver");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent);
        }
    }

    @Override
    public void setLoadMoreTracksResult(ArrayList<Song> result) {
        // Appends after the whole current queue; a null or empty result leaves the queue
        // unchanged.
        if (result != null && result.size() > 0) {
            ArrayList<Song> newList = new ArrayList<>(getCurrentSongList());
            newList.addAll(result);
            currentList = newList;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resumes only when cState is PLAYING. A song paused by the user stays paused when focus
     * returns.
     */
    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings
        if (cState == State.PLAYING) {
            configAndStartMediaPlayer();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // isPlaying() here is the static cState check, not the player's own state, so this reacts
        // whenever the service is in PLAYING and the player for a mode exists.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if ((mp != null && isPlaying()) || (mPlayer != null && isPlaying()))
            configAndStartMediaPlayer();
    }

    /**
     * Sends the action with no category; receivers that filter on CATEGORY_DEFAULT do not get
     * these.
     */
    private void  sendBroadcast(String action){
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void cancelNotification() {
        stopForeground(true);
        mNotificationManager.cancel(NOTIFICATION_ID);
        // Resetting to background makes the next newNotification treat PLAYING as a change and
        // call startForeground again.
        mNotifyMode = NOTIFY_MODE_BACKGROUND;  // make sure next time we show, we will really show it up.
    }

    /**
     * Update and show the ongoing notification in the status bar.
     */
    private void newNotification() {
        // When Utilities.isLollipop() is true, the service is in the foreground only while
        // PLAYING; in other states the notification is posted with notify, so it can be swiped
        // away, which leads to mNotificationDeleteReceiver. When it is false, every update uses
        // startForeground.
        if (Utilities.isLollipop()) {
            int newNotifyMode;
            if (cState == State.PLAYING) {
                newNotifyMode = NOTIFY_MODE_FOREGROUND;
            } else {
                newNotifyMode = NOTIFY_MODE_BACKGROUND;
            }
            if (mNotifyMode != newNotifyMode) {
                if (mNotifyMode == NOTIFY_MODE_FOREGROUND) {
                        // Inside this branch Utilities.isLollipop() is true, so the argument is
                        // false and the notification stays up while the service leaves the
                        // foreground.
                        stopForeground(!Utilities.isLollipop());
                }
            }
            mNotifyMode = newNotifyMode;
            if (mNotifyMode == NOTIFY_MODE_FOREGROUND){
                startForeground(NOTIFICATION_ID, buildNotification());
            } else {
                mNotificationManager.notify(NOTIFICATION_ID, buildNotification());
            }
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification(){

        // Builds both layouts fresh each time, taking title, state, like and pictures from the
        // fields at the moment of the call.
        RemoteViews simpleContentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_notification);
        RemoteViews expandedView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.big_notification);

        Intent intent = new Intent(NOTIFICATION_DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Swiping the notification away sends NOTIFICATION_DELETED_ACTION with CATEGORY_DEFAULT,
        // which matches the filter in registerReceivers.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(songTitle)
                .setDeleteIntent(deleteIntent);

        // The extra lets MainActivity tell that it was opened from the notification, and the back
        // stack from addParentStack gives that activity its usual parents.
        final Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        resultIntent.putExtra(FROM_NOTIFICATION, FROM_NOTIFICATION);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        setListeners(simpleContentView);
        setListeners(expandedView);

        // The custom collapsed layout is set only when Utilities.isLollipop() is true; otherwise
        // the builder's default collapsed view stays and only the expanded view is custom.
        if (Utilities.isLollipop()) {
            notification.contentView = simpleContentView;
        }
        notification.bigContentView = expandedView;
        // Only PAUSED shows the play icon; STOPPED and PREPARING show pause.
        if (cState == State.PAUSED) {
            if (Utilities.isLollipop()) {
                notification.contentView.setImageViewResource(R.id.btnPausePlay, R.mipmap.play);
            }
            notification.bigContentView.setImageViewResource(R.id.btnPausePlay, R.mipmap.play);
        } else {
            if (Utilities.isLollipop()) {
                notification.contentView.setImageViewResource(R.id.btnPausePlay, R.mipmap.pause);
            }
            notification.bigContentView.setImageViewResource(R.id.btnPausePlay, R.mipmap.pause);
        }
        //like
        if (prefState == PreferenceState.LIKE) {
            // like_2 marks a pending like and like_1 the released state.
            notification.bigContentView.setImageViewResource(R.id.btn_like, R.mipmap.like_2);
        } else {
            notification.bigContentView.setImageViewResource(R.id.btn_like, R.mipmap.like_1);
        }
        //big picture
        if (currentBlurBitmap != null) {
            if (Utilities.isLollipop()) {
                notification.contentView.setImageViewBitmap(R.id.notification_background, currentBlurBitmap);
            }
            notification.bigContentView.setImageViewBitmap(R.id.notification_background, currentBlurBitmap);
        }
        //small picture
        if (currentPerformerBitmap != null) {
            if (Utilities.isLollipop()) {
                notification.contentView.setImageViewBitmap(R.id.notification_performer, currentPerformerBitmap);
            }
            notification.bigContentView.setImageViewBitmap(R.id.notification_performer, currentPerformerBitmap);
        }

        // Offline, like and dislike are hidden because they need the server, and the back button
        // is shown; online the back button is hidden.
        if (mode == Mode.offline) {
            notification.bigContentView.setViewVisibility(R.id.dislike_container, View.GONE);
            notification.bigContentView.setViewVisibility(R.id.like_container, View.GONE);
            notification.bigContentView.setViewVisibility(R.id.back_container, View.VISIBLE);

            if (Utilities.isLollipop()) {
                notification.contentView.setViewVisibility(R.id.back_container, View.VISIBLE);
            }

        } else {
            notification.bigContentView.setViewVisibility(R.id.back_container, View.GONE);

            if (Utilities.isLollipop()) {
                notification.contentView.setViewVisibility(R.id.back_container, View.GONE);
            }
        }

        notification.bigContentView.setTextViewText(R.id.textSongName, songTitle);
        notification.bigContentView.setTextViewText(R.id.textAlbumName, songAuthor);

        //for lollipop
        if (Utilities.isLollipop()) {
            notification.contentView.setTextViewText(R.id.textSongName, songTitle);
            notification.contentView.setTextViewText(R.id.textAlbumName, songAuthor);

            notification.bigContentView.setViewVisibility(R.id.delete_notify, View.GONE);
        }

        // Sets the flags field outright rather than adding to it.
        notification.flags = Notification.FLAG_INSISTENT;


        return notification;
    }

    public static Bitmap getCurrentBlurBitmap(){
        return currentBlurBitmap;
    }
    /**
     * Each button has its own action, so the six PendingIntents stay distinct even though they all
     * use request code 0; FLAG_UPDATE_CURRENT refreshes them when the notification is rebuilt. The
     * delete button sends DELETE_BROADCAST.
     */
    public void setListeners(RemoteViews view){
        Intent playPause = new Intent(PLAY_PAUSE_BROADCAST);
        Intent next = new Intent(NEXT_BROADCAST);
        Intent stop = new Intent(DELETE_BROADCAST);
        Intent like = new Intent(LIKE_BROADCAST);
        Intent dislike = new Intent(DISLIKE_BROADCAST);
        Intent prev = new Intent(PREVIOUS_BROADCAST);

        //set Like&Dislike
        PendingIntent pDislike = PendingIntent.getBroadcast(getApplicationContext(), 0, dislike, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn_dislike, pDislike);

        PendingIntent pLike = PendingIntent.getBroadcast(getApplicationContext(), 0, like, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn_like, pLike);

        PendingIntent pPlayPause = PendingIntent.getBroadcast(getApplicationContext(), 0, playPause, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnPausePlay, pPlayPause);

        PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn_next, pNext);

        PendingIntent pStop = PendingIntent.getBroadcast(getApplicationContext(), 0, stop, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.delete_notify, pStop);

        PendingIntent pPrev = PendingIntent.getBroadcast(getApplicationContext(), 0, prev, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn_back, pPrev);
    }

    @Override
    public void onDestroy() {
        // Receivers and ticks stop first so no broadcast or tick reaches a service being torn
        // down; the players are then fully released.
        unregisterReceivers();
        stopSeekbarUpdate();
        executorService.shutdown();
        cState = State.STOPPED;
        relaxResources(true);
        giveUpAudioFocus();
        serviceInUse = false;
        // After this check afterDestroyState is always SHOULD_BE_DESTROYED when the service ends.
        if (afterDestroyState == InitState.SHOULD_BE_INITIALIZED) {
            afterDestroyState = InitState.SHOULD_BE_DESTROYED;
        }
        // Only a running load is cancelled. A finished task is left as it is, and its result was
        // already applied.
        if (mLoadMoreTracksTask != null && mLoadMoreTracksTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadMoreTracksTask.cancel(true);
            mLoadMoreTracksTask = null;
        }
        super.onDestroy();
    }

    /**
     * Returns 0 when no player exists for the current mode.
     */
    public static long getCurrentPosition(){
        long position = 0;
        if(!isOffline()){
            if(mp != null) {
                position = mp.getCurrentPosition();
            }
        }else{
            if(mPlayer != null){
                position = mPlayer.getCurrentPosition();
            }
        }
        return position;
    }

    //проверка на состояние PREPARING
    public static boolean isPrepared(){
        // True in every state except PREPARING, including RETRIEVING and STOPPED, when there may
        // be no player at all.
        return (cState!=State.PREPARING);
    }

    /**
     * Returns 0 when no player exists for the current mode; the tick's two-thirds check then
     * compares against 0.
     */
    public static int getDuration(){
        int duration = 0;
        if(!isOffline()){
            if(mp != null) {
                duration = mp.getDuration();
            }
        }else{
            if(mPlayer != null){
                duration = mPlayer.getDuration();
            }
        }
        return duration;
    }

    /**
     * Reports cState, not the player: during a focus-loss pause it stays true.
     */
    public static boolean isPlaying() {
        return cState == State.PLAYING;
    }

    /**
     * Created when the service is constructed, so it posts to the thread that constructs it, which
     * is where mUpdateProgressTask then runs.
     */
    private Handler mHandler = new Handler();

    /**
     * Loads the poster of the current song to build the notification pictures.
     */
    private void backgroundPictureBlur(){
        // Listeners get PREPARING_BLUR now and PREPARED_BLUR once LoadTarget has built both
        // pictures and refreshed the notification.
        sendBroadcast(PREPARING_BLUR_BROADCAST_ACTION);
        PicassoCache.getPicassoInstance(this).load(FILE_DOMAIN + getCurrentSong().getPoster()).into(mTarget);
    }

    /**
     * Redraws src with the given alpha out of 255. The CONSTANT_DEFAULT_ALPHA (110) used below
     * gives about 43% opacity.
     */
    private Bitmap makeTransparent(Bitmap src, int value) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap transBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transBitmap);
        canvas.drawARGB(0, 0, 0, 0);
        // config paint
        Paint paint = new Paint();
        paint.setAlpha(value);
        canvas.drawBitmap(src, 0, 0, paint);
        return transBitmap;
    }

    /**
     * Draws an oval that fills the bounds, then draws the bitmap with SRC_IN, so only pixels
     * inside the oval are kept. A square source gives a circle and any other shape gives an
     * ellipse.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Turns the loaded poster into the round small picture right away and into the blurred
     * background once BlurBehind reports back; the notification is rebuilt only after the blur.
     */
    private class LoadTarget implements Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            currentPerformerBitmap = getCircleBitmap(bitmap);

            // Blur radius 25; the blurred result is then redrawn with
            // BlurBehind.CONSTANT_DEFAULT_ALPHA.
            BlurBehind.getInstance().withRadius(25).execute(MusicService.this, bitmap, new OnBlurCompleteListener() {
                @Override
                public void onBlurComplete(BitmapDrawable background) {
                    //semi-transparent blurred background

                    currentBlurBitmap = makeTransparent(background.getBitmap(), BlurBehind.CONSTANT_DEFAULT_ALPHA);
                    newNotification();
                    sendBroadcast(PREPARED_BLUR_BROADCAST_ACTION);
                }
            });
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed load falls back to the bundled ava_0 image and goes through the same round
            // and blur steps, so the notification still gets pictures.
            Bitmap bitmap =((BitmapDrawable)getResources().getDrawable(R.mipmap.ava_0)).getBitmap();
            currentPerformerBitmap = getCircleBitmap(bitmap);

            BlurBehind.getInstance().withRadius(25).execute(MusicService.this, bitmap, new OnBlurCompleteListener() {
                @Override
                public void onBlurComplete(BitmapDrawable background) {
                    //semi-transparent blurred background

                    currentBlurBitmap = makeTransparent(background.getBitmap(), BlurBehind.CONSTANT_DEFAULT_ALPHA);
                    newNotification();
                    sendBroadcast(PREPARED_BLUR_BROADCAST_ACTION);
                }
            });
        }

        /**
         * No placeholder is shown; the earlier pictures stay until the new ones are ready.
         */
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }


    /**
     * Throws if currentSongIndex is outside the list, for example when the list is empty.
     */
    public static Song getCurrentSong() {
        return currentList.get(currentSongIndex);
    }
    public static SkipCounter getSkipCounter() {
        return mSkipCounter;
    }

    /**
     * At most one TrackTask runs at a time. A request made while one is RUNNING is dropped, not
     * queued, so a SKIP_SONG right after a BAN_SONG can be lost.
     *
     * @return whether the task was started, not dropped
     */
    private boolean processTask(TrackTask.Task task, int song_id, GenericStream stream) {
        if (mTrackTask != null) {
            if (mTrackTask.getStatus() != AsyncTask.Status.RUNNING) {
                mTrackTask = new TrackTask(task, stream);
                mTrackTask.execute(song_id);
                return true;
            }
        } else {
            mTrackTask = new TrackTask(task, stream);
            mTrackTask.execute(song_id);
            return true;
        }
        return false;
    }
    /**
     * Online it joins the media domain and the file name; offline it points to the file under the
     * app's cache directory in music_files. The start and duration arguments are not used.
     */
    private String constructRTSPurl(String file_mp4, int wowzaplaystart, int wowzaplayduration){
        String RTSPurl;
        if(mode == Mode.online) {
            RTSPurl = "http://media.example/"+file_mp4;
        }else{
            RTSPurl = getApplicationContext().getCacheDir()+"/music_files/"+ file_mp4;
        }
        return RTSPurl;
    }
    /**
     * Offline songs have to be stored under cacheDir/music_files/ with their file_mp4 name.
     */
    private String constructInternalURL(String file_mp4) {
        return getApplicationContext().getCacheDir() + "/music_files/" + file_mp4;
    }

    private String constructHLSurl(String file_mp4, int wowzaplaystart, int wowzaplayduration){
        // The name is split into three 3-character folders ahead of the full name. Example:
        // "abcdefghi1.mp4" gives "mp4:abc/def/ghi/abcdefghi1.mp4/playlist.m3u8" plus the two mark
        // parameters. A name shorter than 9 characters throws, and playSong catches that.
        String host = "http://203.0.113.5:1935/alrelia/_definst_/";
        return host +"mp4:"+file_mp4.substring(0, 3)+"/"+file_mp4.substring(3, 6)+"/"+file_mp4.substring(6, 9)+"/"+file_mp4+"/playlist.m3u8?wowzaplaystart="+wowzaplaystart+"&wowzaplayduration="+wowzaplayduration;
    }

    // sends progress ticks and reports start/heard events for the current song
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            // Nothing runs while a song prepares. The progress broadcast goes out only while
            // PLAYING, but the reporting below also runs while paused.
            if (isPrepared()) {
                if (cState == State.PLAYING) {
                    sendBroadcast(TIMER_PROGRESS_BROADCAST_ACTION);
                }
                //task for watching song
                long currentDuration = getCurrentPosition();
                long totalDuration = getDuration();
                //start watching when track has begun
                if (currentDuration / 1000 == 0) {
                    // START_SONG fires while the position is under 1000 ms. A report dropped
                    // because another task is busy stays unsent, so the next tick in that second
                    // tries again.
                    if (!startReported) {
                        int song_id = getCurrentSong().getId();
                        startReported = processTask(TrackTask.Task.START_SONG, song_id, currentStream);
                    }
                } else
                //heard when 2/3 of track has played
                if (currentDuration / 1000 == totalDuration / 1000 * 2 / 3) {
                    // Example: a duration of 180,500 ms gives 180 s, and 180 * 2 / 3 = 120 s, so
                    // HEARD_SONG fires while the position is between 120,000 and 120,999 ms. A
                    // seek past that second misses the report for that song.
                    if (!heardReported) {
                        int song_id = getCurrentSong().getId();
                        heardReported = processTask(TrackTask.Task.HEARD_SONG, song_id, currentStream);
                    }
                }
            }
        }
    };
    /**
     * A single thread is enough because it only posts ticks to mHandler; onDestroy shuts it down,
     * and scheduleSeekbarUpdate checks for that.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * This receiver is called when the notification is deleted.
     */
    private final BroadcastReceiver mNotificationDeleteReceiver = new BroadcastReceiver() {
        // Passes the swipe on as DELETE_BROADCAST for other listeners, then stops without asking
        // for re-init.
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent deleteBroadcast = new Intent(DELETE_BROADCAST);
            deleteBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(deleteBroadcast);
            processStopRequest(false);
        }
    };

    /**
     * Static, so code with no reference to the service can check whether an instance exists.
     */
    public static boolean isServiceInUse() {
        return serviceInUse;
    }
}
