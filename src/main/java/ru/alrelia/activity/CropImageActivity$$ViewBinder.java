/*
 * Connects CropImageActivity to its layout: bind finds the crop view and the toolbar by id, casts
 * them into the activity's fields and sends debounced taps on buttonDone to onCropClick. unbind
 * clears the two fields but leaves the click listener on the view.
 */
package ru.alrelia.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class CropImageActivity$$ViewBinder<T extends CropImageActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cropImageView, "field 'mCropImageView'");
    target.mCropImageView = finder.castView(view, R.id.cropImageView, "field 'mCropImageView'");
    view = finder.findRequiredView(source, R.id.crop_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.crop_toolbar, "field 'mToolbar'");
    // No field is kept for buttonDone; the view is looked up only so the listener can be attached.
    view = finder.findRequiredView(source, R.id.buttonDone, "method 'onCropClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCropClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mCropImageView = null;
    target.mToolbar = null;
  }
}
