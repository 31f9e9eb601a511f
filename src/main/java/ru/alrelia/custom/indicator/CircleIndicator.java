/*
 * Draws a centred horizontal row of white oval dots, one for each page the pager's adapter
 * reports, and fades every dot but the selected one. setViewPager clears any old dots, builds new
 * ones sized from dp by the screen density, marks the pager's current item, then adds a listener
 * that calls select on each page change.
 */
package ru.alrelia.custom.indicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of white dots, one per page of a ViewPager; the dot of the selected page is opaque.
 */
public class CircleIndicator extends LinearLayout {
    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 4;
    private static final float UNSELECTED_ALPHA = 0.4f;

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Builds the dots for the pager's current adapter and follows its page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // The int casts truncate: at density 1.5, 8 dp gives 12 px and 4 dp gives 6 px, so each
        // dot takes 12 + 2 * 6 = 24 px of the row.
        int size = (int) (DOT_SIZE_DP * density);
        int margin = (int) (DOT_MARGIN_DP * density);
        // The dot count is fixed here, so a later change in the adapter's page count shows only
        // after setViewPager runs again.
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xffffffff);
            View view = new View(getContext());
            view.setBackgroundDrawable(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            addView(view, params);
        }
        select(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position outside the dots leaves all of them at the faded alpha.
            getChildAt(i).setAlpha(i == position ? 1f : UNSELECTED_ALPHA);
        }
    }
}
