package com.ralvonor.commons.support;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley error listener that hands the error on to a StringResponseListener.
 */
public class ResponseErrorListener implements Response.ErrorListener {

    private final StringResponseListener listener;

    public ResponseErrorListener(StringResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        listener.onFailure(error);
    }
}
