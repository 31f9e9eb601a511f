package ru.alrelia.custom.cropimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a bitmap whole and dims what the crop leaves out. With RATIO_1_1 the crop is the centred
 * square of the bitmap.
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        RATIO_1_1
    }

    private Bitmap mBitmap;
    private CropMode mCropMode;
    private final Paint mDimPaint = new Paint();
    private final Path mDimPath = new Path();
    private final RectF mShown = new RectF();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mDimPaint.setColor(0x99000000);
        mDimPath.setFillType(Path.FillType.EVEN_ODD);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public void setCropMode(CropMode cropMode) {
        mCropMode = cropMode;
        invalidate();
    }

    /**
     * Returns the part of the bitmap inside the crop: the centred square for RATIO_1_1, the whole
     * bitmap when no mode is set.
     */
    public Bitmap getCroppedBitmap() {
        if (mBitmap == null || mCropMode != CropMode.RATIO_1_1) {
            return mBitmap;
        }
        int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        return Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - side) / 2,
                (mBitmap.getHeight() - side) / 2, side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mCropMode != CropMode.RATIO_1_1) {
            return;
        }
        // The bitmap's rectangle on screen, then the centred square inside it.
        mShown.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        getImageMatrix().mapRect(mShown);
        mShown.offset(getPaddingLeft(), getPaddingTop());
        float side = Math.min(mShown.width(), mShown.height());
        float left = mShown.centerX() - side / 2;
        float top = mShown.centerY() - side / 2;
        mDimPath.reset();
        mDimPath.addRect(mShown, Path.Direction.CW);
        mDimPath.addRect(left, top, left + side, top + side, Path.Direction.CW);
        canvas.drawPath(mDimPath, mDimPaint);
    }
}
