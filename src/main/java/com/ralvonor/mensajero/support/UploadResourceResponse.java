/*
 * Holds the src field that Gson reads from an attachment upload reply.
 */
package com.ralvonor.mensajero.support;

class UploadResourceResponse {

    private String src;

    public String getSrc() {
        return src;
    }
}
