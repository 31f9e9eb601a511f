/*
 * Connects EnterActivity to the login layout. bind finds each required view by id and casts it
 * into the matching field. For the clickable views it sets a debounced listener that calls the
 * named method on the activity. If a view is missing from the layout, findRequiredView throws, and
 * the quoted text names the field or method. unbind nulls the twelve view fields that bind set,
 * but the listeners stay on the views.
 */
package ru.alrelia.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class EnterActivity$$ViewBinder<T extends EnterActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * target is final so that the anonymous listeners can call back into the same activity instance.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.symbol_1, "field 'mSymbol1'");
    target.mSymbol1 = finder.castView(view, R.id.symbol_1, "field 'mSymbol1'");
    view = finder.findRequiredView(source, R.id.symbol_2, "field 'mSymbol2'");
    target.mSymbol2 = finder.castView(view, R.id.symbol_2, "field 'mSymbol2'");
    view = finder.findRequiredView(source, R.id.logo, "field 'mLogo'");
    target.mLogo = finder.castView(view, R.id.logo, "field 'mLogo'");
    view = finder.findRequiredView(source, R.id.password_edit, "field 'mEditPass'");
    target.mEditPass = finder.castView(view, R.id.password_edit, "field 'mEditPass'");
    view = finder.findRequiredView(source, R.id.edit_email, "field 'mEditEmail'");
    target.mEditEmail = finder.castView(view, R.id.edit_email, "field 'mEditEmail'");
    // show_pass is both stored in mShowPass and wired to showPassClick, so one lookup serves both.
    view = finder.findRequiredView(source, R.id.show_pass, "field 'mShowPass' and method 'showPassClick'");
    target.mShowPass = finder.castView(view, R.id.show_pass, "field 'mShowPass'");
    // The debouncing listener drops a tap that arrives while an earlier one is still pending, so a
    // quick double tap toggles the password once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showPassClick();
      }
    });
    view = finder.findRequiredView(source, R.id.login_container, "field 'mLoginContainer'");
    target.mLoginContainer = finder.castView(view, R.id.login_container, "field 'mLoginContainer'");
    view = finder.findRequiredView(source, R.id.bottom_container, "field 'mBottomContainer'");
    target.mBottomContainer = finder.castView(view, R.id.bottom_container, "field 'mBottomContainer'");
    view = finder.findRequiredView(source, R.id.emailWrapper, "field 'mEmailWrapper'");
    target.mEmailWrapper = finder.castView(view, R.id.emailWrapper, "field 'mEmailWrapper'");
    view = finder.findRequiredView(source, R.id.passWrapper, "field 'mPassWrapper'");
    target.mPassWrapper = finder.castView(view, R.id.passWrapper, "field 'mPassWrapper'");
    view = finder.findRequiredView(source, R.id.enter, "field 'mEnterButton' and method 'enterClick'");
    // mEnterButton is declared as a plain View, so the found view is assigned without castView.
    target.mEnterButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.enterClick();
      }
    });
    // button_back is stored for styling only and gets no listener here; the enter view is the one
    // that triggers enterClick.
    view = finder.findRequiredView(source, R.id.button_back, "field 'mButtonBack'");
    target.mButtonBack = finder.castView(view, R.id.button_back, "field 'mButtonBack'");
    // The social buttons, skip, forgot_pass and register are looked up only to attach listeners;
    // the activity keeps no field for them.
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
    view = finder.findRequiredView(source, R.id.ok_button, "method 'okClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.okClick();
      }
    });
    view = finder.findRequiredView(source, R.id.g_button, "method 'gClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.gClick();
      }
    });
    view = finder.findRequiredView(source, R.id.skip, "method 'skipClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.skipClick();
      }
    });
    view = finder.findRequiredView(source, R.id.forgot_pass, "method 'forgotPassClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.forgotPassClick();
      }
    });
    view = finder.findRequiredView(source, R.id.register, "method 'registerClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.registerClick();
      }
    });
  }

  /**
   * Only fields are released; after unbind the listeners still hold the target and still call it
   * if a view is tapped.
   */
  @Override public void unbind(T target) {
    target.mSymbol1 = null;
    target.mSymbol2 = null;
    target.mLogo = null;
    target.mEditPass = null;
    target.mEditEmail = null;
    target.mShowPass = null;
    target.mLoginContainer = null;
    target.mBottomContainer = null;
    target.mEmailWrapper = null;
    target.mPassWrapper = null;
    target.mEnterButton = null;
    target.mButtonBack = null;
  }
}
