/*
 * Binds the toolbar and user-name views into the fragment's fields and wires the invite button to
 * call inviteOnClick. A missing view fails with the quoted member name.
 */
package ru.alrelia.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class InviteFriendsFragment$$ViewBinder<T extends InviteFriendsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.invite_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.invite_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.user_name, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.invite_friends, "method 'inviteOnClick'");
    // The debouncing listener filters out rapid repeat clicks, so one tap does not open several
    // share dialogs. Unbind clears only the two fields.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.inviteOnClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mUserName = null;
  }
}
