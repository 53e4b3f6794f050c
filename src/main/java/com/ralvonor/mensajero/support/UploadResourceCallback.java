/*
 * Reports the src value returned by an attachment upload, or a failure.
 */
package com.ralvonor.mensajero.support;

public interface UploadResourceCallback {
    void onSuccess(String src);

    void onError();
}
