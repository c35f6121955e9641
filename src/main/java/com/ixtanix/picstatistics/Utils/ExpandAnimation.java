/*
 * Animates a view's layout height from a start value to an end value over 300 ms. On every frame
 * it rewrites the LayoutParams height and requests a new layout.
 */
package com.ixtanix.picstatistics.Utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a view from its current height to the height its content wraps to, or closes it to 0.
 */
public class ExpandAnimation extends Animation {

    private final View view;
    private final int startHeight;
    private final int endHeight;

    public ExpandAnimation(View view, boolean expand) {
        this.view = view;
        // The wrap-content and match-parent constants are negative, so either one counts as a
        // starting height of 0.
        startHeight = Math.max(view.getLayoutParams().height, 0);
        if (expand) {
            // Measuring without constraints gives the full content height even while the view is
            // collapsed.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            endHeight = view.getMeasuredHeight();
        } else {
            endHeight = 0;
        }
        setDuration(300);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Going from 0 to 200 px, an interpolated time of 0.5 sets the height to 100 px.
        view.getLayoutParams().height = startHeight + (int) ((endHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }
}
