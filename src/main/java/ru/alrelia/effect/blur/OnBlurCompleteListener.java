package ru.alrelia.effect.blur;

import android.graphics.drawable.BitmapDrawable;

/**
 * Callback for when the blurring process finishes.
 */
public interface OnBlurCompleteListener {

    /**
     * Returns a delegate Drawable wrapping the original blurred image.
     *
     * @param drawable BitmapDrawable with blurred image
     */
    void onBlurComplete(BitmapDrawable drawable);

}
