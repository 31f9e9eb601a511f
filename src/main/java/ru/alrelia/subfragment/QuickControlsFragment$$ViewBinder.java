/*
 * Connects a QuickControlsFragment to its inflated layout through ButterKnife. bind looks up each
 * required view by id in source, casts it to the type of the matching target field and stores it
 * there. For buttons it also installs a click listener that forwards to a method on the target.
 * unbind sets the same fields back to null, so bind has to run before the fragment uses them and
 * unbind afterwards.
 */
package ru.alrelia.subfragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

/**
 * The target's view fields and click methods are reached directly, so they cannot be private in
 * QuickControlsFragment.
 */
public class QuickControlsFragment$$ViewBinder<T extends ru.alrelia.subfragment.QuickControlsFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // A single local holds each looked-up view in turn; every click listener is attached to
        // the view just looked up, before the next lookup replaces it.
        View view;
        // findRequiredView fails when the id is missing from source, and the quoted text names the
        // field in that error. castView fails in the same way when the view does not match the
        // field's type.
        view = finder.findRequiredView(source, R.id.seekCircle, "field 'mSeekCircle'");
        target.mSeekCircle = finder.castView(view, R.id.seekCircle, "field 'mSeekCircle'");

        view = finder.findRequiredView(source, R.id.background, "field 'mBackground'");
        target.mBackground = finder.castView(view, R.id.background, "field 'mBackground'");

        view = finder.findRequiredView(source, R.id.load_progress, "field 'mLoadProgress'");
        target.mLoadProgress = finder.castView(view, R.id.load_progress, "field 'mLoadProgress'");

        view = finder.findRequiredView(source, R.id.player_container, "field 'mPlayerContainer'");
        target.mPlayerContainer = finder.castView(view, R.id.player_container, "field 'mPlayerContainer'");

        view = finder.findRequiredView(source, R.id.timer_text, "field 'mTimerText'");
        target.mTimerText = finder.castView(view, R.id.timer_text, "field 'mTimerText'");

        view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
        target.mPager = finder.castView(view, R.id.pager, "field 'mPager'");

        view = finder.findRequiredView(source, R.id.track_name_text, "field 'mTrackText'");
        target.mTrackText = finder.castView(view, R.id.track_name_text, "field 'mTrackText'");

        view = finder.findRequiredView(source, R.id.group_text, "field 'mGroupText'");
        target.mGroupText = finder.castView(view, R.id.group_text, "field 'mGroupText'");

        view = finder.findRequiredView(source, R.id.stream_title, "field 'mStreamName'");
        target.mStreamName = finder.castView(view, R.id.stream_title, "field 'mStreamName'");

        // The play button is both stored and wired to a handler, so its error text names the field
        // and the method together.
        view = finder.findRequiredView(source, R.id.btnPlay, "field 'mPlayButton' and method 'playClick'");
        target.mPlayButton = finder.castView(view, R.id.btnPlay, "field 'mPlayButton'");
        // DebouncingOnClickListener ignores clicks that follow too soon after one it has just
        // handled, so a quick double tap calls playClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.playClick();
            }
        });

        // Like and dislike follow the same pattern: the field is stored first and a debounced
        // listener is then attached to the same view.
        view = finder.findRequiredView(source, R.id.like, "field 'mLikeButton' and method 'likeClick'");
        target.mLikeButton = finder.castView(view, R.id.like, "field 'mLikeButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.likeClick();
            }
        });

        view = finder.findRequiredView(source, R.id.dislike, "field 'mDislikeButton' and method 'dislikeClick'");
        target.mDislikeButton = finder.castView(view, R.id.dislike, "field 'mDislikeButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.dislikeClick();
            }
        });

        // The toolbar layout is only stored; no listener is attached to it.
        view = finder.findRequiredView(source, R.id.player_toolbar, "field 'mLayout'");
        target.mLayout = finder.castView(view, R.id.player_toolbar, "field 'mLayout'");

        // The back, download, favourites, filter and settings buttons each forward a debounced
        // click to their own method on the target.
        view = finder.findRequiredView(source, R.id.back, "field 'mBackButton' and method 'backClick'");
        target.mBackButton = finder.castView(view, R.id.back, "field 'mBackButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.backClick();
            }
        });

        view = finder.findRequiredView(source, R.id.download, "field 'mDownloadButton' and method 'downloadClick'");
        target.mDownloadButton = finder.castView(view, R.id.download, "field 'mDownloadButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.downloadClick();
            }
        });

        view = finder.findRequiredView(source, R.id.to_favourites, "field 'mToFavoritesButton' and method 'toFavoritesClick'");
        target.mToFavoritesButton = finder.castView(view, R.id.to_favourites, "field 'mToFavoritesButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.toFavoritesClick();
            }
        });

        // This field lacks the m prefix the others use, and the text in the error message uses the
        // name exactly as it stands.
        view = finder.findRequiredView(source, R.id.filter_settings, "field 'filterSettingsButton' and method 'filterClick'");
        target.filterSettingsButton = finder.castView(view, R.id.filter_settings, "field 'filterSettingsButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.filterClick();
            }
        });

        view = finder.findRequiredView(source, R.id.settings, "field 'mSettingsButton' and method 'settingsClick'");
        target.mSettingsButton = finder.castView(view, R.id.settings, "field 'mSettingsButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.settingsClick();
            }
        });

        // The views from here onward belong to the panel; among them only the play/pause control
        // gets a click handler.
        view = finder.findRequiredView(source, R.id.panel_background, "field 'mPanelBackground'");
        target.mPanelBackground = finder.castView(view, R.id.panel_background, "field 'mPanelBackground'");

        view = finder.findRequiredView(source, R.id.panel_image, "field 'mPanelImage'");
        target.mPanelImage = finder.castView(view, R.id.panel_image, "field 'mPanelImage'");

        view = finder.findRequiredView(source, R.id.author_name, "field 'mPanelAuthorText'");
        target.mPanelAuthorText = finder.castView(view, R.id.author_name, "field 'mPanelAuthorText'");

        view = finder.findRequiredView(source, R.id.track_name, "field 'mPanelTrackText'");
        target.mPanelTrackText = finder.castView(view, R.id.track_name, "field 'mPanelTrackText'");

        view = finder.findRequiredView(source, R.id.panel_time, "field 'mPanelTime'");
        target.mPanelTime = finder.castView(view, R.id.panel_time, "field 'mPanelTime'");

        // The panel play/pause control calls panelPlayClick, a separate handler from the btnPlay
        // one above.
        view = finder.findRequiredView(source, R.id.control_button, "field 'mPanelPlayPause' and method 'panelPlayClick'");
        target.mPanelPlayPause = finder.castView(view, R.id.control_button, "field 'mPanelPlayPause'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.panelPlayClick();
            }
        });

        // The skips-left text is the last view bound; no click handler follows.
        view = finder.findRequiredView(source, R.id.skips_left_text, "field 'mSkipsLeftText'");
        target.mSkipsLeftText = finder.castView(view, R.id.skips_left_text, "field 'mSkipsLeftText'");

    }

    /**
     * Clears every field that bind set, in the same order. The click listeners stay on the views
     * and still hold a reference to target.
     */
    @Override
    public void unbind(T target) {
        target.mSeekCircle = null;
        target.mBackground = null;
        target.mLoadProgress = null;
        target.mPlayerContainer = null;
        target.mTimerText = null;
        target.mPager = null;
        target.mTrackText = null;
        target.mGroupText = null;
        target.mStreamName = null;
        target.mPlayButton = null;
        target.mLikeButton = null;
        target.mDislikeButton = null;
        target.mLayout = null;
        target.mBackButton = null;
        target.mDownloadButton = null;
        target.mToFavoritesButton = null;
        target.filterSettingsButton = null;
        target.mSettingsButton = null;
        target.mPanelBackground = null;
        target.mPanelImage = null;
        target.mPanelAuthorText = null;
        target.mPanelTrackText = null;
        target.mPanelTime = null;
        target.mPanelPlayPause = null;
        target.mSkipsLeftText = null;
    }
}
