/*
 * Holds one lazily created Volley RequestQueue for the whole process, reached through getInstance.
 */
package com.ralvonor.commons.support;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley RequestQueue of the application, built on the application context.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        // The application context keeps the queue from holding an activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronised so that concurrent first calls build only one queue. Only the context of the
     * first call is used.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * Cancels only the queued requests whose tag equals the one given.
     */
    public void cancellAllRequestByTag(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public void cancellAllRequest() {
        // A filter that accepts every request cancels all pending ones, whatever their tag.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
