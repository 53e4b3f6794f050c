/*
 * Sends chat requests to one server. Signup and plain messages go as JSON POSTs through the shared
 * Volley queue. Messages with attachments and profile images go as multipart uploads through
 * Retrofit. A single lazily created instance keeps the first Context it receives and hands it to
 * VolleySingleton for each queued request. Volley replies go to the caller's listeners, while
 * Retrofit uploads parse the JSON reply with Gson and report one string or an error through the
 * matching callback interface.
 */
package com.ralvonor.mensajero.support;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.mensajero.config.Config;
import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.models.User;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RequestManager {

    public static final String TAG = RequestManager.class.getName();

    private final Context mContext;
    /**
     * Created on first use by getInstance and never reset afterwards.
     */
    private static RequestManager instance;


    private RequestManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is stored; later calls return the same instance and ignore
     * their argument.
     */
    public static RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public void signup(VolleyFragment.JSONObjectListenerInternal listener,
                       VolleyFragment.ResponseErrorListenerInternal errorListener,
                       Map<String, Object> parameters) {
        // putAll writes into the caller's map, so the caller sees the added entries, and any key
        // also present in Config.SIGNUP_PARAMETERS ends up with the config value.
        parameters.putAll(Config.SIGNUP_PARAMETERS);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://chat.example/signup",
                new JSONObject(parameters), listener, errorListener);
        // Uses the same tag as sendMessage, so queued signup and message requests can be cancelled
        // together by tag.
        request.setTag("VOLLEY_REQUEST");
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    public void sendMessage(VolleyFragment.JSONObjectListenerInternal listener,
                            VolleyFragment.ResponseErrorListenerInternal errorListener,
                            ChatMessage newMessage) {
        Log.d(TAG, "sendMessage: " + newMessage.getId());
        // The JSON body is built from the message's own parameters, and the reply and errors go
        // straight to the caller's listeners.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://chat.example/messages",
                new JSONObject(newMessage.getParams()),
                listener, errorListener);
        request.setTag("VOLLEY_REQUEST");
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    public static final String FILE = "file";
    public static final String FILENAME = "filename";
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String NAME = "name";

    /**
     * Each call builds a fresh Retrofit client. It needs no converter because the service only
     * takes RequestBody parts and returns ResponseBody, which Retrofit handles itself.
     */
    public void sendMessageWithResource(File file, UploadResourceCallback uploadResourceCallback, ChatMessage message) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://chat.example/")
                .build();

        MensajeroService service = retrofit.create(MensajeroService.class);

        // Each message field becomes its own text/plain part, and the app part carries a fixed
        // marker string.
        RequestBody dateRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getDate());
        RequestBody appRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), "MENSAJERO_IN_APP");
        RequestBody unixTimestampRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getTime());
        RequestBody srcRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getSrc());
        RequestBody originRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getOrigin());

        RequestBody latitudeRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getLatitude());
        RequestBody typeRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getType());
        // The token part is always sent empty.
        RequestBody tokenRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), "");
        // Progress is numeric, so it is turned into text before it becomes a part.
        RequestBody progressRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), String.valueOf(message.getProgress()));
        RequestBody idRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getId());
        // The unixTimestamp part above repeats getTime(), so no separate timestamp value is sent.
        RequestBody timeRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getTime());
        RequestBody textRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getText());
        RequestBody userRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getUser());
        RequestBody customerRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getCustomer());
        RequestBody statusRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getStatus());
        RequestBody longitudeRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), message.getLongitude());


        // The name part repeats the form field name "file", and the filename part repeats the file
        // name that is given to the file part below.
        RequestBody nameRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), FILE);
        RequestBody filenameRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), file.getName());


        // The file is streamed as the part body, and createFormData sets the field name and
        // filename in its Content-Disposition header.
        RequestBody requestFile = RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData(FILE, file.getName(), requestFile);

        // Arguments are positional, so their order must match uploadFile's parameters; swapping
        // two of them sends a value under the wrong field.
        Call<ResponseBody> call = service.uploadFile(dateRequest, appRequest, unixTimestampRequest, srcRequest, originRequest,
                latitudeRequest, typeRequest, tokenRequest, progressRequest, idRequest, timeRequest, textRequest, userRequest,
                customerRequest, statusRequest, longitudeRequest, nameRequest, filenameRequest, body);

        // The call runs asynchronously, and on Android Retrofit delivers these callbacks on the
        // main thread by default.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit leaves body() null for non-2xx replies, so an HTTP error status
                    // ends in onError.
                    if (response.body() != null) {
                        String stringResponse = response.body().string();
                        Gson gson = new Gson();
                        // Gson fills src from the JSON key of the same name. An empty reply parses
                        // to null, so getSrc throws a NullPointerException, which the catch below
                        // turns into onError.
                        UploadResourceResponse uploadResourceResponse = gson.fromJson(stringResponse, UploadResourceResponse.class);
                        uploadResourceCallback.onSuccess(uploadResourceResponse.getSrc());
                    } else {
                        uploadResourceCallback.onError();
                    }
                } catch (Exception e) {
                    uploadResourceCallback.onError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures and requests that could not be built arrive here instead of at
                // onResponse.
                uploadResourceCallback.onError();
            }
        });
    }

    /**
     * Follows the same flow as sendMessageWithResource, but sends only the user id, the app marker
     * and the file name beside the file.
     */
    public void uploadProfileImage(File file, User user, UploadProfilePhotoCallback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://chat.example/")
                .build();

        MensajeroService service = retrofit.create(MensajeroService.class);

        RequestBody id = RequestBody.create(MediaType.parse(TEXT_PLAIN), user.getId());
        RequestBody appRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), "MENSAJERO_IN_APP");
        RequestBody nameRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), FILE);
        RequestBody filenameRequest = RequestBody.create(MediaType.parse(TEXT_PLAIN), file.getName());


        RequestBody requestFile = RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData(FILE, file.getName(), requestFile);

        // This five-argument uploadFile overload is also positional, so the argument order must
        // match its parameters.
        Call<ResponseBody> call = service.uploadFile(id, appRequest, nameRequest, filenameRequest, body);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        String stringResponse = response.body().string();
                        Gson gson = new Gson();
                        UploadProfileImageResponse uploadProfileImageResponse = gson.fromJson(stringResponse, UploadProfileImageResponse.class);
                        // On success it passes on the fileName field of the reply; for example, a
                        // reply of {"fileName":"a.jpg"} gives "a.jpg".
                        callback.onSuccess(uploadProfileImageResponse.getFileName());
                    } else {
                        callback.onError();
                    }
                } catch (Exception e) {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError();
            }
        });
    }
}
