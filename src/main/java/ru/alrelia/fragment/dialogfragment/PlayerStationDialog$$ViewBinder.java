/*
 * Binds PlayerStationDialog's station name and image views from its inflated layout and nulls both
 * fields on unbind. It throws if either id is missing, and it attaches no click handlers.
 */
package ru.alrelia.fragment.dialogfragment;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import ru.alrelia.R;

public class PlayerStationDialog$$ViewBinder<T extends PlayerStationDialog> implements ViewBinder<T> {
  @Override public void bind(Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.station_name, "field 'mStationName'");
    target.mStationName = finder.castView(view, R.id.station_name, "field 'mStationName'");
    view = finder.findRequiredView(source, R.id.station_image, "field 'mStationImage'");
    target.mStationImage = finder.castView(view, R.id.station_image, "field 'mStationImage'");
  }

  /**
   * Drops both view references so the dialog no longer holds the views.
   */
  @Override public void unbind(T target) {
    target.mStationName = null;
    target.mStationImage = null;
  }
}
