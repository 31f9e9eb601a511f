/*
 * Fills the fragment's mToolbar and mRecyclerView with views found by id in the bound source,
 * failing with the quoted field name if either is absent. Unbind sets both fields back to null.
 */
package ru.alrelia.fragment;

import android.view.View;

import butterknife.ButterKnife;

import ru.alrelia.R;

public class DownloadedFragment$$ViewBinder<T extends DownloadedFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.downloaded_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.downloaded_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mRecyclerView = null;
  }
}
