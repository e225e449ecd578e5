/*
 * Stand-in for the ads SDK's AdRequest (the SDK is not served): a plain stand-in so the app's code
 * runs. A request carries nothing and asks no ad service.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
