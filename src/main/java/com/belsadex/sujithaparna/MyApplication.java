/*
 * Application subclass that keeps a static reference to itself, set in onCreate, plus two lazily
 * built shared objects: a Volley request queue and an AppResources built from that reference.
 * getInstance returns null until onCreate has run, and getDataManager depends on it.
 */
package com.belsadex.sujithaparna;

import android.support.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.belsadex.sujithaparna.utils.AppResources;

public class MyApplication extends MultiDexApplication {

    public static final String TAG = MyApplication.class.getSimpleName();

    private RequestQueue requestQueue;

    private static MyApplication instance;

    private AppResources dataManager;

    public static synchronized MyApplication getInstance() {

        return instance;
    }

    /**
     * Every request gets the same TAG, so Volley can cancel all of them as one group.
     */
    public <T> void addToRequestQueue(Request<T> request) {

        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    public AppResources getDataManager() {
        // Built on first call and reused after that; it is given the static instance, not this
        // object.
        if (dataManager == null) {
            dataManager = new AppResources(instance);
        }
        return dataManager;
    }

    public RequestQueue getRequestQueue() {

        // Uses the application context, so the queue is not bound to any activity's lifetime.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
