/*
 * Holds the fileName field that Gson reads from a profile upload reply.
 */
package com.ralvonor.mensajero.support;

class UploadProfileImageResponse {

    private String fileName;

    public String getFileName() {
        return fileName;
    }
}
