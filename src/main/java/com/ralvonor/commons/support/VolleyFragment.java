/*
 * A Fragment base with no behaviour of its own. Its nested static adapters turn Volley callbacks
 * into calls on the package's listener interfaces. Because they are static, they hold no reference
 * to a fragment.
 */
package com.ralvonor.commons.support;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Fragment base of the screens that load their content with Volley, with the listeners that hand
 * Volley's callbacks on to a StringResponseListener or JsonObjectResponseListener.
 */
public class VolleyFragment extends Fragment {

    /**
     * The same as ResponseListener, under a nested name.
     */
    public static class ResponseListenerInternal extends ResponseListener {

        public ResponseListenerInternal(StringResponseListener listener) {
            super(listener);
        }
    }

    /**
     * Passes a JsonObjectRequest body to onSuccess.
     */
    public static class JSONObjectListenerInternal implements Response.Listener<JSONObject> {

        private final JsonObjectResponseListener listener;

        public JSONObjectListenerInternal(JsonObjectResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            listener.onSuccess(response);
        }
    }

    public static class ResponseErrorListenerInternal implements Response.ErrorListener {

        /**
         * Accepts any IResponseListener, so one error adapter serves both string and JSON
         * listeners.
         */
        private final IResponseListener<?> listener;

        public ResponseErrorListenerInternal(IResponseListener<?> listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            listener.onFailure(error);
        }
    }
}
