package ru.alrelia.custom.shadow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout on a white rounded card with a soft shadow around it. The shadow takes an edge of
 * padding on every side, added to the padding the layout sets.
 */
public class ShadowLayout extends FrameLayout {
    private static final float SHADOW_DP = 4;
    private static final float CORNER_DP = 4;

    private final Paint mCardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCard = new RectF();
    private final float mShadow;
    private final float mCorner;

    public ShadowLayout(Context context) {
        this(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mShadow = SHADOW_DP * density;
        mCorner = CORNER_DP * density;
        mCardPaint.setColor(0xffffffff);
        mCardPaint.setShadowLayer(mShadow, 0, mShadow / 4, 0x40000000);
        // A shadow layer on shapes is drawn only in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        int edge = (int) mShadow;
        setPadding(getPaddingLeft() + edge, getPaddingTop() + edge,
                getPaddingRight() + edge, getPaddingBottom() + edge);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCard.set(mShadow, mShadow, getWidth() - mShadow, getHeight() - mShadow);
        canvas.drawRoundRect(mCard, mCorner, mCorner, mCardPaint);
    }
}
