/*
 * Attaches ShareDialog's four share buttons to vkClick, fbClick, gClick and moreClick. Each goes
 * through a DebouncingOnClickListener that drops rapid repeated taps, and a missing button id
 * throws. No views are stored in fields, so unbind has nothing to clear.
 */
package ru.alrelia.fragment.dialogfragment;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class ShareDialog$$ViewBinder<T extends ShareDialog> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // The description string only labels this lookup in the error raised when the view is absent.
    view = finder.findRequiredView(source, R.id.vk_button, "method 'vkClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.vkClick();
      }
    });
    view = finder.findRequiredView(source, R.id.fb_button, "method 'fbClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.fbClick();
      }
    });
    view = finder.findRequiredView(source, R.id.g_button, "method 'gClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.gClick();
      }
    });
    view = finder.findRequiredView(source, R.id.more_button, "method 'moreClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.moreClick();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
