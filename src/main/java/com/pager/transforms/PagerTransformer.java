package com.pager.transforms;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades a page out as it moves off the screen and in as it comes on.
 */
public class PagerTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // At position 0 the page is fully opaque, at ±0.5 its alpha is 0.5, and from ±1 on it is
        // 0.
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
