package com.ralvonor.commons.support;

import com.android.volley.VolleyError;

/**
 * Result of a Volley request, handed on by the listeners of this package.
 */
public interface IResponseListener<T> {

    void onSuccess(T response);

    void onFailure(VolleyError error);
}
