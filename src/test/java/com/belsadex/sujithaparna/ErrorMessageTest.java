/*
 * Feeds each kind of Volley error to the errorListener of VersionCheckTask and of PhotoListLoader,
 * read by reflection. Each case checks that the first message reported to the listener matches its
 * string resource. Then a success answer holding one empty object must report parse_error.
 */
package com.belsadex.sujithaparna;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.belsadex.sujithaparna.loaders.PhotoListLoader;
import com.belsadex.sujithaparna.models.MediaItem;
import com.belsadex.sujithaparna.tasks.VersionCheckTask;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** How VersionCheckTask and PhotoListLoader turn a failed or unreadable answer into a message. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessageTest {
    final List<String> messages = new ArrayList<>();

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the listener field must be
        // declared there and not on a superclass.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    @Test public void volleyErrorsAndUnreadableAnswersBecomeMessages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Insertion order keeps the cases running as listed, and since errors do not override
        // equals, each new instance is its own key.
        Map<VolleyError, Integer> cases = new LinkedHashMap<>();
        cases.put(new NoConnectionError(new ConnectException("Connection refused")), R.string.msg_no_internet);
        // NetworkError is told apart by its cause: an unknown host gives host_error, another
        // IOException gives server_error, and no cause gives msg_no_internet.
        cases.put(new NetworkError(new UnknownHostException("Unable to resolve host \"api.example\"")), R.string.host_error);
        cases.put(new NetworkError(new IOException("No route to host")), R.string.server_error);
        cases.put(new NetworkError(), R.string.msg_no_internet);
        cases.put(new ServerError(), R.string.server_error);
        cases.put(new AuthFailureError(), R.string.auth_error);
        cases.put(new ParseError(), R.string.parse_error);
        cases.put(new TimeoutError(), R.string.timeout_error);
        Object[] clients = {
                new VersionCheckTask(activity, new VersionCheckTask.VersionCheckListener() {
                    public void onVersionLoaded(String number, String name, String password, String masterPassword) { }
                    public void onError(String message) { messages.add(message); }
                }),
                new PhotoListLoader(activity, new PhotoListLoader.PhotoListView() {
                    public void onPhotosLoaded(ArrayList<MediaItem> photos, String appLink) { }
                    public void onError(String message) { messages.add(message); }
                })};
        for (Object client : clients) {
            for (Map.Entry<VolleyError, Integer> c : cases.entrySet()) {
                // Cleared before each case so that get(0) is this case's first message; the
                // error's toString names the failing case.
                messages.clear();
                ((Response.ErrorListener) field(client, "errorListener")).onErrorResponse(c.getKey());
                assertEquals(c.getKey().toString(), activity.getString(c.getValue()), messages.get(0));
            }
            messages.clear();
            ((Response.Listener<JSONArray>) field(client, "successListener")).onResponse(new JSONArray("[{}]"));
            assertEquals(activity.getString(R.string.parse_error), messages.get(0));
        }
    }
}
