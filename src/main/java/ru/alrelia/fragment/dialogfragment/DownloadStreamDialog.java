/*
 * Shows a dialog in one of three layouts, chosen by a State passed in its arguments: picking how
 * many upcoming tracks to download, watching a running download, or an insufficient-memory error.
 * In the picking layout, the download button copies songs from MusicService's current list,
 * records the count in ModelDelegate and SettingsHelper, and starts DownloadTrackService. In the
 * downloading layout, the same button clears the service's continue flag. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, takes progress counts and updates the
 * counter text until the last track arrives, then dismisses the dialog.
 */
package ru.alrelia.fragment.dialogfragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import ru.alrelia.R;
import ru.alrelia.data.Song;
import ru.alrelia.service.DownloadTrackService;
import ru.alrelia.service.MusicService;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.SettingsHelper;
import ru.alrelia.util.Utilities;

public class DownloadStreamDialog extends DialogFragment {

    /**
     * Argument key under which callers put a State. onCreateView reads it, and a missing value
     * leaves state null, which falls through to the error layout.
     */
    public static final String STATE = "state";

    @Bind(R.id.seekbar)
    SeekBar mSeekBar;
    @Bind(R.id.cross_image)
    ImageView mCrossImage;
    @Bind(R.id.download_progress)
    TextView mDownloadProgress;
    @Bind(R.id.header)
    TextView mHeader;
    @Bind(R.id.tracks_count)
    TextView mTracksCountText;
    @Bind(R.id.tracks_text)
    TextView mTracksText;
    @Bind(R.id.download_button)
    TextView mDownloadButton;
    @Bind(R.id.available_memory_text)
    TextView mAvailableMemoryText;

    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    private CountDownloadedTracks mCountDownloadedTracks;

    public enum State {BEGIN_DOWNLOAD, DOWNLOADING, ERROR}

    /**
     * Only a default: onCreateView overwrites it from the arguments, and onDownloadClick and
     * setProgress branch on it.
     */
    State state = State.BEGIN_DOWNLOAD;

    public DownloadStreamDialog() {
        state = State.BEGIN_DOWNLOAD;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_stream_dialog, container, false);
        state = (State) getArguments().getSerializable(STATE);
        // Binding must happen before the branches below, because they all touch the bound views.
        ButterKnife.bind(this, view);

        if (state == State.BEGIN_DOWNLOAD) {
            mTracksCountText.setVisibility(View.VISIBLE);
            mHeader.setText(R.string.begin_downloading);
            mTracksText.setText(getString(R.string.tracks_2) + " " + getString(R.string.of_stream));
            // Only the picking layout listens to the seek bar, which keeps the chosen count at
            // three or more.
            mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setText(R.string.download);
            mDownloadProgress.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.VISIBLE);
            mAvailableMemoryText.setVisibility(View.GONE);
            mCrossImage.setVisibility(View.GONE);

        } else if (state == State.DOWNLOADING) {
            mTracksCountText.setVisibility(View.VISIBLE);
            mHeader.setText(R.string.downloading);
            mTracksText.setText(getString(R.string.tracks_3) + " " + getString(R.string.of_stream));
            // The counter reads downloaded/total, for example 2/7, from the values held in
            // ModelDelegate.
            mTracksCountText.setText(ModelDelegate.getTracksDownloaded() + "/" + ModelDelegate.getTracksToDownload());
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setText(R.string.stop);
            mDownloadProgress.setVisibility(View.VISIBLE);
            mDownloadProgress.setText(getString(R.string.downloaded_dialog) + " - " + ModelDelegate.getTimeDownloaded() + " " + getString(R.string.min) + " (" + ModelDelegate.getMbDownloaded() + getString(R.string.mb) + ")");
            mSeekBar.setVisibility(View.GONE);
            mAvailableMemoryText.setVisibility(View.GONE);
            mCrossImage.setVisibility(View.GONE);

        } else {
            // Reached for ERROR and also for a null state.
            mHeader.setText(R.string.cannot_download);
            mTracksCountText.setVisibility(View.GONE);
            mTracksText.setText(R.string.insufficient_memory);
            mDownloadButton.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mDownloadProgress.setVisibility(View.GONE);
            mAvailableMemoryText.setVisibility(View.GONE);
            mCrossImage.setVisibility(View.VISIBLE);

        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once per fragment instance, so the receiver is registered once and is
        // matched by the single unregister in onDestroy.
        registerReceivers();
    }

    private void registerReceivers() {
        // The receiver gets only intents that carry this action and the default category.
        IntentFilter countDownloadedTracksIntentfilter = new IntentFilter("ru.radio.dorogka.TRACKS_DOWNLOADED_BROADCAST");
        countDownloadedTracksIntentfilter.addCategory(Intent.CATEGORY_DEFAULT);
        mCountDownloadedTracks = new CountDownloadedTracks();
        getActivity().registerReceiver(mCountDownloadedTracks, countDownloadedTracksIntentfilter);
    }

    private void unregisterReceivers() {
        getActivity().unregisterReceiver(mCountDownloadedTracks);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before the dialog's content is set, which DialogFragment does
        // after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogStyle;
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Fixes the window at 300 dp wide, converted to pixels for the current density, and lets
        // the height follow the content.
        getDialog().getWindow().setLayout((int) Utilities.pxFromDp(getActivity(), 300), WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    /**
     * The button is hidden in the error layout, so only the two other states reach the branches
     * below.
     */
    @OnClick(R.id.download_button)
    public void onDownloadClick() {
        if (state == State.BEGIN_DOWNLOAD) {
            // Songs start at the current song. For example, index 5 with progress 4 gives
            // subList(5, 9), which is songs 5 to 8. If fewer songs remain, the download takes
            // those there are.
            int from = MusicService.getCurrentSongIndex();
            int to = Math.min(from + mSeekBar.getProgress(), MusicService.getCurrentSongList().size());
            // The number of tracks is stored and saved before the service starts, and the
            // receiver compares incoming counts against it.
            ModelDelegate.setTracksToDownload(to - from);
            SettingsHelper.saveTracksToDownload(getActivity());
            // Copying the sublist gives the intent its own ArrayList, detached from MusicService's
            // current list.
            ArrayList<Song> songs = new ArrayList<>(MusicService.getCurrentSongList().subList(from, to));
            Intent intent = new Intent(getActivity(), DownloadTrackService.class);
            intent.putExtra("songs", songs);
            getActivity().startService(intent);
            dismiss();

        } else if (state == State.DOWNLOADING) {
            // Only sets the service's stop flag and closes; the dialog does not wait for the
            // service to end.
            DownloadTrackService.setShouldContinue(false);
            dismiss();
        }
    }

    @OnClick(R.id.cancel_button)
    public void onCancelClick() {
        dismiss();
    }

    /**
     * Keeps the count at three or more. A move to 1 shows 3 and calls setProgress(3), which
     * re-enters this method with 3. Counts 3 and 4 use the tracks_2 wording, and 5 and above use
     * tracks_3.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress < 3) {
                mTracksText.setText(getString(R.string.tracks_2) + " " + getString(R.string.of_stream));
                mTracksCountText.setText("3");
                mSeekBar.setProgress(3);
            } else {
                mTracksCountText.setText(String.valueOf(progress));
            }

            if (progress >= 3 && progress <= 4) {
                mTracksText.setText(getString(R.string.tracks_2) + " " + getString(R.string.of_stream));
            } else if (progress > 4) {
                mTracksText.setText(getString(R.string.tracks_3) + " " + getString(R.string.of_stream));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Each progress broadcast carries running totals, and each one defaults to 0 when absent. With
     * 5 tracks to download, counts 1 to 4 update the counter to n/5, and count 5 dismisses the
     * dialog.
     */
    private class CountDownloadedTracks extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int tracksCount = intent.getIntExtra("tracks_downloaded_response", 0);
                int minutes = intent.getIntExtra("minutes_downloaded_response", 0);
                int mb = intent.getIntExtra("mb_downloaded_response", 0);
                // The minutes and megabytes line is visible only in the downloading layout.
                if (mDownloadProgress.getVisibility() == View.VISIBLE) {
                    mDownloadProgress.setText(getString(R.string.downloaded_dialog) + " - " + minutes + " " + getString(R.string.min) + " (" + mb + getString(R.string.mb) + ")");
                }
                // A count of 0 against a total of 0 also lands in the dismiss branch.
                if (tracksCount < ModelDelegate.getTracksToDownload()) {
                    setProgress(tracksCount);
                } else {
                    //all the tracks are downloaded; the activity may be stopped by now
                    dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Acts only in the downloading layout, and the null checks skip the update when the views are
     * not bound. The wording follows the count: 1 uses tracks_1, 2 to 4 use tracks_2, 5 and up use
     * tracks_3, and 0 leaves the text as it was.
     */
    public void setProgress(int progress) {
        if (state == State.DOWNLOADING) {
            if (mTracksCountText != null && mTracksCountText.getVisibility() == View.VISIBLE) {
                mTracksCountText.setText(progress + "/" + ModelDelegate.getTracksToDownload());
            }
            if (mTracksText != null && mTracksText.getVisibility() == View.VISIBLE) {
                if (progress >= 2 && progress <= 4) {
                    mTracksText.setText(getString(R.string.tracks_2) + " " + getString(R.string.of_stream));
                } else if (progress > 4) {
                    mTracksText.setText(getString(R.string.tracks_3) + " " + getString(R.string.of_stream));
                } else if (progress == 1) {
                    mTracksText.setText(getString(R.string.tracks_1) + " " + getString(R.string.of_stream));
                }
            }
        }
    }
}
