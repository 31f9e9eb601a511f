/*
 * Binds the required poster view from the inflated layout into the target fragment's mStreamImage,
 * casting it to the field's type, and clears that field again on unbind.
 */
package ru.alrelia.fragment;

import android.view.View;

import butterknife.ButterKnife;

import ru.alrelia.R;

public class RadioListFragment$$ViewBinder<T extends ru.alrelia.fragment.RadioListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.poster, "field 'mStreamImage'");
    target.mStreamImage = finder.castView(view, R.id.poster, "field 'mStreamImage'");
  }

  @Override public void unbind(T target) {
    target.mStreamImage = null;
  }
}
