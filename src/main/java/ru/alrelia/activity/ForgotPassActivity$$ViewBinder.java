/*
 * Connects a forgot-password screen object to its layout. bind looks up each required view by id
 * in the given source and stores it in the matching field. It wires the send and back views to the
 * screen's handlers through click listeners that filter rapid repeat taps. unbind clears the
 * stored view fields.
 */
package ru.alrelia.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class ForgotPassActivity$$ViewBinder<T extends ru.alrelia.activity.ForgotPassActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_email, "field 'mEditEmail'");
    target.mEditEmail = finder.castView(view, R.id.edit_email, "field 'mEditEmail'");
    view = finder.findRequiredView(source, R.id.emailWrapper, "field 'mEmailWrapper'");
    target.mEmailWrapper = finder.castView(view, R.id.emailWrapper, "field 'mEmailWrapper'");
    // The send view is stored without a cast because its field is a plain View. The same view also
    // gets the send handler.
    view = finder.findRequiredView(source, R.id.send_pass, "field 'mSendPassButton' and method 'onSendPass'");
    target.mSendPassButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSendPass();
      }
    });
    view = finder.findRequiredView(source, R.id.button_back, "field 'mButtonBack'");
    target.mButtonBack = finder.castView(view, R.id.button_back, "field 'mButtonBack'");
    // This view gets only a click listener and no field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.back, "method 'backClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.backClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mEditEmail = null;
    target.mEmailWrapper = null;
    target.mSendPassButton = null;
    target.mButtonBack = null;
  }
}
