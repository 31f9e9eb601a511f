/*
 * Draws a faint ring and a white progress arc in the largest square that fits inside the padding,
 * centred on the free axis. setProgress and setMax only store the value and invalidate, so onDraw
 * works out the geometry again on every draw.
 */
package ru.alrelia.custom.seekbar.seekbarcircle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress for the playing track: a faint ring with a white arc from the top, clockwise,
 * for progress out of max. It only displays; it takes no input.
 */
public class SeekCircle extends View {
    private static final float STROKE_DP = 3;

    private int mProgress;
    private int mMax = 100;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public SeekCircle(Context context) {
        this(context, null);
    }

    public SeekCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = STROKE_DP * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(0x4dffffff);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setColor(0xffffffff);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke so the stroke stays inside the square; 3 dp at
        // density 2 is a 6 px stroke, inset 3 px.
        float half = mRingPaint.getStrokeWidth() / 2;
        float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // With a 200 x 120 view and no padding, side is 120, left is (200 - 120) / 2 = 40 and top
        // is 0, so the oval is 43, 3, 157, 117.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2;
        mOval.set(left + half, top + half, left + side - half, top + side - half);
        canvas.drawOval(mOval, mRingPaint);
        // A max of zero or less draws the ring alone, which avoids dividing by zero; progress
        // above max is clamped to a full circle, and 25 of 100 sweeps 90 degrees from the top to
        // the right-hand side.
        if (mMax > 0) {
            canvas.drawArc(mOval, -90, 360f * Math.min(mProgress, mMax) / mMax, false, mArcPaint);
        }
    }
}
