/*
 * Stand-in for the ads SDK's AdView (the SDK is not served): a plain stand-in so the app's layouts
 * and code run. It is an empty view; loadAd() loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
