package com.ralretra.florence.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.ralretra.florence.BaseApplication;

/**
 * GETs a URL through the app's request queue and hands the answer to a ServiceCallback:
 * onSuccess(type, body, "") or, on an error, the callback's own Volley onErrorResponse when it
 * has one, else onFailure(type, HTTP status or -1, message).
 */
public class GeocodeTask {

    public void request(String url, String tag, boolean shouldCache,
                        final ServiceCallback callback, final RequestType requestType) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> callback.onSuccess(requestType, response, ""),
                error -> {
                    // A callback that is also an ErrorListener gets the raw VolleyError, and
                    // onFailure is then not called.
                    if (callback instanceof Response.ErrorListener) {
                        ((Response.ErrorListener) callback).onErrorResponse(error);
                    } else {
                        // -1 when no HTTP answer came, such as on a timeout or with no connection.
                        int status = error.networkResponse != null
                                ? error.networkResponse.statusCode : -1;
                        String message = error.getMessage() != null
                                ? error.getMessage() : error.toString();
                        callback.onFailure(requestType, status, message);
                    }
                });
        // One tag per RequestType lets all pending requests of that type be cancelled together.
        request.setTag(tag);
        request.setShouldCache(shouldCache);
        // Only a callback that is also a Context is passed to getRequestQueue; any other callback
        // passes null.
        Context context = callback instanceof Context ? (Context) callback : null;
        BaseApplication.getRequestQueue(context).add(request);
    }
}
