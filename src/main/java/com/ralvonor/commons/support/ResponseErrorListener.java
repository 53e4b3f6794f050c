package com.ralvonor.commons.support;

/**
 * Volley error listener that hands the error on to a StringResponseListener.
 */
public class ResponseErrorListener extends VolleyFragment.ResponseErrorListenerInternal {

    public ResponseErrorListener(StringResponseListener listener) {
        super(listener);
    }
}
