/*
 * Copies the toolbar view from the bound source into the fragment's mToolbar and clears it again
 * on unbind. The quoted text names the field in the error raised if the view is absent.
 */
package ru.alrelia.fragment;

import android.view.View;

import butterknife.ButterKnife;

import ru.alrelia.R;

public class AboutProjectFragment$$ViewBinder<T extends AboutProjectFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.about_project_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.about_project_toolbar, "field 'mToolbar'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
  }
}
