/*
 * Connects a loading screen object to its layout. bind finds the two required symbol image views
 * by id and stores them in the screen's fields, failing with the given description if one is
 * absent. unbind sets both fields back to null.
 */
package ru.alrelia.activity;

import android.view.View;

import butterknife.ButterKnife;

import ru.alrelia.R;

public class LoadActivity$$ViewBinder<T extends ru.alrelia.activity.LoadActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.symbol_1, "field 'mSymbol1'");
    target.mSymbol1 = finder.castView(view, R.id.symbol_1, "field 'mSymbol1'");
    view = finder.findRequiredView(source, R.id.symbol_2, "field 'mSymbol2'");
    target.mSymbol2 = finder.castView(view, R.id.symbol_2, "field 'mSymbol2'");
  }

  @Override public void unbind(T target) {
    target.mSymbol1 = null;
    target.mSymbol2 = null;
  }
}
