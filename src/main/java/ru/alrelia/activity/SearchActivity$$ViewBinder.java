package ru.alrelia.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import ru.alrelia.R;

/**
 * Binds the four views by id. findRequiredView throws if a view is missing from the layout.
 */
public class SearchActivity$$ViewBinder<T extends SearchActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.content, "field 'mContentView'");
    target.mContentView = (RelativeLayout) finder.castView(view, R.id.content, "field 'mContentView'");
    view = (View) finder.findRequiredView(source, R.id.search_toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) finder.castView(view, R.id.search_toolbar, "field 'mToolbar'");
    view = (View) finder.findRequiredView(source, R.id.search_edit, "field 'mSearchEdit'");
    target.mSearchEdit = (EditText) finder.castView(view, R.id.search_edit, "field 'mSearchEdit'");
    view = (View) finder.findRequiredView(source, R.id.search_list, "field 'mSearchList'");
    target.mSearchList = (ListView) finder.castView(view, R.id.search_list, "field 'mSearchList'");
  }

  /**
   * Only drops the field references; the views themselves are left untouched.
   */
  @Override public void unbind(T target) {
    target.mContentView = null;
    target.mToolbar = null;
    target.mSearchEdit = null;
    target.mSearchList = null;
  }
}
