package com.ralvonor.commons.support;

import com.android.volley.Response;

/**
 * Volley listener that hands the response on to a StringResponseListener.
 */
public class ResponseListener implements Response.Listener<String> {

    private final StringResponseListener listener;

    public ResponseListener(StringResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(String response) {
        listener.onSuccess(response);
    }
}
