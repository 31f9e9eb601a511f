/*
 * Connects ResultActivity's layout to its toolbar and image fields, looking each up by required id
 * and casting it to the field type. It also wires the buttonDone view to onApplyClick through a
 * debouncing click listener. unbind clears both fields but leaves the listener on the view.
 */
package ru.alrelia.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class ResultActivity$$ViewBinder<T extends ru.alrelia.activity.ResultActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.result_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.result_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.result_image, "field 'mResultImage'");
    target.mResultImage = finder.castView(view, R.id.result_image, "field 'mResultImage'");
    view = finder.findRequiredView(source, R.id.buttonDone, "method 'onApplyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onApplyClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mResultImage = null;
  }
}
