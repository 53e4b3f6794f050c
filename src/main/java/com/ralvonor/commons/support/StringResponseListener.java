package com.ralvonor.commons.support;

/**
 * Receives the body of a Volley StringRequest.
 */
public interface StringResponseListener extends IResponseListener<String> {
}
