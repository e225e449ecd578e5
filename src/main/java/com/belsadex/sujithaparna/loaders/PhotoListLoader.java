/*
 * Fetches the photo album from a remote endpoint with a bodiless Volley POST and passes the result
 * to a PhotoListView. A caller builds a loader with an Activity and a callback, then calls load,
 * which queues the request on the application's shared queue. Volley later invokes one of the two
 * listener fields. The success listener parses the JSON into MediaItem objects plus an app link,
 * and the error listener maps the failure to a localized message. Both paths end by calling the
 * callback, and both read string resources through the stored Activity.
 */
package com.belsadex.sujithaparna.loaders;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.belsadex.sujithaparna.MyApplication;
import com.belsadex.sujithaparna.R;
import com.belsadex.sujithaparna.models.MediaItem;
import com.belsadex.sujithaparna.utils.AppUtils;
import com.belsadex.sujithaparna.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoListLoader {
    private String url = "https://api.example/WeddingService/php/data.php";
    /**
     * Holds the message most recently sent to onError; it starts empty and is kept across
     * requests.
     */
    private String errorMessage = "";
    private PhotoListView callback;
    public static String logTag = "API_WeddingPhotosList";
    /**
     * Static, so every loader shares one value; the constructor and load overwrite it, and it is
     * read only for log text.
     */
    public static String currentAction = "";
    private Activity activity;

    public PhotoListLoader(Activity activity, PhotoListView callback) {
        currentAction = "API_NewStoriesList";
        Logger.logInfo(logTag, currentAction);
        this.activity = activity;
        this.callback = callback;
    }

    public interface PhotoListView {
        void onPhotosLoaded(ArrayList<MediaItem> photos, String appLink);

        void onError(String errorMessage);
    }

    public void load() {
        currentAction = "getWeddingPhotos";
        Logger.logInfo(logTag, currentAction);
        // Casting null to JSONArray selects the constructor overload that takes an array body, so
        // the POST carries no body; the empty braces add no overrides.
        JsonArrayRequest request =
                new JsonArrayRequest(Request.Method.POST, url, (JSONArray) null, successListener, errorListener) {
                };
        // The first attempt times out after 10000 ms; with Volley's defaults of one retry and
        // backoff multiplier 1, the retry waits 10000 + 10000 × 1 = 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue runs the request asynchronously, so load returns before either listener runs.
        MyApplication.getInstance().addToRequestQueue(request);
    }

    //callback listeners
    Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            try {
                Logger.logInfo(logTag, currentAction + " response::: " + response.toString());
                // The payload must be an array whose first element is an object; an empty array
                // makes getJSONObject(0) throw, and the catch reports a parse error.
                JSONObject jObj = response.getJSONObject(0);
                // The images value is read as a string and then parsed again, so the image list is
                // expected as JSON text inside the object.
                String str = jObj.getString("images");
                JSONArray jsonArr = new JSONArray(str);
                ArrayList<MediaItem> items = new ArrayList<>();
                for (int i = 0; i < jsonArr.length(); i++) {
                    // Each entry is serialized back to text and handed to Gson with a MediaItem
                    // TypeToken; the cast is needed because fromJson returns Object.
                    items.add((MediaItem) AppUtils.fromJson(jsonArr.getJSONObject(i).toString(), new com.google.gson.reflect.TypeToken<MediaItem>(){}.getType()));
                }
                String appLink = jObj.getString("applink");
                // The link is read after all images are parsed, so a missing applink key discards
                // the list and reports an error instead.
                callback.onPhotosLoaded(items, appLink);
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = activity.getResources().getString(R.string.parse_error);
                callback.onError(errorMessage);
            }
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logInfo(logTag, currentAction + " onErrorResponse " + error.getMessage());
            VolleyLog.e("Error: ", error.getMessage());
            error.printStackTrace();
            // Network errors are split by message text: no message or unmatched text means no
            // internet, a routing failure maps to the server message, and a DNS failure maps to
            // the host message.
            if (error instanceof NetworkError) {
                if (error.getMessage() == null)
                    errorMessage = activity.getResources().getString(R.string.msg_no_internet);
                else if (error.getMessage().contains("No route to host"))
                    errorMessage = activity.getResources().getString(R.string.server_error);
                else if (error.getMessage().contains("Unable to resolve host"))
                    errorMessage = activity.getResources().getString(R.string.host_error);
                else errorMessage = activity.getResources().getString(R.string.msg_no_internet);
            } else if (error instanceof ServerError)
                errorMessage = activity.getResources().getString(R.string.server_error);
            else if (error instanceof AuthFailureError)
                errorMessage = activity.getResources().getString(R.string.auth_error);
            else if (error instanceof ParseError)
                errorMessage = activity.getResources().getString(R.string.parse_error);
            else if (error instanceof NoConnectionError)
                errorMessage = activity.getResources().getString(R.string.msg_no_internet);
            else if (error instanceof TimeoutError)
                errorMessage = activity.getResources().getString(R.string.timeout_error);
            // A VolleyError that matches none of the branches leaves errorMessage unchanged, so
            // onError gets either the empty string or the text from an earlier failure.
            callback.onError(errorMessage);
        }
    };
}
