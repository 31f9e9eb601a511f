/*
 * Wires MessageDialog's views to its fields and click handlers when ButterKnife.bind is called
 * with the dialog's inflated root view, and clears the stored view fields on unbind. Each click
 * goes through a DebouncingOnClickListener, which drops rapid repeated taps.
 */
package ru.alrelia.fragment.dialogfragment;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class MessageDialog$$ViewBinder<T extends MessageDialog> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout lacks this id; the string only names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.message, "field 'mTextMessage'");
    target.mTextMessage = finder.castView(view, R.id.message, "field 'mTextMessage'");
    // The register button is both stored in showButton and wired to registerClick, so the dialog
    // can later change its visibility.
    view = finder.findRequiredView(source, R.id.register_button, "field 'showButton' and method 'registerClick'");
    target.showButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.registerClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ok_button, "method 'okClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.okClick();
      }
    });
    view = finder.findRequiredView(source, R.id.header_message, "method 'headerClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.headerClick();
      }
    });
  }

  /**
   * Only the two stored views are nulled, because the ok and header views were never kept in
   * fields.
   */
  @Override public void unbind(T target) {
    target.mTextMessage = null;
    target.showButton = null;
  }
}
