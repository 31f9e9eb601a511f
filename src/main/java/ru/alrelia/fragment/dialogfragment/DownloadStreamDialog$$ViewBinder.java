/*
 * Looks up each view that DownloadStreamDialog needs from its inflated layout, casts it into the
 * matching field, and attaches debounced click handlers that call onDownloadClick and
 * onCancelClick. unbind later drops the field references. bind must run before the dialog touches
 * any of these fields.
 */
package ru.alrelia.fragment.dialogfragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class DownloadStreamDialog$$ViewBinder<T extends ru.alrelia.fragment.dialogfragment.DownloadStreamDialog> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field when the id is missing from the
    // bound layout, so every id used here must exist there.
    view = finder.findRequiredView(source, R.id.seekbar, "field 'mSeekBar'");
    target.mSeekBar = finder.castView(view, R.id.seekbar, "field 'mSeekBar'");
    view = finder.findRequiredView(source, R.id.cross_image, "field 'mCrossImage'");
    target.mCrossImage = finder.castView(view, R.id.cross_image, "field 'mCrossImage'");
    view = finder.findRequiredView(source, R.id.download_progress, "field 'mDownloadProgress'");
    target.mDownloadProgress = finder.castView(view, R.id.download_progress, "field 'mDownloadProgress'");
    view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = finder.castView(view, R.id.header, "field 'mHeader'");
    view = finder.findRequiredView(source, R.id.tracks_count, "field 'mTracksCountText'");
    target.mTracksCountText = finder.castView(view, R.id.tracks_count, "field 'mTracksCountText'");
    view = finder.findRequiredView(source, R.id.tracks_text, "field 'mTracksText'");
    target.mTracksText = finder.castView(view, R.id.tracks_text, "field 'mTracksText'");
    // One lookup serves both the field and the click handler, which is why the description names
    // both.
    view = finder.findRequiredView(source, R.id.download_button, "field 'mDownloadButton' and method 'onDownloadClick'");
    target.mDownloadButton = finder.castView(view, R.id.download_button, "field 'mDownloadButton'");
    // DebouncingOnClickListener drops further clicks until its reset has been posted back to the
    // main thread, so a fast double tap reaches onDownloadClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onDownloadClick();
      }
    });
    view = finder.findRequiredView(source, R.id.available_memory_text, "field 'mAvailableMemoryText'");
    target.mAvailableMemoryText = finder.castView(view, R.id.available_memory_text, "field 'mAvailableMemoryText'");
    // The cancel button gets only a handler and no field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.cancel_button, "method 'onCancelClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the eight fields are nulled; the click listeners stay on the views.
    target.mSeekBar = null;
    target.mCrossImage = null;
    target.mDownloadProgress = null;
    target.mHeader = null;
    target.mTracksCountText = null;
    target.mTracksText = null;
    target.mDownloadButton = null;
    target.mAvailableMemoryText = null;
  }
}
