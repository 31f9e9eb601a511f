/*
 * Looks up four required views in the inflated layout and assigns them to the target
 * StreamFragment: the list, the empty-state container, and the top and bottom text views. The
 * container is stored as a plain View without a cast, and the others are cast to their field
 * types. unbind sets all four back to null.
 */
package ru.alrelia.fragment;

import android.view.View;

import butterknife.ButterKnife;

import ru.alrelia.R;

public class StreamFragment$$ViewBinder<T extends ru.alrelia.fragment.StreamFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecycleView'");
    target.mRecycleView = finder.castView(view, R.id.recyclerView, "field 'mRecycleView'");
    view = finder.findRequiredView(source, R.id.empty_container, "field 'mEmptyView'");
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.top, "field 'mTopText'");
    target.mTopText = finder.castView(view, R.id.top, "field 'mTopText'");
    view = finder.findRequiredView(source, R.id.bottom, "field 'mBottomText'");
    target.mBottomText = finder.castView(view, R.id.bottom, "field 'mBottomText'");
  }

  @Override public void unbind(T target) {
    target.mRecycleView = null;
    target.mEmptyView = null;
    target.mTopText = null;
    target.mBottomText = null;
  }
}
