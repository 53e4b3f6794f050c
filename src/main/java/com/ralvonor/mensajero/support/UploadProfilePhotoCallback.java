/*
 * Reports the file name returned by a profile image upload, or a failure.
 */
package com.ralvonor.mensajero.support;

public interface UploadProfilePhotoCallback {
    void onSuccess(String filename);

    void onError();
}
