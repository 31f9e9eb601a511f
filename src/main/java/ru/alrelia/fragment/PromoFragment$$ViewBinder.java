/*
 * Binds the toolbar and the promo-code field into the fragment and routes clicks on the promo
 * button to promoClick. Each lookup fails with the quoted member name when its view is absent.
 */
package ru.alrelia.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class PromoFragment$$ViewBinder<T extends PromoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.promo_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.promo_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.promoEdit, "field 'mPromoEdit'");
    target.mPromoEdit = finder.castView(view, R.id.promoEdit, "field 'mPromoEdit'");
    view = finder.findRequiredView(source, R.id.promo_button, "method 'promoClick'");
    // Rapid repeat taps are filtered out, which keeps one tap from starting several requests.
    // Unbind nulls only the two fields.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.promoClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mPromoEdit = null;
  }
}
