/*
 * Connects a WelcomeActivity to its layout through ButterKnife. bind finds five required views by
 * id, casts each into its field, and then gives the skip view a click listener that calls
 * skipClick. unbind clears only the five view fields; the skip view is never stored on the target,
 * so its listener stays attached to that view.
 */
package ru.alrelia.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class WelcomeActivity$$ViewBinder<T extends WelcomeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewpager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.indicator, "field 'mIndicator'");
    target.mIndicator = finder.castView(view, R.id.indicator, "field 'mIndicator'");
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.description, "field 'mDescription'");
    target.mDescription = finder.castView(view, R.id.description, "field 'mDescription'");
    view = finder.findRequiredView(source, R.id.image, "field 'mBackground'");
    target.mBackground = finder.castView(view, R.id.image, "field 'mBackground'");
    // The skip view is only looked up to attach the listener; its description names the method in
    // any lookup error.
    view = finder.findRequiredView(source, R.id.skip, "method 'skipClick'");
    // DebouncingOnClickListener drops further clicks until its re-enable post runs on the main
    // thread, so a quick double tap calls skipClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.skipClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
    target.mIndicator = null;
    target.mTitle = null;
    target.mDescription = null;
    target.mBackground = null;
  }
}
