/*
 * Connects the no-connection screen to its layout. bind finds the required offline-entry view by
 * id and routes its clicks to enterClick, with rapid repeat taps filtered. No view fields are
 * stored, so unbind has nothing to clear.
 */
package ru.alrelia.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class NoConnectionEnterActivity$$ViewBinder<T extends ru.alrelia.activity.NoConnectionEnterActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.enter_offline, "method 'enterClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.enterClick();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
