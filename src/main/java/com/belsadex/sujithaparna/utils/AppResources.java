package com.belsadex.sujithaparna.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Centralized location to hold app resource related operations, such as fonts.
 */

public class AppResources {
    private Typeface typeface;
    private Context context;
    public AppResources(Context context) {
        this.context = context;
    }

    /**
     * Every call loads the font from assets again and returns a new Typeface.
     */
    public Typeface getTypeface() {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        return typeface;
    }
}
