/*
 * Declares Retrofit endpoints that send multipart POST requests to the server. Retrofit turns each
 * @Part with a name and a RequestBody into a named form field, while the bare MultipartBody.Part
 * carries the file with its own headers. The two uploadFile overloads differ only in their
 * parameters. One sends a user's id, version and file to users/upload; the other sends a full chat
 * message's fields with its file to messages/upload. uploadResource posts to the same message path
 * but puts customer in the URL query.
 */
package com.ralvonor.mensajero.support;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

interface MensajeroService {
    @Multipart
    @POST("users/upload")
    Call<ResponseBody> uploadFile(@Part("id") RequestBody id, @Part("appVersion") RequestBody appVersion,
                                  @Part("name") RequestBody name, @Part("filename") RequestBody filename, @Part MultipartBody.Part file);

    @Multipart
    @POST("messages/upload")
    Call<ResponseBody> uploadFile(@Part("date") RequestBody date, @Part("appVersion") RequestBody
            appVersion, @Part("unixTimestamp") RequestBody unixTimestamp, @Part("src") RequestBody
                                          src, @Part("origin") RequestBody origin, @Part("latitude") RequestBody latitude, @Part
                                          ("type") RequestBody type, @Part("token") RequestBody token, @Part("progress") RequestBody
                                          progress, @Part("id") RequestBody id, @Part("time") RequestBody time, @Part("text") RequestBody text,
                                  @Part("user") RequestBody user, @Part("customer") RequestBody customer, @Part("status") RequestBody status,
                                  @Part("longitude") RequestBody longitude, @Part("name") RequestBody name, @Part("filename") RequestBody filename,
                                  @Part MultipartBody.Part file);

    /**
     * customer travels as a query parameter in the URL, while the file and its name fields go in
     * the multipart body.
     */
    @Multipart
    @POST("messages/upload")
    Call<ResponseBody> uploadResource(@Query("customer") String customer, @Part MultipartBody.Part file, @Part("name") RequestBody name,
                                      @Part("filename") RequestBody filename);
}
