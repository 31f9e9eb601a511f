// Stands in for io.codetail.animation.ViewAnimationUtils of the CircularReveal 1.x library
// (io.codetail), which no registry serves. The reveal is the framework's circular reveal.
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {

    /**
     * A reveal of view clipped to a circle around (centerX, centerY) whose radius goes from
     * startRadius to endRadius.
     */
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}
