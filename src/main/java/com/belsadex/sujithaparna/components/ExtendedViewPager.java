package com.belsadex.sujithaparna.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view pager that does not turn the page while the drag falls on a zoomed TouchImageView.
 */
public class ExtendedViewPager extends ViewPager {
    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true for a zoomed TouchImageView tells the pager the child can scroll itself, so
     * the drag pans the image instead of turning the page.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView && ((TouchImageView) v).isZoomed()) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
