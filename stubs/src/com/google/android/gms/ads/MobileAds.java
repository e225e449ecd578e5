/*
 * Stand-in for the ads SDK's MobileAds (the SDK is not served): a plain stand-in so the app's code
 * runs. It contacts no ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
