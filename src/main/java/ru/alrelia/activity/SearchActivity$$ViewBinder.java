/*
 * Connects a SearchActivity to its layout through ButterKnife. bind looks up four required views
 * by id in the source and casts each one into the matching field. unbind sets the same four fields
 * back to null, so the activity stops holding those views.
 */
package ru.alrelia.activity;

import android.view.View;

import butterknife.ButterKnife;

import ru.alrelia.R;

public class SearchActivity$$ViewBinder<T extends SearchActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the field in the error ButterKnife reports when the id is
    // absent from the layout or the view has a different type.
    view = finder.findRequiredView(source, R.id.content, "field 'mContentView'");
    target.mContentView = finder.castView(view, R.id.content, "field 'mContentView'");
    view = finder.findRequiredView(source, R.id.search_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.search_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.search_edit, "field 'mSearchEdit'");
    target.mSearchEdit = finder.castView(view, R.id.search_edit, "field 'mSearchEdit'");
    view = finder.findRequiredView(source, R.id.search_list, "field 'mSearchList'");
    target.mSearchList = finder.castView(view, R.id.search_list, "field 'mSearchList'");
  }

  @Override public void unbind(T target) {
    target.mContentView = null;
    target.mToolbar = null;
    target.mSearchEdit = null;
    target.mSearchList = null;
  }
}
