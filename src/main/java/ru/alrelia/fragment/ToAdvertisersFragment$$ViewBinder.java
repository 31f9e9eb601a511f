/*
 * Binds the required toolbar view from the layout into the target fragment's mToolbar, casting it
 * to Toolbar, and sets the field back to null on unbind.
 */
package ru.alrelia.fragment;

import android.view.View;

import butterknife.ButterKnife;

import ru.alrelia.R;

public class ToAdvertisersFragment$$ViewBinder<T extends ru.alrelia.fragment.ToAdvertisersFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.to_advertisers_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.to_advertisers_toolbar, "field 'mToolbar'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
  }
}
