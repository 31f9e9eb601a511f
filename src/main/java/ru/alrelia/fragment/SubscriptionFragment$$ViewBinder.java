/*
 * Binds the required toolbar into mToolbar and gives the subscription button a debouncing click
 * listener that calls subsClick on the target. unbind clears only the toolbar field, and the
 * listener keeps its reference to the final target.
 */
package ru.alrelia.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class SubscriptionFragment$$ViewBinder<T extends ru.alrelia.fragment.SubscriptionFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.subscription_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.subscription_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.subscription_button, "method 'subsClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.subsClick();
        }
      });
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
  }
}
