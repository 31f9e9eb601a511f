/*
 * Connects RegisterActivity's layout to its fields and click handlers. bind looks up each view by
 * id in source, casts it to the field's type and stores it on target. For seven views it attaches
 * a debouncing listener that forwards the click to a handler method on target. unbind clears the
 * fields that bind set. bind must run after the layout is inflated, because every lookup is
 * required.
 */
package ru.alrelia.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class RegisterActivity$$ViewBinder<T extends ru.alrelia.activity.RegisterActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * One local is reused for each lookup. A missing id makes findRequiredView throw, and the quoted
   * description names the field or method it was meant for, so every listed id must exist in the
   * inflated layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The show_pass view both fills mShowPass and gets a click listener, so one lookup serves both
    // bindings.
    view = finder.findRequiredView(source, R.id.show_pass, "field 'mShowPass' and method 'showPassClick'");
    target.mShowPass = finder.castView(view, R.id.show_pass, "field 'mShowPass'");
    // DebouncingOnClickListener ignores a click that arrives while a previous debounced click is
    // still pending, so a fast double tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.showPassClick();
      }
    });
    view = finder.findRequiredView(source, R.id.passEdit, "field 'mPassEdit'");
    target.mPassEdit = finder.castView(view, R.id.passEdit, "field 'mPassEdit'");
    view = finder.findRequiredView(source, R.id.nameEdit, "field 'mNameEdit'");
    target.mNameEdit = finder.castView(view, R.id.nameEdit, "field 'mNameEdit'");
    view = finder.findRequiredView(source, R.id.surnameEdit, "field 'mSurnameEdit'");
    target.mSurnameEdit = finder.castView(view, R.id.surnameEdit, "field 'mSurnameEdit'");
    view = finder.findRequiredView(source, R.id.emailEdit, "field 'mEmailEdit'");
    target.mEmailEdit = finder.castView(view, R.id.emailEdit, "field 'mEmailEdit'");
    view = finder.findRequiredView(source, R.id.button_back, "field 'mButtonBack'");
    target.mButtonBack = finder.castView(view, R.id.button_back, "field 'mButtonBack'");
    view = finder.findRequiredView(source, R.id.nameWrapper, "field 'mNameWrapper'");
    target.mNameWrapper = finder.castView(view, R.id.nameWrapper, "field 'mNameWrapper'");
    view = finder.findRequiredView(source, R.id.surnameWrapper, "field 'mSurnameWrapper'");
    target.mSurnameWrapper = finder.castView(view, R.id.surnameWrapper, "field 'mSurnameWrapper'");
    view = finder.findRequiredView(source, R.id.emailWrapper, "field 'mEmailWrapper'");
    target.mEmailWrapper = finder.castView(view, R.id.emailWrapper, "field 'mEmailWrapper'");
    view = finder.findRequiredView(source, R.id.passWrapper, "field 'mPassWrapper'");
    target.mPassWrapper = finder.castView(view, R.id.passWrapper, "field 'mPassWrapper'");
    // mRegisterButton is declared as a plain View, so the found view is stored without castView.
    view = finder.findRequiredView(source, R.id.register, "field 'mRegisterButton' and method 'registerClick'");
    target.mRegisterButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.registerClick();
      }
    });
    // From here on, views are looked up only to receive a listener. No field holds them, so unbind
    // has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.have_account, "method 'haveAccountClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.haveAccountClick();
      }
    });
    view = finder.findRequiredView(source, R.id.vk_button, "method 'vkClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.vkClick();
      }
    });
    view = finder.findRequiredView(source, R.id.fb_button, "method 'fbClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.fbClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ok_button, "method 'okClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.okClick();
      }
    });
    view = finder.findRequiredView(source, R.id.g_button, "method 'gClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.gClick();
      }
    });
    view = finder.findRequiredView(source, R.id.skip, "method 'skipClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.skipClick();
      }
    });
  }

  /**
   * Nulls the eleven fields set by bind. The click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mShowPass = null;
    target.mPassEdit = null;
    target.mNameEdit = null;
    target.mSurnameEdit = null;
    target.mEmailEdit = null;
    target.mButtonBack = null;
    target.mNameWrapper = null;
    target.mSurnameWrapper = null;
    target.mEmailWrapper = null;
    target.mPassWrapper = null;
    target.mRegisterButton = null;
  }
}
