/*
 * Runs the sliding player panel: it expands or collapses the panel in MainActivity.mContent, turns
 * taps into MusicService intent actions, and keeps the pager, icons, backgrounds, timer and skip
 * text in step with broadcasts registered on the activity from onCreate to onDestroy. An online
 * stream arrives as a stream extra, InitStreamAsync fetches its songs under a 15-second timer,
 * stores them in ModelDelegate and sends the service STOP with a re-init flag; on the init
 * broadcast the fragment sends INIT with those songs, and on the prepared-after-init broadcast
 * showPlayer builds the player. Offline items and notification re-entry take shorter paths.
 */
package ru.alrelia.subfragment;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import ru.alrelia.R;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.adapter.RadioListFragmentAdapter;
import ru.alrelia.custom.circleimageview.CircleImageView;
import ru.alrelia.custom.pager.CViewPager;
import ru.alrelia.custom.seekbar.seekbarcircle.SeekCircle;
import ru.alrelia.data.GenericStream;
import ru.alrelia.data.LoadedItem;
import ru.alrelia.data.Performer;
import ru.alrelia.data.SearchResult;
import ru.alrelia.data.Song;
import ru.alrelia.data.StreamFilter;
import ru.alrelia.fragment.dialogfragment.DownloadStreamDialog;
import ru.alrelia.fragment.dialogfragment.GenresFilterDialog;
import ru.alrelia.fragment.dialogfragment.MessageDialog;
import ru.alrelia.fragment.dialogfragment.PlayerStationDialog;
import ru.alrelia.fragment.dialogfragment.PlayerToFavoritesDialog;
import ru.alrelia.fragment.dialogfragment.ProgressDialog;
import ru.alrelia.fragment.dialogfragment.ToRegisterDialog;
import ru.alrelia.model.SkipCounter;
import ru.alrelia.service.DownloadTrackService;
import ru.alrelia.service.MusicService;
import ru.alrelia.task.TrackTask;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.PicassoCache;
import ru.alrelia.util.ServInt;
import ru.alrelia.util.Stream;
import ru.alrelia.util.Utilities;

public class QuickControlsFragment extends Fragment implements OnBackPressedListener {

    /**
     * Length in milliseconds of each background cross-fade; over 2000 ms an alpha run from 255 to
     * 0 moves by one step roughly every 7.8 ms.
     */
    private static final int ANIM_LAYER_DURATION = 2000;
    /**
     * Every receiver field below is created and registered on the activity in registerReceivers,
     * called from onCreate, and passed to unregisterReceivers from onDestroy, which skips any that
     * are still null.
     */
    private PreparedMusicBroadcast mPreparedMusicBroadcast;
    private PreparedMusicAfterInitBroadcast mPreparedMusicAfterInitBroadcast;
    private AnimationDownloadBroadcast mAnimationDownloadBroadcast;
    private CancelMusicForegroundBroadcast mCancelMusicForegroundBroadcast;
    private ChangeMusicStateBroadcast mChangeMusicStateBroadcast;
    private LikeDislikeBroadcast mLikeDislikeBroadcast;
    private TimerProgressBroadcast mTimerProgressBroadcast;
    private DisableMusicPlayerBroadcast mDisableMusicPlayerBroadcast;
    private ChangeBoughtStatusReceiver mChangeBoughtStatusReceiver;
    private InitServiceListenerBroadcast mInitServiceListenerBroadcast;
    private OfflineCompleteListeningBroadcast mOfflineCompleteListeningBroadcast;
    private GenerateStreamReceiver mGenerateStreamReceiver;
    private ExpandPlayerReceiver mExpandPlayerReceiver;
    private FromNotificationReceiver mFromNotificationReceiver;
    private RecreateListReceiver mRecreateListReceiver;
    private SkipCounterReceiver mSkipCounterReceiver;
    private SkipEnableReceiver mSkipEnableReceiver;
    private GenresFilterReceiver mGenresFilterReceiver;
    private FormRelevantStreamReceiver mFormRelevantStreamReceiver;
    /**
     * Held so the two create-stream listeners built in showPopup can dismiss the popup after
     * starting regeneration.
     */
    private PopupWindow mPopupWindow;
    private GenresFilterDialog mGenresFilterDialog;
    /**
     * Replaced by each showDownloadDialog call; AnimationDownloadBroadcast uses it to dismiss the
     * shown dialog before opening one in the ERROR state, and does nothing on ERROR while it is
     * still null.
     */
    private DownloadStreamDialog mDownloadStreamDialog;

    /**
     * ButterKnife.bind in onCreateView fills these view fields, so they are usable only after the
     * view has been created.
     */
    @Bind(R.id.background)
    ImageView mBackground;

    @Bind(R.id.btnPlay)
    ImageView mPlayButton;

    @Bind(R.id.pager)
    CViewPager mPager;

    @Bind(R.id.player_toolbar)
    RelativeLayout mLayout;

    @Bind(R.id.player_container)
    RelativeLayout mPlayerContainer;

    /**
     * Its background is the AnimationDrawable that InitStreamAsync starts while songs load and
     * that showPlayer stops when the player appears outside the notification path.
     */
    @Bind(R.id.load_progress)
    ImageView mLoadProgress;

    @Bind(R.id.control_button)
    ImageView mPanelPlayPause;

    @Bind(R.id.panel_image)
    ImageView mPanelImage;

    @Bind(R.id.panel_time)
    TextView mPanelTime;

    @Bind(R.id.panel_background)
    ImageView mPanelBackground;

    /**
     * Shows playback as a percentage out of the max of 100 that showPlayer sets; the touch
     * listener set there consumes every touch, so the user cannot seek with it.
     */
    @Bind(R.id.seekCircle)
    SeekCircle mSeekCircle;

    @Bind(R.id.timer_text)
    TextView mTimerText;

    @Bind(R.id.track_name)
    TextView mPanelTrackText;

    @Bind(R.id.author_name)
    TextView mPanelAuthorText;

    @Bind(R.id.track_name_text)
    TextView mTrackText;

    @Bind(R.id.group_text)
    TextView mGroupText;

    @Bind(R.id.like)
    ImageView mLikeButton;

    @Bind(R.id.dislike)
    ImageView mDislikeButton;

    /**
     * Its drawable is an AnimationDrawable, cast in showPlayer and run while DownloadTrackService
     * is running or a START_DOWNLOAD state arrives.
     */
    @Bind(R.id.download)
    ImageView mDownloadButton;

    @Bind(R.id.to_favourites)
    ImageView mToFavoritesButton;

    @Bind(R.id.settings)
    ImageView mSettingsButton;

    @Bind(R.id.back)
    ImageView mBackButton;

    @Bind(R.id.stream_title)
    TextView mStreamName;

    @Bind(R.id.skips_left_text)
    TextView mSkipsLeftText;

    @Bind(R.id.filter_settings)
    ImageView filterSettingsButton;

    /**
     * mLoadAnimation is taken from mLoadProgress's background in InitStreamAsync;
     * mDownloadAnimation from the download button in showPlayer, so it stays null until the online
     * player has been shown once.
     */
    private AnimationDrawable mLoadAnimation;
    private AnimationDrawable mDownloadAnimation;

    /**
     * The load timeout from initTimer; InitStreamAsync.onPostExecute cancels and clears it, and
     * onDestroy cancels it.
     */
    private CountDownTimer mCountDownTimer;
    private InitStreamAsync mInitStreamAsync;
    private TrackTask mTrackTask;
    /**
     * Index into MusicService's song list of the song on screen. Online the pager holds only two
     * pages, so this index and the pager position differ once past the first song: after a
     * rebuild, index 7 shows as page 0.
     */
    private int mCurrentPage = 0;
    /**
     * Last drawables shown behind the full player and behind the panel; the setAnim methods fade
     * from them to the new image, and a null value makes the next fade start from black.
     */
    private BitmapDrawable mCurrentBackground = null;
    private BitmapDrawable mCurrentBackgroundTop = null;
    /**
     * Picasso target for the stream poster requested by InitServiceListenerBroadcast; success and
     * failure both open PlayerStationDialog, with the bitmap or with null, and R.mipmap.ava_0 as
     * fallback. It is kept in a field because Picasso holds targets only weakly.
     */
    private Target mLoadTarget = new Target() {

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bigPoster, Picasso.LoadedFrom from) {
            // mCurrentStream is read when the bitmap arrives, so a stream replaced in the meantime
            // gives the newer title.
            PlayerStationDialog dialog = PlayerStationDialog.newInstance(mCurrentStream.getTitle(),
                    bigPoster, R.mipmap.ava_0);
            showDialog(dialog);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            PlayerStationDialog dialog = PlayerStationDialog.newInstance(mCurrentStream.getTitle(),
                    null, R.mipmap.ava_0);
            showDialog(dialog);
        }
    };

    /**
     * Song the panel shows; when MusicService is idle a touch on the collapsed bar asks for a new
     * song stream seeded by its id.
     */
    private Song mCurrentSong;
    /**
     * Offline item and its songs taken from a load_item broadcast and handed to ModelDelegate.
     */
    private LoadedItem mLoadedItem;
    private ArrayList<Song> mLoadedSongs;

    /**
     * True while playing an offline item: like and dislike become next and previous, online-only
     * buttons are hidden and the pager holds the whole song list instead of two songs.
     */
    private boolean offline = false;
    /**
     * Which fetch InitStreamAsync runs; GenerateStreamReceiver sets it from the incoming stream's
     * class or type before starting the task.
     */
    private Stream stream = Stream.STATION;
    /**
     * Static, so every instance and any caller of getCurrentStream see the same stream;
     * GenerateStreamReceiver, the popup actions and the prepared and notification receivers
     * replace it.
     */
    private static GenericStream mCurrentStream;
    private RadioListFragmentAdapter mFragmentAdapter;
    /**
     * Static handle to the collapsed bar, assigned in onCreateView and hidden when the player is
     * reopened from a notification.
     */
    public static View topContainer;
    /**
     * Star state the user asked for; addToFavorites compares it with isInFavorites to decide
     * whether to add, remove or do nothing.
     */
    private boolean mAddToFavorites = false;

    public static final String RECREATE_SONGLIST_RECEIVER = "ru.alrelia.recreate_songlist_receiver";
    public static final String EXPAND_PLAYER_RECEIVER = "ru.alrelia.expand_player_receiver";
    public static final String FROM_NOTIFICATION_RECEIVER = "ru.alrelia.from_notification_receiver";
    public static final String GENERATE_STREAM_RECEIVER = "ru.alrelia.generate_stream_receiver";
    public static final String CHANGE_BOUGHT_STATUS_RECEIVER = "ru.alrelia.cnange_bought_status_receiver";
    public static final String GENERATE_FILTER_RECEIVER = "ru.alrelia.generate_filter_receiver";
    public static final String INIT = "ru.alrelia.init";
    public static final String FORM_RELEVANT_STREAM_RECEIVER = "form_relevant_stream_receiver";
    public static final String EXPANDED_PANEL_RECEIVER = "ru.alrelia.expanded_panel_receiver";

    /**
     * COMPLETION_TRACK marks a page change driven by the service (track completion, previous,
     * offline start position), so onPageSelected updates the texts without reporting a skip or
     * sending PLAY_SPECIFIED; the online next-page and offline branches of onPageSelected set it
     * back to SWIPE_TRACK.
     */
    private State mState = State.SWIPE_TRACK;
    /**
     * FROM_NOTIFICATION makes showPlayer reattach to a running service: it reuses the service's
     * blur bitmap, enables paging and keeps the service's song index instead of resetting it to 0.
     */
    private NotifyState mNotifyState = NotifyState.USUAL;

    private enum State {
        COMPLETION_TRACK, SWIPE_TRACK
    }

    private enum NotifyState {
        FROM_NOTIFICATION, USUAL
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_playback_controls, container, false);
        // Assigned before initUI, which puts its touch listeners on this view.
        topContainer = rootView.findViewById(R.id.topContainer);
        ButterKnife.bind(this, rootView);
        initUI();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Receivers are registered here, before onCreateView, and stay registered until onDestroy
        // even while the view is destroyed and recreated.
        super.onCreate(savedInstanceState);
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps the load timeout from firing after destruction, where its onFinish
        // would call getActivity.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public static GenericStream getCurrentStream() {
        return mCurrentStream;
    }

    // Gives up on stream loading if it has not finished in 15 seconds
    private void initTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mCountDownTimer = new CountDownTimer(15000, 15000) {

            @Override
            public void onTick(long mills) {
            }

            @Override
            public void onFinish() {
                // Acts only if the fetch is still running. cancel(false) lets doInBackground
                // finish, but AsyncTask then skips onPostExecute, so the songs are dropped; the
                // bar is hidden by height 0, the panel collapses and the activity gets a timeout
                // text broadcast.
                if (mInitStreamAsync != null && mInitStreamAsync.getStatus() == AsyncTask.Status.RUNNING) {
                    mInitStreamAsync.cancel(false);
                    MainActivity.mContent.setPanelHeight(0);
                    back();
                    Intent intent = new Intent("nessage_info");
                    intent.putExtra("nessage_info", getActivity().getString(R.string.timeout_elapsed));
                    getActivity().sendBroadcast(intent);
                }
            }
        }.start();
    }

    private void initUI() {

        // The toolbar is the drag handle while the player is shown; InitStreamAsync swaps in
        // mBackground during loading and restores this in onPostExecute.
        MainActivity.mContent.setDragView(mLayout);
        topContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With MusicService idle, a touch-down on the bar asks for a new song stream
                // seeded by the last shown song, or disables the panel and explains when there is
                // none; with the service in use it enables the panel and expands it. Returning
                // false lets the panel keep handling the touch.
                if (!MusicService.isServiceInUse()) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN)
                        return false;
                    if (mCurrentSong != null) {
                        setButtonPauseUI();
                        SearchResult searchResult = new SearchResult();
                        searchResult.setId(mCurrentSong.getId());
                        // Type 2 is what GenerateStreamReceiver maps to Stream.SONG, so
                        // InitStreamAsync fetches with ServInt.getStreamBySong(id).
                        searchResult.setType(2);
                        Intent intent = new Intent(GENERATE_STREAM_RECEIVER);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("current_stream", searchResult);
                        getActivity().sendBroadcast(intent);
                    } else {
                        // A disabled panel cannot slide open onto an empty player;
                        // GenerateStreamReceiver enables it again on its next broadcast.
                        MainActivity.mContent.setEnabled(false);
                        showMessage(getString(R.string.no_generated_streams), false);
                    }
                } else {
                    MainActivity.mContent.setEnabled(true);
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        expand();
                    }
                }

                return false;
            }
        });
        // Only shows the no-streams message on touch-down while idle; panelPlayClick also ignores
        // taps then, so an idle tap here does not start the service.
        topContainer.findViewById(R.id.control_button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!MusicService.isServiceInUse()) {
                        MainActivity.mContent.setEnabled(false);
                        showMessage(getString(R.string.no_generated_streams), false);
                    }
                }
                return false;
            }
        });
        // Before the service runs the pause icon is shown, matching the loading state
        // InitStreamAsync also sets; otherwise the icon follows MusicService.isPlaying.
        if (isServiceRunning(MusicService.class)) {
            if (MusicService.isPlaying()) {
                setButtonPauseUI();
            } else {
                setButtonPlayUI();
            }
        } else {
            setButtonPauseUI();
        }
    }

    private void setButtonPauseUI() {
        mPlayButton.setImageResource(R.mipmap.pause);
        mPanelPlayPause.setImageResource(R.mipmap.pause);
    }

    private void setButtonPlayUI() {
        mPlayButton.setImageResource(R.mipmap.play);
        mPanelPlayPause.setImageResource(R.mipmap.play);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.player_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @OnClick(R.id.back)
    public void backClick() {
        back();
    }

    private void showToRegisterDialog() {
        ToRegisterDialog dialog = new ToRegisterDialog();
        showDialog(dialog);
    }

    /**
     * The message and the show_link flag travel to MessageDialog as arguments.
     */
    private void showMessage(String message, boolean showLink) {

        MessageDialog messageDialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putBoolean("show_link", showLink);
        messageDialog.setArguments(bundle);
        showDialog(messageDialog);
    }

    /**
     * Each call makes a new dialog and keeps it in mDownloadStreamDialog, replacing the earlier
     * reference.
     */
    private void showDownloadDialog(DownloadStreamDialog.State state) {
        mDownloadStreamDialog = new DownloadStreamDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable("state", state);
        mDownloadStreamDialog.setArguments(bundle);
        showDialog(mDownloadStreamDialog);
    }

    /**
     * Adds the dialog with commitAllowingStateLoss so a broadcast arriving after the activity
     * saved its state still shows it; null dialogs and a finishing activity are skipped.
     */
    private void showDialog(DialogFragment dialog) {
        if (dialog != null && !getActivity().isFinishing()) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(dialog, null);
            ft.commitAllowingStateLoss();
        }
    }

    @OnClick(R.id.download)
    public void downloadClick() {
        // An empty or null auth token counts as logged out, here and in the other guarded clicks;
        // the register dialog is shown instead of the action.
        String token = ModelDelegate.getAuthToken();
        if (TextUtils.isEmpty(token))
            showToRegisterDialog();
        else {
            // A running DownloadTrackService opens the dialog in its DOWNLOADING state, otherwise
            // in BEGIN_DOWNLOAD.
            if (isServiceRunning(DownloadTrackService.class)) {
                showDownloadDialog(DownloadStreamDialog.State.DOWNLOADING);
            } else {
                showDownloadDialog(DownloadStreamDialog.State.BEGIN_DOWNLOAD);
            }
        }
    }

    @OnClick(R.id.to_favourites)
    public void toFavoritesClick() {
        String token = ModelDelegate.getAuthToken();
        if (TextUtils.isEmpty(token))
            showToRegisterDialog();
        else {
            // The star flips and its icon changes before addToFavorites runs, which then adds or
            // removes only when the new flag disagrees with the favourites list.
            mAddToFavorites = !mAddToFavorites;
            if (mAddToFavorites) {
                mToFavoritesButton.setImageResource(R.mipmap.star_2);
            } else {
                mToFavoritesButton.setImageResource(R.mipmap.star_1);
            }
            addToFavorites();
        }
    }

    @OnClick(R.id.settings)
    public void settingsClick() {
        String token = ModelDelegate.getAuthToken();
        if (TextUtils.isEmpty(token))
            showToRegisterDialog();
        else {
            // Gravity.NO_GRAVITY places the popup 40 dp right and 60 dp down from the window's
            // top-left corner.
            showPopup(new Point(Utilities.dpToPx(40.0f, getResources()),
                    Utilities.dpToPx(60.0f, getResources()))
            );
        }
    }

    @OnClick(R.id.filter_settings)
    public void filterClick() {
        String token = ModelDelegate.getAuthToken();
        if (TextUtils.isEmpty(token))
            showToRegisterDialog();
        else {
            mGenresFilterDialog = new GenresFilterDialog();
            showDialog(mGenresFilterDialog);
        }
    }

    @OnClick(R.id.btnPlay)
    public void playClick() {
        // The service toggles play and pause; the icon changes only later, through
        // ChangeMusicStateBroadcast.
        startMusicService("ru.radio.dorogka.action.PLAY_PAUSE");
    }

    @OnClick(R.id.control_button)
    public void panelPlayClick() {
        // While the service is idle this tap is ignored; the bar's touch listener shows the
        // message instead.
        if (MusicService.isServiceInUse()) {
            startMusicService("ru.radio.dorogka.action.PLAY_PAUSE");
        }
    }

    @OnClick(R.id.like)
    public void likeClick() {
        // Offline the like button means next track and needs no login.
        if (offline)
            startMusicService("ru.radio.dorogka.action.NEXT");
        else {
            String token = ModelDelegate.getAuthToken();
            if (TextUtils.isEmpty(token))
                showToRegisterDialog();
            else processLike();
        }
    }

    private void processLike() {
        // Sets the icon from prefState as read before the LIKE action reaches the service;
        // LikeDislikeBroadcast sets it again from prefState when the service reports
        // LIKE_BROADCAST_UI.
        if (MusicService.prefState == MusicService.PreferenceState.LIKE)
            mLikeButton.setImageResource(R.mipmap.like_2);
        else
            mLikeButton.setImageResource(R.mipmap.like_1);
        startMusicService("ru.radio.dorogka.action.LIKE");
    }

    @OnClick(R.id.dislike)
    public void dislikeClick() {
        // Offline the dislike button means previous track.
        if (offline)
            startMusicService("ru.radio.dorogka.action.PREVIOUS");
        else {
            String token = ModelDelegate.getAuthToken();
            if (TextUtils.isEmpty(token))
                showToRegisterDialog();
            else {
                if (mPager != null) {
                    // The pager's skip flag gates disliking; it is turned off when no skips remain
                    // or a skip_disable broadcast arrives, and then the subscription message is
                    // shown with its link.
                    if (mPager.getSkipEnabled())
                        startMusicService("ru.radio.dorogka.action.DISLIKE");
                    else showMessage(getString(R.string.pay_subscription), true);
                }
            }
        }
    }

    /**
     * Each filter gathers the actions one receiver tells apart by name. PREPARING and PREPARED
     * actions go to different receivers that clear and set the same pager flags.
     */
    private void registerReceivers() {
        IntentFilter prepareIntentfilter = new IntentFilter();
        prepareIntentfilter.addAction("ru.radio.dorogka.action.PREPARED_F_PLAYER_BROADCAST");
        prepareIntentfilter.addAction("ru.radio.dorogka.action.PREPARED_S_PLAYER_BROADCAST");
        prepareIntentfilter.addAction("ru.radio.dorogka.action.PREPARED_BLUR_BROADCAST");
        prepareIntentfilter.addAction("ru.radio.dorogka.action.PREPARED_BROADCAST");
        mPreparedMusicBroadcast = new PreparedMusicBroadcast();
        getActivity().registerReceiver(mPreparedMusicBroadcast, prepareIntentfilter);

        IntentFilter prepareAfterInitFilter = new IntentFilter("ru.radio.dorogka.action.PREPARED_AFTER_INIT_BROADCAST");
        prepareAfterInitFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mPreparedMusicAfterInitBroadcast = new PreparedMusicAfterInitBroadcast();
        getActivity().registerReceiver(mPreparedMusicAfterInitBroadcast, prepareAfterInitFilter);

        IntentFilter cancelMusicForegroundBroadcastIntentfilter = new IntentFilter("ru.radio.dorogka.action.DELETE_BROADCAST");
        cancelMusicForegroundBroadcastIntentfilter.addCategory(Intent.CATEGORY_DEFAULT);
        mCancelMusicForegroundBroadcast = new CancelMusicForegroundBroadcast();
        getActivity().registerReceiver(mCancelMusicForegroundBroadcast, cancelMusicForegroundBroadcastIntentfilter);

        IntentFilter timerProgressIntentfilter = new IntentFilter(
                "ru.radio.dorogka.action.TIMER_PROGRESS_BROADCAST");
        mTimerProgressBroadcast = new TimerProgressBroadcast();
        getActivity().registerReceiver(mTimerProgressBroadcast,
                timerProgressIntentfilter);

        IntentFilter disableIntentfilter = new IntentFilter();
        disableIntentfilter.addAction("ru.radio.dorogka.action.PREPARING_BROADCAST");
        disableIntentfilter.addAction("ru.radio.dorogka.action.PREPARING_BLUR_BROADCAST");
        disableIntentfilter.addAction("ru.radio.dorogka.action.PREPARING_F_PLAYER_BROADCAST");
        disableIntentfilter.addAction("ru.radio.dorogka.action.PREPARING_S_PLAYER_BROADCAST");
        mDisableMusicPlayerBroadcast = new DisableMusicPlayerBroadcast();
        getActivity().registerReceiver(mDisableMusicPlayerBroadcast, disableIntentfilter);

        IntentFilter initServiceListenerFilter = new IntentFilter("ru.radio.dorogka.action.INIT_BROADCAST");
        mInitServiceListenerBroadcast = new InitServiceListenerBroadcast();
        getActivity().registerReceiver(mInitServiceListenerBroadcast, initServiceListenerFilter);

        IntentFilter offlineCompleteListeningFilter = new IntentFilter("ru.radio.dorogka.action.OFFLINE_COMPLETION_LISTENING_BROADCAST");
        offlineCompleteListeningFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mOfflineCompleteListeningBroadcast = new OfflineCompleteListeningBroadcast();
        getActivity().registerReceiver(mOfflineCompleteListeningBroadcast, offlineCompleteListeningFilter);

        IntentFilter animationDownloadIntentfilter = new IntentFilter(
                "ru.radio.dorogka.STATE_DOWNLOAD_BROADCAST");
        animationDownloadIntentfilter.addCategory(Intent.CATEGORY_DEFAULT);
        mAnimationDownloadBroadcast = new AnimationDownloadBroadcast();
        getActivity().registerReceiver(mAnimationDownloadBroadcast,
                animationDownloadIntentfilter);

        IntentFilter changeStateIntentFilter = new IntentFilter();
        changeStateIntentFilter.addAction("ru.radio.dorogka.action.PAUSE_BROADCAST_UI");
        changeStateIntentFilter.addAction("ru.radio.dorogka.action.PLAY_BROADCAST_UI");
        changeStateIntentFilter.addAction("ru.radio.dorogka.action.NEXT_BRAODCAST_UI");
        changeStateIntentFilter.addAction("ru.radio.dorogka.action.PREVIOUS_BROADCAST_UI");
        changeStateIntentFilter.addAction("ru.radio.dorogka.action.COMPLETION_BROADCAST_UI");
        mChangeMusicStateBroadcast = new ChangeMusicStateBroadcast();
        getActivity().registerReceiver(mChangeMusicStateBroadcast,
                changeStateIntentFilter);

        IntentFilter likeDislikeIntentFilter = new IntentFilter();
        likeDislikeIntentFilter.addAction("ru.radio.dorogka.action.LIKE_BROADCAST_UI");
        likeDislikeIntentFilter.addAction("ru.radio.dorogka.action.DISLIKE_BROADCAST_UI");
        mLikeDislikeBroadcast = new LikeDislikeBroadcast();
        getActivity().registerReceiver(mLikeDislikeBroadcast,
                likeDislikeIntentFilter);

        IntentFilter generateStreamFilter = new IntentFilter(GENERATE_STREAM_RECEIVER);
        generateStreamFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mGenerateStreamReceiver = new GenerateStreamReceiver();
        getActivity().registerReceiver(mGenerateStreamReceiver, generateStreamFilter);

        IntentFilter fromNotificationFilter = new IntentFilter(FROM_NOTIFICATION_RECEIVER);
        fromNotificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mFromNotificationReceiver = new FromNotificationReceiver();
        getActivity().registerReceiver(mFromNotificationReceiver, fromNotificationFilter);

        IntentFilter recreateSongListFilter = new IntentFilter(RECREATE_SONGLIST_RECEIVER);
        recreateSongListFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mRecreateListReceiver = new RecreateListReceiver();
        getActivity().registerReceiver(mRecreateListReceiver, recreateSongListFilter);

        IntentFilter expandPlayerFilter = new IntentFilter(EXPAND_PLAYER_RECEIVER);
        expandPlayerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mExpandPlayerReceiver = new ExpandPlayerReceiver();
        getActivity().registerReceiver(mExpandPlayerReceiver, expandPlayerFilter);

        IntentFilter genresFilter = new IntentFilter(GENERATE_FILTER_RECEIVER);
        genresFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mGenresFilterReceiver = new GenresFilterReceiver();
        getActivity().registerReceiver(mGenresFilterReceiver, genresFilter);

        IntentFilter skipFilter = new IntentFilter("ru.dorogka.action.SKIP_INIT_BROADCAST");
        skipFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mSkipCounterReceiver = new SkipCounterReceiver();
        getActivity().registerReceiver(mSkipCounterReceiver, skipFilter);

        IntentFilter skipEnableFilter = new IntentFilter();
        skipEnableFilter.addAction("ru.radio.dorogka.action.skip_enable_broadcast");
        skipEnableFilter.addAction("ru.radio.dorogka.action.skip_disable_broadcast");
        mSkipEnableReceiver = new SkipEnableReceiver();
        getActivity().registerReceiver(mSkipEnableReceiver, skipEnableFilter);

        IntentFilter changeBoughtStatusFilter = new IntentFilter(CHANGE_BOUGHT_STATUS_RECEIVER);
        mChangeBoughtStatusReceiver = new ChangeBoughtStatusReceiver();
        getActivity().registerReceiver(mChangeBoughtStatusReceiver, changeBoughtStatusFilter);

        IntentFilter formRelevantStreamFilter = new IntentFilter(FORM_RELEVANT_STREAM_RECEIVER);
        mFormRelevantStreamReceiver = new FormRelevantStreamReceiver();
        getActivity().registerReceiver(mFormRelevantStreamReceiver, formRelevantStreamFilter);
    }

    /**
     * Must mirror registerReceivers; a receiver registered there but left out here stays
     * registered on the activity after this fragment is gone.
     */
    private void unregisterReceivers() {
        unregisterBroadcast(mPreparedMusicBroadcast);
        unregisterBroadcast(mPreparedMusicAfterInitBroadcast);
        unregisterBroadcast(mChangeMusicStateBroadcast);
        unregisterBroadcast(mDisableMusicPlayerBroadcast);
        unregisterBroadcast(mTimerProgressBroadcast);
        unregisterBroadcast(mCancelMusicForegroundBroadcast);
        unregisterBroadcast(mAnimationDownloadBroadcast);
        unregisterBroadcast(mLikeDislikeBroadcast);
        unregisterBroadcast(mInitServiceListenerBroadcast);
        unregisterBroadcast(mOfflineCompleteListeningBroadcast);
        unregisterBroadcast(mGenerateStreamReceiver);
        unregisterBroadcast(mFromNotificationReceiver);
        unregisterBroadcast(mRecreateListReceiver);
        unregisterBroadcast(mExpandPlayerReceiver);
        unregisterBroadcast(mGenresFilterReceiver);
        unregisterBroadcast(mSkipCounterReceiver);
        unregisterBroadcast(mSkipEnableReceiver);
        unregisterBroadcast(mChangeBoughtStatusReceiver);
        unregisterBroadcast(mFormRelevantStreamReceiver);
    }

    /**
     * Null receivers are skipped, so unregisterReceivers does not fail on fields that were never
     * assigned.
     */
    private void unregisterBroadcast(BroadcastReceiver broadcast) {
        if (broadcast != null) {
            getActivity().unregisterReceiver(broadcast);
        }
    }

    /**
     * back and expand set the panel state only when it differs from the current one.
     */
    private void back() {
        if (MainActivity.mContent.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED)
            MainActivity.mContent.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private void expand() {
        if (MainActivity.mContent.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
            MainActivity.mContent.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Fills the expanded player for the current service state and rebuilds the pager with fresh
     * listeners; it runs after each init, on notification re-entry and on the INIT and no-extras
     * paths, so each call must replace what the last one set.
     */
    private void showPlayer() {
        // Offline hides the download, favourites, settings and filter buttons.
        if (offline) {
            mDownloadButton.setVisibility(View.GONE);
            mToFavoritesButton.setVisibility(View.GONE);
            mSettingsButton.setVisibility(View.GONE);
            filterSettingsButton.setVisibility(View.GONE);
        } else {
            mDownloadButton.setVisibility(View.VISIBLE);
            mToFavoritesButton.setVisibility(View.VISIBLE);
            mSettingsButton.setVisibility(View.VISIBLE);

            // Only type 0 streams show the filter button; FormRelevantStreamReceiver also
            // regenerates only type 0 stations.
            if (mCurrentStream.getType() == 0)
                filterSettingsButton.setVisibility(View.VISIBLE);
            else filterSettingsButton.setVisibility(View.GONE);

            mAddToFavorites = isInFavorites();
            if (mAddToFavorites)
                mToFavoritesButton.setImageResource(R.mipmap.star_2);
            else mToFavoritesButton.setImageResource(R.mipmap.star_1);

            mDownloadAnimation = (AnimationDrawable) mDownloadButton.getDrawable();
            // A download already running when the player opens starts the icon animation after a
            // 100 ms post.
            if (isServiceRunning(DownloadTrackService.class))
                mBackground.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDownloadAnimation.start();
                    }
                }, 100);
        }
        mLayout.setVisibility(View.VISIBLE);
        mLoadProgress.setVisibility(View.GONE);
        mPlayerContainer.setVisibility(View.VISIBLE);


        // When reattaching from a notification the blurred bitmap and poster are taken straight
        // from the service and paging is enabled here; otherwise only the loading animation is
        // stopped.
        if (mNotifyState == NotifyState.FROM_NOTIFICATION) {
            if (MusicService.getCurrentBlurBitmap() != null) {

                mCurrentBackground = new BitmapDrawable(getResources(), MusicService.getCurrentBlurBitmap());
                mBackground.setImageDrawable(mCurrentBackground);
                mPanelBackground.setImageDrawable(mCurrentBackground);

                PicassoCache.getPicassoInstance(getActivity())
                        .load("http://img.example/" + MusicService.getCurrentSong().getPoster())
                        .placeholder(R.mipmap.ava_0)
                        .into(mPanelImage);
            }
            mPager.setPagingEnabled(true);
        } else {
            if (mLoadAnimation != null && mLoadAnimation.isRunning())
                mLoadAnimation.stop();
        }

        // Offline, like and dislike show next and back arrows; online the like icon follows
        // MusicService.prefState.
        if (offline) {
            mLikeButton.setImageResource(R.drawable.next);
            mDislikeButton.setImageResource(R.drawable.back);
        } else {
            if (MusicService.prefState == MusicService.PreferenceState.LIKE)
                mLikeButton.setImageResource(R.mipmap.like_2);
            else mLikeButton.setImageResource(R.mipmap.like_1);
            mDislikeButton.setImageResource(R.drawable.dislike_button);
        }

        // Index and song come from the service; online the pager gets two songs from
        // constructSongList, offline the whole list.
        mCurrentSong = MusicService.getCurrentSong();
        mCurrentPage = MusicService.getCurrentSongIndex();

        List<Song> list;
        if (!offline) list = constructSongList(mCurrentPage);
        else list = MusicService.getCurrentSongList();

        recreateAdapter(list);

        // Side padding with clipToPadding off and a margin of minus 140 dp let the neighbouring
        // page show beside the centred one.
        mPager.setClipToPadding(false);
        mPager.setPadding(20, 0, 20, 0);
        mPager.setOffscreenPageLimit(1);
        mPager.setPageMargin(-1 * Utilities.dpToPx(140.0f, getResources()));
        mPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Worked values: position 0 gives alpha and scale 1; position 0.3 gives 0.7 for
                // both; at 0.5 the else branch gives 0.4 times 0.5 plus 0.3, also 0.5, so scale is
                // continuous; position 1 gives alpha 0 and scale 0.3.
                page.setAlpha(Math.abs(Math.abs(position) - 1));
                float normalizedposition = Math.abs(Math.abs(position) - 1);
                if (Math.abs(position) < 0.5) {
                    page.setScaleX(normalizedposition);
                    page.setScaleY(normalizedposition);
                } else {
                    page.setScaleX(0.4f * normalizedposition + 0.3f);
                    page.setScaleY(0.4f * normalizedposition + 0.3f);
                }


            }
        });

        // Listeners from earlier showPlayer calls are removed so one swipe is not handled twice.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Latch for onPageScrolled, reset when the offset drops below 0.1.
            private boolean mUnlock = true;

            @Override
            public void onPageSelected(int position) {
                if (!offline) {
                    // Online, page 1 is the next song; reaching it advances the service index,
                    // while page 0 only refreshes the texts.
                    if (position == 1) {
                        // A user swipe reports a skip for the song being left unless the service
                        // is in offline mode; processTask drops it if a TrackTask is still
                        // running.
                        if (mState != State.COMPLETION_TRACK) {
                            if (!MusicService.isOffline()) {
                                processTask(TrackTask.Task.SKIP_SONG, MusicService.getCurrentSong().getId(), mCurrentStream);
                            }
                        }
                        // Worked example: service index 4 and a swipe give mCurrentPage 5, written
                        // back to the service; after a completion broadcast the service's index is
                        // used unchanged.
                        mCurrentPage = MusicService.getCurrentSongIndex();
                        if (mState != State.COMPLETION_TRACK)
                            mCurrentPage++;
                        MusicService.setCurrentSongIndex(mCurrentPage);
                        Song song = MusicService.getCurrentSongList().get(mCurrentPage);
                        mCurrentSong = song;
                        mTrackText.setText(song.getTrack_name());
                        mGroupText.setText(song.getPerformer());
                        mPanelTrackText.setText(song.getTrack_name());
                        mPanelAuthorText.setText(song.getPerformer());
                        setButtonPauseUI();
                        // Only a user swipe asks the service to play the chosen index, 500 ms
                        // later, and broadcasts a skip update.
                        if (mState != State.COMPLETION_TRACK) {
                            startPlaySpecifiedService();
                            Intent intent = new Intent("ru.dorogka.action.SKIP_UPDATE_BROADCAST");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            getActivity().sendBroadcast(intent);
                        }
                        mState = State.SWIPE_TRACK;
                        if (!offline) {
                            mLikeButton.setImageResource(R.mipmap.like_1);
                        }
                        // Locks paging for 500 ms and then rebuilds the two-song adapter from the
                        // new index, which puts the new current song on page 0.
                        setCurrentPage();
                    } else {
                        // Back on page 0 only the texts are restored from mCurrentPage; nothing is
                        // sent to the service.
                        Song song = MusicService.getCurrentSongList().get(mCurrentPage);
                        mTrackText.setText(song.getTrack_name());
                        mGroupText.setText(song.getPerformer());
                        mPanelTrackText.setText(song.getTrack_name());
                        mPanelAuthorText.setText(song.getPerformer());
                    }

                } else {
                    // Offline the pager position is the song index itself, so it is copied
                    // straight to the service.
                    mCurrentPage = position;
                    MusicService.setCurrentSongIndex(mCurrentPage);
                    Song song = MusicService.getCurrentSongList().get(mCurrentPage);
                    mCurrentSong = song;
                    mTrackText.setText(song.getTrack_name());
                    mGroupText.setText(song.getPerformer());
                    mPanelTrackText.setText(song.getTrack_name());
                    mPanelAuthorText.setText(song.getPerformer());
                    setButtonPauseUI();

                    if (mState != State.COMPLETION_TRACK) {
                        startPlaySpecifiedService();
                    }
                    mState = State.SWIPE_TRACK;
                    if (!offline) {
                        mLikeButton.setImageResource(R.mipmap.like_1);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Past half a page the swipe is completed to the next page, once per gesture
                if (positionOffset >= 0.5) {
                    if (mUnlock) {
                        mUnlock = false;
                        // During a service-driven change the auto-advance is skipped, since the
                        // receiver that set COMPLETION_TRACK has already set the target page.
                        if (mState != State.COMPLETION_TRACK)
                            mPager.setCurrentItem(position + 1);
                    }
                } else if (positionOffset < 0.1) {
                    mUnlock = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Online the pager starts on page 0, the current song. Offline it jumps to the service
        // index under COMPLETION_TRACK so onPageSelected shows that song without PLAY_SPECIFIED;
        // the state is reset afterwards in case no page change fired.
        if (!offline)
            mPager.setCurrentItem(0);
        else {
            mState = State.COMPLETION_TRACK;
            mPager.setCurrentItem(MusicService.getCurrentSongIndex());
            mState = State.SWIPE_TRACK;
        }
        // Without a subscription, the skips-left text shows only online and when the service has a
        // counter; zero skips turn off the pager's skip flag. Example: 3 skips reads left, 3 and
        // the skip_2 ending.
        if (!ModelDelegate.isSubscriptionBought()) {
            if (MusicService.getSkipCounter() != null) {
                if (!MusicService.isOffline()) {
                    mSkipsLeftText.setVisibility(View.VISIBLE);
                    mSkipsLeftText.setText(getString(R.string.left) + " "
                            + MusicService.getSkipCounter().skips + " "
                            + getEndingSkipHelper(MusicService.getSkipCounter().skips));
                } else mSkipsLeftText.setVisibility(View.GONE);
                if (MusicService.getSkipCounter().skips == 0) {
                    mPager.setSkipEnabled(false);
                } else mPager.setSkipEnabled(true);
            }
        } else mSkipsLeftText.setVisibility(View.GONE);
        // A fresh load resets the service index to 0; notification re-entry keeps the index of the
        // song playing.
        if (mNotifyState != NotifyState.FROM_NOTIFICATION)
            MusicService.setCurrentSongIndex(0);
        // The visible texts come from ModelDelegate's song list at that index, not from the pager
        // adapter's list.
        Song song = ModelDelegate.getCurrentSongs().get(MusicService.getCurrentSongIndex());
        mTrackText.setSelected(true);
        mGroupText.setSelected(true);
        mTrackText.setText(song.getTrack_name());
        mGroupText.setText(song.getPerformer());
        mPanelTrackText.setText(song.getTrack_name());
        mPanelAuthorText.setText(song.getPerformer());
        mStreamName.setText(ModelDelegate.getCurrentStream().getTitle());
        mSeekCircle.setProgress(0);
        mSeekCircle.setMax(100);
        // Consumes every touch, leaving the circle as a display only.
        mSeekCircle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Acts only while MusicService runs. Adds or removes the current stream in the local
     * favourites, sends the change to the server through a TrackTask carrying the current song's
     * id, and broadcasts update_adapter_receiver; a flag that already matches the list does
     * nothing, which keeps duplicates out.
     */
    private void addToFavorites() {
        if (isServiceRunning(MusicService.class)) {
            if (mAddToFavorites && !isInFavorites()) {
                ModelDelegate.getFavouriteStreams().add(mCurrentStream);
                new TrackTask(TrackTask.Task.FAVORITE_STREAM, mCurrentStream).execute(MusicService.getCurrentSong().getId());
                sendBroadcast("ru.alrelia.update_adapter_receiver");
                // The confirmation dialog appears only when adding.
                PlayerToFavoritesDialog dialog = PlayerToFavoritesDialog.newInstance("http://img.example/" + mCurrentStream.getPoster());
                showDialog(dialog);
            } else if (!mAddToFavorites && isInFavorites()) {
                ModelDelegate.setFavouriteStreams(removeWithId(
                        ModelDelegate.getFavouriteStreams(), mCurrentStream.getId())
                );
                new TrackTask(TrackTask.Task.REMOVE_FAVORITE_STREAM, mCurrentStream).execute(MusicService.getCurrentSong().getId());
                sendBroadcast("ru.alrelia.update_adapter_receiver");
            }
        }
    }

    /**
     * Each call builds a new adapter on the activity's fragment manager and attaches it, replacing
     * the old pages.
     */
    private void recreateAdapter(List<Song> list) {
        mFragmentAdapter = new RadioListFragmentAdapter(getActivity(),
                getActivity().getSupportFragmentManager(), list);
        mPager.setAdapter(mFragmentAdapter);
        mFragmentAdapter.notifyDataSetChanged();
    }

    private void sendBroadcast(String broadcast) {
        Intent intent = new Intent(broadcast);
        getActivity().sendBroadcast(intent);
    }

    // Online the pager holds only the current song and the next one
    private ArrayList<Song> constructSongList(int currentPage) {
        // Needs at least currentPage + 2 songs in the service list; with fewer, get throws
        // IndexOutOfBoundsException. Example: index 4 gives songs 4 and 5.
        ArrayList<Song> songsList = new ArrayList<>();
        songsList.add(MusicService.getCurrentSongList().get(currentPage));
        songsList.add(MusicService.getCurrentSongList().get(currentPage + 1));
        return songsList;
    }

    /**
     * A match needs equal type and id; a null current stream or a null or empty favourites list
     * gives false.
     */
    private boolean isInFavorites() {
        if (mCurrentStream != null && ModelDelegate.getFavouriteStreams() != null && ModelDelegate.getFavouriteStreams().size() > 0) {
            for (GenericStream stream : ModelDelegate.getFavouriteStreams()) {
                if (stream.getType() == mCurrentStream.getType() && stream.getId() == mCurrentStream.getId())
                    return true;
            }
        }
        return false;
    }

    /**
     * Iterates a copy so it can remove from the given list during the loop; the given list, here
     * ModelDelegate's own, is changed in place and returned. Entries match on the id argument and
     * on mCurrentStream's type.
     */
    private ArrayList<GenericStream> removeWithId(ArrayList<GenericStream> list, int id) {
        ArrayList<GenericStream> currentList = new ArrayList<>(list);
        for (GenericStream stream : currentList) {
            if (stream.getType() == mCurrentStream.getType() && stream.getId() == id)
                list.remove(stream);
        }
        return list;
    }

    /**
     * Shows the current song with two actions: a new stream seeded by the track (SearchResult of
     * type 2) or by its performer (Performer of type 3). Either one becomes mCurrentStream and
     * ModelDelegate's stream, and GenerateSongsByStreamAsync appends its songs after the next
     * track.
     */
    private void showPopup(Point p) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupLayout = layoutInflater.inflate(R.layout.player_popup, null);

        mPopupWindow = new PopupWindow(getActivity());
        mPopupWindow.setContentView(popupLayout);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.showAtLocation(popupLayout, Gravity.NO_GRAVITY, p.x, p.y);

        PicassoCache.getPicassoInstance(getActivity())
                .load("http://img.example/" + MusicService.getCurrentSong().getPosterM())
                .placeholder(R.mipmap.ava_0_small)
                .into((CircleImageView) popupLayout.findViewById(R.id.stream_image));
        ((TextView) popupLayout.findViewById(R.id.stream_name)).setText(
                MusicService.getCurrentSong().getPerformer());
        if(TextUtils.isEmpty(MusicService.getCurrentSong().getTrack_name()))
            popupLayout.findViewById(R.id.stream_description).setVisibility(View.GONE);
        else ((TextView) popupLayout.findViewById(R.id.stream_description)).setText(
                MusicService.getCurrentSong().getTrack_name());

        popupLayout.findViewById(R.id.create_stream_by_track_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song = MusicService.getCurrentSong();
                SearchResult searchResult = new SearchResult();
                searchResult.setId(song.getId());
                // GenerateSongsByStreamAsync chooses the song fetch for a SearchResult by its
                // class, so the type here matters for later readers of the stream rather than for
                // that fetch.
                searchResult.setType(2);
                searchResult.setTitle(song.getPerformer() + " - " + song.getTrack_name());
                searchResult.setPoster(song.getPoster());
                searchResult.setPosterM(song.getPosterM());

                mStreamName.setText(searchResult.getTitle());

                mCurrentStream = searchResult;
                ModelDelegate.setCurrentStream(mCurrentStream);
                new GenerateSongsByStreamAsync().execute(searchResult);

                mPopupWindow.dismiss();

            }
        });

        popupLayout.findViewById(R.id.create_stream_by_performer_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song = MusicService.getCurrentSong();
                Performer performer = new Performer();
                performer.setId(song.getPerformer_id());
                performer.setType(3);
                performer.setTitle(song.getPerformer());
                performer.setPoster(song.getPoster());
                performer.setPosterM(song.getPosterM());

                mStreamName.setText(performer.getTitle());

                mCurrentStream = performer;
                ModelDelegate.setCurrentStream(mCurrentStream);
                new GenerateSongsByStreamAsync().execute(performer);

                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * Paging stays off for 500 ms; then, online, the adapter is rebuilt from the service's current
     * index, while offline the adapter already holds the whole list and is kept.
     */
    private void setCurrentPage() {
        mPager.setPagingEnabled(false);
        new CountDownTimer(500, 500) {

            @Override
            public void onTick(long mills) {
            }

            @Override
            public void onFinish() {
                mPager.setPagingEnabled(true);
                if (!offline)
                    recreateAdapter(constructSongList(MusicService.getCurrentSongIndex()));
            }
        }.start();
    }

    /**
     * PLAY_SPECIFIED goes to the service 500 ms later through a CountDownTimer; the index it
     * should play was written with setCurrentSongIndex before this delay starts.
     */
    private void startPlaySpecifiedService() {
        new CountDownTimer(500, 500) {

            @Override
            public void onTick(long mills) {
            }

            @Override
            public void onFinish() {
                startMusicService("ru.radio.dorogka.action.PLAY_SPECIFIED");
            }
        }.start();
    }

    /**
     * LayerDrawable draws index 0 first, so the new image sits underneath and the old one on top.
     * The old layer fades 255 to 0 while the new one fades 0 to 255; at 1000 ms both are near 128.
     */
    private void startLayerFadeInAnim(ImageView view, Drawable bottomDrawable, Drawable topDrawable) {
        Drawable[] layers = new Drawable[]{
                topDrawable,
                bottomDrawable
        };
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        view.setImageDrawable(layerDrawable);

        Drawable layer2 = layerDrawable.getDrawable(1);
        Drawable layer1 = layerDrawable.getDrawable(0);
        startDrawableFadeInAnim(layer2, 255, 0);
        startDrawableFadeInAnim(layer1, 0, 255);
    }

    private void startDrawableFadeInAnim(Drawable drawable, int from, int to) {
        ObjectAnimator fade = ObjectAnimator.ofPropertyValuesHolder(drawable, PropertyValuesHolder.ofInt("alpha", from, to));
        fade.setDuration(ANIM_LAYER_DURATION);
        fade.start();
    }

    /**
     * Swaps in the new drawable as current, then cross-fades from the previous one, or from black
     * when there was none, as after a reset in InitStreamAsync or the init receiver.
     */
    private void setAnimBackground(ImageView view, BitmapDrawable imageResource) {
        BitmapDrawable drawable = mCurrentBackground;
        mCurrentBackground = imageResource;
        if (drawable != null)
            startLayerFadeInAnim(view, drawable, mCurrentBackground);
        else {
            ColorDrawable color = new ColorDrawable(getResources().getColor(android.R.color.black));
            startLayerFadeInAnim(view, color, mCurrentBackground);
        }
    }

    /**
     * Same cross-fade as setAnimBackground, tracked separately for the panel background.
     */
    private void setAnimBackgroundTop(ImageView view, BitmapDrawable imageResource) {
        BitmapDrawable drawable = mCurrentBackgroundTop;
        mCurrentBackgroundTop = imageResource;
        if (drawable != null)
            startLayerFadeInAnim(view, drawable, mCurrentBackgroundTop);
        else {
            ColorDrawable color = new ColorDrawable(getResources().getColor(android.R.color.black));
            startLayerFadeInAnim(view, color, mCurrentBackgroundTop);
        }
    }

    private void startMusicService(String action) {
        Intent intent = new Intent(getActivity(), MusicService.class);
        intent.setAction(action);
        getActivity().startService(intent);
    }

    /**
     * Starts a TrackTask when none exists or the last one is not RUNNING, that is pending or
     * finished; a request made while one runs is dropped.
     */
    private void processTask(TrackTask.Task task, int song_id, GenericStream stream) {
        if (mTrackTask != null) {
            if (mTrackTask.getStatus() != AsyncTask.Status.RUNNING) {
                mTrackTask = new TrackTask(task, stream);
                mTrackTask.execute(song_id);
            }
        } else {
            mTrackTask = new TrackTask(task, stream);
            mTrackTask.execute(song_id);
        }
    }

    /**
     * Picks the ending from the count: 1 uses skip_1, 2 to 4 use skip_2, everything else,
     * including 0, 5 and 11, uses skip_3.
     */
    private String getEndingSkipHelper(int skips) {
        if (skips == 1)
            return getString(R.string.skip_1);
        else if (skips >= 2 && skips <= 4)
            return getString(R.string.skip_2);
        else return getString(R.string.skip_3);
    }

    /**
     * Scans every running service for a matching class name; Integer.MAX_VALUE asks
     * getRunningServices not to cut the list short.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches a stream's songs off the main thread while the player shows a loading state; the
     * result goes to ModelDelegate and the service is told to stop and re-initialise.
     */
    private class InitStreamAsync extends AsyncTask<Integer, Void, ArrayList<Song>> {

        @Override
        protected void onPreExecute() {
            // Clearing both backgrounds makes the next blur fade start from black.
            mCurrentBackgroundTop = null;
            mCurrentBackground = null;
            MainActivity.mContent.setDragView(mBackground);
            mLayout.setVisibility(View.GONE);
            mLoadProgress.setVisibility(View.VISIBLE);
            mPlayerContainer.setVisibility(View.GONE);
            setButtonPauseUI();
            mBackground.setImageDrawable(null);
            // The animation is started 300 ms later from a post on the progress view.
            mLoadAnimation = (AnimationDrawable) mLoadProgress.getBackground();
            mLoadProgress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoadAnimation.start();
                }
            }, 300);

        }

        @Override
        protected ArrayList<Song> doInBackground(Integer... params) {
            // params[0] is the stream id. Which fetch runs depends on the stream field; any
            // exception leaves the empty list, which onPostExecute treats as nothing found.
            int id = params[0];
            ArrayList<Song> result = new ArrayList<Song>();
            try {
                if (stream == Stream.PERFORMER) {
                    result = ServInt.getStreamByPerformer(id);
                } else if (stream == Stream.STATION) {
                    result = ServInt.getStreamByStation(id);
                } else if (stream == Stream.SONG)
                    result = ServInt.getStreamBySong(id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> result) {
            super.onPostExecute(result);
            // Restores the toolbar as drag handle and ends the load timeout before looking at the
            // result.
            MainActivity.mContent.setDragView(mLayout);
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            // No songs collapses the panel. Otherwise the songs go to ModelDelegate, paging stays
            // locked, and STOP with SHOULD_BE_INIT_AFTER_STOP is sent; the player is built later
            // by the init and prepared-after-init receivers.
            if (result.size() == 0)
                back();
            else {
                ModelDelegate.setCurrentSongs(result);
                mPager.setPagingEnabled(false);
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction("ru.radio.dorogka.action.STOP");
                intent.putExtra("SHOULD_BE_INIT_AFTER_STOP", true);
                getActivity().startService(intent);
            }

        }
    }

    /**
     * Reacts to the download state extra: START_DOWNLOAD starts the icon animation after 100 ms,
     * FINISH_DOWNLOAD stops it, and ERROR replaces the open download dialog with one in the ERROR
     * state.
     */
    private class AnimationDownloadBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String response = intent.getStringExtra("state");
                if (response.equals("START_DOWNLOAD")) {
                    if (mDownloadAnimation != null)
                        mBackground.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDownloadAnimation.start();
                            }
                        }, 100);
                } else if (response.equals("FINISH_DOWNLOAD")) {
                    if (mDownloadAnimation != null)
                        mDownloadAnimation.stop();
                } else if (response.equals("ERROR")) {
                    if (mDownloadStreamDialog != null) {
                        mDownloadStreamDialog.dismissAllowingStateLoss();
                        showDownloadDialog(DownloadStreamDialog.State.ERROR);
                    }
                }
            }

        }
    }

    /**
     * Answers the service's init broadcast by clearing both backgrounds and sending INIT with the
     * current stream and ModelDelegate's songs, then loads the stream poster into mLoadTarget,
     * which opens the station dialog.
     */
    private class InitServiceListenerBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                mCurrentBackgroundTop = null;
                mCurrentBackground = null;
                Intent initIntent = new Intent(getActivity(), MusicService.class);
                initIntent.setAction("ru.radio.dorogka.action.INIT");
                initIntent.putExtra("CURRENt_STREAM", mCurrentStream);
                initIntent.putParcelableArrayListExtra("CURRENT_SONGS_LIST", ModelDelegate.getCurrentSongs());
                getActivity().startService(initIntent);
                PicassoCache.getPicassoInstance(getActivity())
                        .load("http://img.example/" + mCurrentStream.getPoster())
                        .into(mLoadTarget);
            }
        }
    }

    /**
     * LIKE_BROADCAST_UI sets the like icon from the service's prefState; DISLIKE_BROADCAST_UI
     * changes nothing here.
     */
    private class LikeDislikeBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ru.radio.dorogka.action.LIKE_BROADCAST_UI")) {
                if (MusicService.prefState == MusicService.PreferenceState.LIKE) {
                    mLikeButton.setImageResource(R.mipmap.like_2);
                } else
                    mLikeButton.setImageResource(R.mipmap.like_1);
            } else if (intent.getAction().equals("ru.radio.dorogka.action.DISLIKE_BROADCAST_UI")) {
            }
        }
    }

    /**
     * Height 0 hides the collapsed bar before the panel collapses; CancelMusicForegroundBroadcast
     * does the same on DELETE_BROADCAST.
     */
    private class OfflineCompleteListeningBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.mContent.setPanelHeight(0);
            back();
        }
    }

    private class CancelMusicForegroundBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.mContent.setPanelHeight(0);
            back();
        }

    }

    /**
     * Updates only while the service reports a prepared player. Both texts read current over total
     * as formatted by Utilities.milliSecondsToTimer, and the circle gets the percentage from
     * Utilities.getProgressPercentage.
     */
    private class TimerProgressBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MusicService.isPrepared()) {
                long totalDuration = MusicService.getDuration();
                long currentDuration = MusicService.getCurrentPosition();

                mTimerText
                        .setText((Utilities.milliSecondsToTimer(currentDuration) + "/"
                                + Utilities.milliSecondsToTimer(totalDuration)));
                mPanelTime.setText((Utilities.milliSecondsToTimer(currentDuration) + "/"
                        + Utilities.milliSecondsToTimer(totalDuration)));

                int progress = Utilities.getProgressPercentage(currentDuration,
                        totalDuration);
                mSeekCircle.setProgress(progress);
            }
        }
    }

    private class ChangeMusicStateBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause shows the play icon and play shows the pause icon, so the button offers the
            // opposite action.
            if (intent.getAction().equals("ru.radio.dorogka.action.PAUSE_BROADCAST_UI")) {
                setButtonPlayUI();
            } else if (intent.getAction().equals("ru.radio.dorogka.action.PLAY_BROADCAST_UI")) {
                setButtonPauseUI();
            } else if (intent.getAction().equals("ru.radio.dorogka.action.COMPLETION_BROADCAST_UI")) {
                // COMPLETION_TRACK is set before moving the pager so onPageSelected treats the
                // change as service-driven: no skip report, no index increment online and no
                // PLAY_SPECIFIED.
                mState = State.COMPLETION_TRACK;

                if (!offline)
                    mPager.setCurrentItem(1);
                else mPager.setCurrentItem(MusicService.getCurrentSongIndex());

            } else if (intent.getAction().equals("ru.radio.dorogka.action.PREVIOUS_BROADCAST_UI")) {
                // Previous is handled as a service-driven change as well.
                mState = State.COMPLETION_TRACK;
                // At once: a smooth scroll back passes half a page, which onPageScrolled completes
                // to the next page again.
                mPager.setCurrentItem(MusicService.getCurrentSongIndex(), false);
            }
        }
    }

    /**
     * Each PREPARING action clears one pager flag that the matching PREPARED action in
     * PreparedMusicBroadcast sets again: whole paging, first player, second player and the blur
     * flag.
     */
    private class DisableMusicPlayerBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("ru.radio.dorogka.action.PREPARING_BROADCAST")) {
                    mPager.setPagingEnabled(false);
                } else if (intent.getAction().equals("ru.radio.dorogka.action.PREPARING_F_PLAYER_BROADCAST")) {
                    mPager.setPagingEnabledFirstPlayer(false);
                } else if (intent.getAction().equals("ru.radio.dorogka.action.PREPARING_S_PLAYER_BROADCAST")) {
                    mPager.setPagingEnabledSecondPlayer(false);
                } else if (intent.getAction().equals("ru.radio.dorogka.action.PREPARING_BLUR_BROADCAST")) {
                    mPager.setSkipBlurEnabled(false);
                }
            }
        }
    }

    private class ExpandPlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            expand();
        }
    }

    /**
     * Fires once the service has been initialised with the new songs: takes the stream from
     * ModelDelegate, builds the player, unlocks paging and broadcasts update_adapter_receiver with
     * the default category.
     */
    private class PreparedMusicAfterInitBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mCurrentStream = ModelDelegate.getCurrentStream();
            showPlayer();
            mPager.setPagingEnabled(true);
            Intent updatePagerIntent = new Intent("ru.alrelia.update_adapter_receiver");
            updatePagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
            getActivity().sendBroadcast(updatePagerIntent);
        }
    }

    private class PreparedMusicBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("ru.radio.dorogka.action.PREPARED_F_PLAYER_BROADCAST")) {
                    mPager.setPagingEnabledFirstPlayer(true);
                } else if (intent.getAction().equals("ru.radio.dorogka.action.PREPARED_S_PLAYER_BROADCAST")) {
                    mPager.setPagingEnabledSecondPlayer(true);
                } else if (intent.getAction().equals("ru.radio.dorogka.action.PREPARED_BROADCAST")) {
                    mPager.setPagingEnabled(true);
                } else if (intent.getAction().equals("ru.radio.dorogka.action.PREPARED_BLUR_BROADCAST")) {
                    // The blur flag goes back on, then the panel and full backgrounds cross-fade
                    // to the service's current blur bitmap and the poster loads into the panel
                    // image.
                    mPager.setSkipBlurEnabled(true);
                    setAnimBackgroundTop(mPanelBackground, new BitmapDrawable(getResources(), MusicService.getCurrentBlurBitmap()));
                    setAnimBackground(mBackground, new BitmapDrawable(getResources(), MusicService.getCurrentBlurBitmap()));
                    PicassoCache.getPicassoInstance(getActivity())
                            .load("http://img.example/" + MusicService.getCurrentSong().getPoster())
                            .placeholder(R.mipmap.ava_0)
                            .into(mPanelImage);

                }
            }
        }
    }

    /**
     * Builds a new song list for a stream while the pager is locked and a progress dialog shows; a
     * non-empty result is spliced into the service's list after the next song and the pager is
     * rebuilt.
     */
    private class GenerateSongsByStreamAsync extends AsyncTask<GenericStream, Void, ArrayList<Song>> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPager.setPagingEnabled(false);
            mProgressDialog = new ProgressDialog();
            showDialog(mProgressDialog);

        }

        @Override
        protected ArrayList<Song> doInBackground(GenericStream... params) {
            // Chooses the fetch by class: Performer uses the performer call, SearchResult the song
            // call, anything else the station call. A failure leaves null, unlike
            // InitStreamAsync's empty list.
            GenericStream stream = params[0];
            ArrayList<Song> result = null;
            try {
                if (stream instanceof Performer) {
                    result = ServInt.getStreamByPerformer(stream.getId());
                } else if (stream instanceof SearchResult) {
                    result = ServInt.getStreamBySong(stream.getId());
                } else {
                    result = ServInt.getStreamByStation(stream.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismissAllowingStateLoss();
                mProgressDialog = null;
            }
            mPager.setPagingEnabled(true);
            // Null or empty results leave the playing list as it is; RECREATE_SONGLIST_RECEIVER
            // reaches RecreateListReceiver, which rebuilds the pager.
            if (result != null && result.size() > 0) {
                recreateMusicList(result);
                sendBroadcast(RECREATE_SONGLIST_RECEIVER);

            }
        }

        // Keeps the songs up to the next one and appends the new stream after them
        private void recreateMusicList(List<Song> listToAdd) {
            List<Song> currentList = new ArrayList<>();
            currentList.addAll(MusicService.getCurrentSongList());
            // Worked example: ten songs with index 3 keep indices 0 to 4, the current song and the
            // next; a fetched list of 8 adds its last 7, giving 12. The service list must hold at
            // least index + 2 songs.
            currentList = currentList.subList(0, MusicService.getCurrentSongIndex() + 2);
            // The fetched list's first song is left out; an empty list would make subList throw,
            // which the size check in onPostExecute prevents.
            currentList.addAll(listToAdd.subList(1, listToAdd.size()));
            MusicService.setCurrentSongList(currentList);
        }
    }

    /**
     * Rebuilds the two-song pager from mCurrentPage after the service list has been replaced.
     */
    private class RecreateListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Song> list = constructSongList(mCurrentPage);
            recreateAdapter(list);
        }
    }

    /**
     * Reattaches to the playing service from a notification: reads the stream and offline mode
     * back, rebuilds the player, hides the collapsed bar and expands the panel.
     */
    private class FromNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mNotifyState = NotifyState.FROM_NOTIFICATION;
            mCurrentStream = ModelDelegate.getCurrentStream();
            offline = MusicService.isOffline();
            showPlayer();
            topContainer.setVisibility(View.GONE);
            mLayout.setVisibility(View.VISIBLE);
            expand();
        }
    }

    /**
     * Dispatches on the extras: load_item starts an offline item, an INIT string reattaches,
     * current_stream loads an online stream, other extras collapse the panel, and no extras at all
     * reattach and expand. The panel is enabled first in every case.
     */
    private class GenerateStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.mContent.setEnabled(true);
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Offline: the item's stream and songs go to ModelDelegate, the service
                    // switches to offline mode, paging locks and the same STOP with the re-init
                    // flag as in InitStreamAsync is sent.
                    if (bundle.getParcelable("load_item") != null) {
                        mNotifyState = NotifyState.USUAL;
                        expand();
                        mLoadedItem = bundle.getParcelable("load_item");
                        mLoadedSongs = bundle.getParcelableArrayList("song_list");
                        mCurrentStream = mLoadedItem.getStream();
                        ModelDelegate.setCurrentStream(mCurrentStream);
                        ModelDelegate.setCurrentSongs(mLoadedSongs);
                        MusicService.setOfflineMode(true);
                        offline = true;
                        mPager.setPagingEnabled(false);
                        Intent intentService = new Intent(getActivity(), MusicService.class);
                        intentService.setAction("ru.radio.dorogka.action.STOP");
                        intentService.putExtra("SHOULD_BE_INIT_AFTER_STOP", true);
                        getActivity().startService(intentService);
                    } else
                    if (bundle.getString(INIT) != null) {
                        // Reattaches without expanding; with no stream the panel collapses. A
                        // logged-in user also triggers FORM_RELEVANT_STREAM_RECEIVER, which
                        // regenerates songs for type 0 stations.
                        mNotifyState = NotifyState.FROM_NOTIFICATION;
                        mCurrentStream = ModelDelegate.getCurrentStream();
                        if(mCurrentStream == null) {
                            back();
                        }
                        else {
                            offline = MusicService.isOffline();
                            showPlayer();
                            if (!TextUtils.isEmpty(ModelDelegate.getAuthToken())) {
                                getActivity().sendBroadcast(new Intent(FORM_RELEVANT_STREAM_RECEIVER));
                            }
                        }
                    }
                    else if (bundle.getParcelable("current_stream") != null) {
                        // Online: the page resets to 0 and offline mode is turned off before the
                        // load timer and InitStreamAsync start.
                        mNotifyState = NotifyState.USUAL;
                        expand();
                        mCurrentStream = bundle.getParcelable("current_stream");
                        mCurrentPage = 0;
                        offline = false;
                        // Worked mapping: a SearchResult of type 2 picks Stream.SONG and type 3
                        // PERFORMER, while a type outside 1 to 3 calls back() to collapse.
                        if (mCurrentStream instanceof Performer)
                            stream = Stream.PERFORMER;
                        else if (mCurrentStream instanceof ru.alrelia.data.Stream)
                            stream = Stream.STATION;
                        else if (mCurrentStream instanceof SearchResult) {
                            int type = mCurrentStream.getType();
                            if (type == 1)
                                stream = Stream.STATION;
                            else if (type == 2)
                                stream = Stream.SONG;
                            else if (type == 3)
                                stream = Stream.PERFORMER;
                            else back();
                        }
                        ModelDelegate.setCurrentStream(mCurrentStream);
                        MusicService.setOfflineMode(false);
                        // The timer starts before the task so the 15 seconds cover the whole
                        // fetch.
                        initTimer();
                        mInitStreamAsync = new InitStreamAsync();
                        mInitStreamAsync.execute(mCurrentStream.getId());
                    } else {
                        back();
                    }
                } else {
                    // No extras: reattach as from a notification, set the play icon from the
                    // service and expand.
                    mNotifyState = NotifyState.FROM_NOTIFICATION;
                    mCurrentStream = ModelDelegate.getCurrentStream();
                    offline = MusicService.isOffline();
                    showPlayer();
                    if (MusicService.isPlaying()) {
                        setButtonPauseUI();
                    } else setButtonPlayUI();
                    expand();
                }
            }
        }
    }

    /**
     * Copies the subscription status to the service. With it, the skips text hides and skipping is
     * allowed; without it, the text shows and skipping is allowed unless a counter exists with
     * zero skips.
     */
    private class ChangeBoughtStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bought = ModelDelegate.isSubscriptionBought();
            MusicService.setSubscriptionBought(bought);
            SkipCounter counter = MusicService.getSkipCounter();
            if (bought) {
                mSkipsLeftText.setVisibility(View.GONE);
                mPager.setSkipEnabled(true);
            } else {
                mSkipsLeftText.setVisibility(View.VISIBLE);
                if (counter == null)
                    mPager.setSkipEnabled(true);
                else {
                    if (counter.skips == 0) {
                        mPager.setSkipEnabled(false);
                    } else mPager.setSkipEnabled(true);
                }
            }
        }
    }

    private class FormRelevantStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a station object of type 0 gets a regenerated list; other streams are left
            // alone.
            if (mCurrentStream != null && mCurrentStream instanceof ru.alrelia.data.Stream) {
                int type = mCurrentStream.getType();
                if (type == 0)
                    new GenerateSongsByStreamAsync().execute(mCurrentStream);
            }
        }
    }

    /**
     * A disable action shows the subscription message without a link and clears the pager's skip
     * flag; enable sets it again.
     */
    private class SkipEnableReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("ru.radio.dorogka.action.skip_disable_broadcast")) {
                    showMessage(getString(R.string.pay_subscription), false);
                    mPager.setSkipEnabled(false);

                } else if (intent.getAction().equals("ru.radio.dorogka.action.skip_enable_broadcast")) {
                    mPager.setSkipEnabled(true);
                }
            }
        }
    }

    /**
     * Refreshes the skips-left text. Example: 1 skip uses left_1 and skip_1, 3 uses left and
     * skip_2; offline or with a subscription the text is hidden.
     */
    private class SkipCounterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ModelDelegate.isSubscriptionBought()) {
                if (MusicService.getSkipCounter() != null) {
                    String left;
                    if (MusicService.getSkipCounter().skips == 1)
                        left = getString(R.string.left_1);
                    else left = getString(R.string.left);
                    if (!MusicService.isOffline()) {
                        mSkipsLeftText.setVisibility(View.VISIBLE);
                        mSkipsLeftText.setText(left + " " + MusicService.getSkipCounter().skips + " "
                                + getEndingSkipHelper(MusicService.getSkipCounter().skips)
                        );
                    } else
                        mSkipsLeftText.setVisibility(View.GONE);
                }
            } else mSkipsLeftText.setVisibility(View.GONE);
        }
    }

    /**
     * A filter change is first saved on the server and then the current stream is regenerated.
     */
    private class GenresFilterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            new SaveStreamSettingsAsync().execute();
        }
    }

    /**
     * Reads the filter on the main thread, saves it in the background, and on success regenerates
     * the current stream; mSaved stays false when the call throws, which leads to the connection
     * message.
     */
    private class SaveStreamSettingsAsync extends AsyncTask<Void, Void, Void> {

        private StreamFilter mFilter;
        private boolean mSaved;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paging stays locked during the save; GenerateSongsByStreamAsync locks it again for
            // its own fetch and unlocks it at the end.
            mPager.setPagingEnabled(false);
            mFilter = ModelDelegate.getStreamFilter();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ServInt.saveFilterSettings(mFilter.id, mFilter.setting);
                mSaved = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mPager.setPagingEnabled(true);
            if (mSaved)
                new GenerateSongsByStreamAsync().execute(mCurrentStream);
            else showMessage(getString(R.string.check_internet), false);

        }
    }
}
