package ru.alrelia.custom.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The player's ViewPager. A swipe works only while every gate is open: paging, the first and the
 * second player prepared, the blur done, and skips left. QuickControlsFragment closes a gate on the
 * matching "preparing" broadcast and opens it on "prepared". All gates start open: offline play
 * never sends the player broadcasts, and a pager built while the service already plays gets none.
 */
public class CViewPager extends ViewPager {
    private boolean mPagingEnabled = true;
    private boolean mPagingEnabledFirstPlayer = true;
    private boolean mPagingEnabledSecondPlayer = true;
    private boolean mSkipBlurEnabled = true;
    private boolean mSkipEnabled = true;

    public CViewPager(Context context) {
        super(context);
    }

    public CViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSwipeAllowed() && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSwipeAllowed() && super.onInterceptTouchEvent(ev);
    }

    private boolean isSwipeAllowed() {
        return mPagingEnabled && mPagingEnabledFirstPlayer && mPagingEnabledSecondPlayer
                && mSkipBlurEnabled && mSkipEnabled;
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    public void setPagingEnabledFirstPlayer(boolean enabled) {
        mPagingEnabledFirstPlayer = enabled;
    }

    public void setPagingEnabledSecondPlayer(boolean enabled) {
        mPagingEnabledSecondPlayer = enabled;
    }

    public void setSkipBlurEnabled(boolean enabled) {
        mSkipBlurEnabled = enabled;
    }

    /**
     * False when a listener without a subscription has no skips left. The dislike button also
     * reads it.
     */
    public void setSkipEnabled(boolean enabled) {
        mSkipEnabled = enabled;
    }

    public boolean getSkipEnabled() {
        return mSkipEnabled;
    }
}
