/*
 * Zooms the image with a two-finger pinch by scaling the view itself around the pinch's focus
 * point, with the scale kept between 1 and 4. isZoomed reports whether the scale is above 1, and
 * ExtendedViewPager reads it to keep the pager from turning while a zoomed image is dragged.
 */
package com.belsadex.sujithaparna.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that a pinch zooms, between its own size and four times that.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor multiplies the running scale, which is then clamped: from
                // 3 a factor of 2 gives 6, held at 4, and from 1.2 a factor of 0.5 gives 0.6,
                // raised to 1.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a second finger down, the parent is told not to intercept, so the pinch stays with
        // this view.
        if (event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        // Always consumes the event, so the view keeps getting the rest of the gesture.
        return true;
    }
}
