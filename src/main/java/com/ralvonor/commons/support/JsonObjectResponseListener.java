package com.ralvonor.commons.support;

import org.json.JSONObject;

/**
 * Receives the body of a Volley JsonObjectRequest.
 */
public interface JsonObjectResponseListener extends IResponseListener<JSONObject> {
}
