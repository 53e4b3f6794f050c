/*
 * Chat screen for one customer: the user can type text, pick an image or video, take a camera
 * photo, or hold the send button to record audio. Each outgoing message is built as a ChatMessage,
 * stored through DataBaseManager, and then handed to RequestManager along with a response listener
 * that is given the message id. The pieces of shared state are isMultimediaMessage, audioFile,
 * isSpeakButtonLongPressed and mCurrentPhotoPath. Recording and sending need the order long-press,
 * release, then tap. A camera capture returns through onActivityResult, which reads the saved
 * photo path.
 */
package com.ralvonor.mensajero.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvonor.commons.support.UserMessages;
import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.commons.utils.PermissionChecker;
import com.ralvonor.commons.utils.Utils;
import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.adapters.ChatMessageAdapterAbstract;
import com.ralvonor.mensajero.config.MessageStatus;
import com.ralvonor.mensajero.config.MessageType;
import com.ralvonor.mensajero.config.UserHistory;
import com.ralvonor.mensajero.listeners.SendMessageResponseListener;
import com.ralvonor.mensajero.listeners.SendMessageWithResourceResponseCallback;
import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.support.ChatUtils;
import com.ralvonor.mensajero.support.DataBaseManager;
import com.ralvonor.mensajero.support.RequestManager;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, touch and long-click listener. The send button is given both a touch and
 * a long-click listener, so holding it records audio and releasing it either stops the recording
 * or sends.
 */
public class ChatFragment extends VolleyFragment implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {

    private static final String TAG = ChatFragment.class.getName();
    /**
     * Bundle key for the current customer, written in onSaveInstanceState and read back in
     * restoreFromSavedInstance.
     */
    public static final String CUSTOMER = "customer";
    /**
     * Bundle key for the camera output path, so the path survives the fragment being recreated
     * while the camera activity is in front.
     */
    private static final String PHOTO_PATH = "photoPath";
    /**
     * Request codes 10, 11 and CAMERA_REQUEST (2) are all different, so onActivityResult can tell
     * the three sources apart.
     */
    public static final int REQUEST_CODE_IMAGE = 10;
    public static final int REQUEST_CODE_VIDEO = 11;
    public static final int INT_NOTHING = 0;
    private static final String VIDEO = "video/*";
    private static final String IMAGE = "image/*";
    private static final String AUDIO_RECORD_EXTENSION = ".amr";
    /**
     * Empty text used to clear the message input.
     */
    private static final String NOTHING = "";
    /**
     * Taken from getActivity() in init; the later system-service, permission and broadcast calls
     * all go through it.
     */
    private Context mContext;

    private EditText mEditTextMessage;
    private ImageView mButtonSend;
    private ImageView mButtonCancel;
    private ImageView mSendFileAttach;
    private ImageView btnVideoAttach;
    private ImageView btnCameraAttach;
    private ImageView btnGalleryAttach;
    private LinearLayout panelAttach;
    private RequestManager requestManager;
    private DataBaseManager dataBaseManager;
    private ChangeEditText watcher;
    private RecyclerView mRecyclerView;
    private Chronometer mChronometer;
    private TextView mTextViewRecording;
    /**
     * True only from a successful startRecording until the next ACTION_UP on the send button.
     */
    private boolean isSpeakButtonLongPressed = false;
    private MediaRecorder myRecorder;
    /**
     * Output of the last recording. It stays set after recording, so sendMessageWithResource can
     * upload it for AUDIO messages, until deleteCurrentAudioFile clears it.
     */
    private File audioFile;

    private String customer;

    /**
     * Set in takePicture before the camera starts; sendPhotoFromCameraMessage reads it once the
     * result comes back.
     */
    private String mCurrentPhotoPath;
    private static final int CAMERA_REQUEST = 2;
    private static final double START_PROGRESS = 0;
    /**
     * True while a finished recording waits to be sent or cancelled. Only the runnable in
     * showSendAudioButton changes it.
     */
    private boolean isMultimediaMessage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: state is restored first, then init creates the managers, and only
        // then initUI runs, because setupRecyclerView already queries dataBaseManager for the
        // customer's messages.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        restoreFromSavedInstance(savedInstanceState);
        init();
        initUI(view);
        removeOldMessages();
        Log.d(TAG, "onCreateView: ");
        return view;
    }

    /**
     * A customer already set through setCustomer before the view was created takes priority over
     * the saved one. The key is removed from the bundle after it is read.
     */
    private void restoreFromSavedInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String auxCustomer = savedInstanceState.getString(CUSTOMER);
            savedInstanceState.remove(CUSTOMER);
            if (customer == null && auxCustomer != null) {
                customer = auxCustomer;
            }
            mCurrentPhotoPath = savedInstanceState.getString(PHOTO_PATH);
        }
    }

    public String getCustomer() {
        return customer;
    }

    /**
     * Before the view exists this only stores the value. Once mRecyclerView exists, it replaces
     * the adapter with a fresh one loaded from the database for the new customer.
     */
    public void setCustomer(String customer) {
        this.customer = customer;
        if(mRecyclerView != null){
            RecyclerView.Adapter adapter = new ChatMessageAdapterAbstract(getActivity(), dataBaseManager.getAllChatMessagesByCustomer(this.customer));
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(CUSTOMER, customer);
        outState.putString(PHOTO_PATH, mCurrentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Empties the input field whenever view state is restored.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (mEditTextMessage != null) {
            mEditTextMessage.setText(NOTHING);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The watcher keeps its own reference to the send button so it can swap the icon while the
     * user types.
     */
    private void initUI(View view) {
        mButtonSend = (ImageView) view.findViewById(R.id.btn_send);
        mButtonCancel = (ImageView) view.findViewById(R.id.btn_cancel);
        mEditTextMessage = (EditText) view.findViewById(R.id.et_message);
        mEditTextMessage.setText(NOTHING);
        mSendFileAttach = (ImageView) view.findViewById(R.id.send_file_attach);
        initPanelAttachFile(view);
        mChronometer = (Chronometer) view.findViewById(R.id.chronometer);
        mTextViewRecording = (TextView) view.findViewById(R.id.recording);

        mSendFileAttach.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mButtonSend.setOnLongClickListener(this);
        mButtonSend.setOnTouchListener(this);
        watcher = new ChangeEditText(mButtonSend);
        mEditTextMessage.addTextChangedListener(watcher);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.messagesRecyclerView);
        setupRecyclerView();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: ");
        destroyListeners();
        super.onDestroyView();
    }

    /**
     * The text watcher is removed first and only then has its button cleared. Any text change
     * after this point therefore never reaches the watcher with a null button.
     */
    private void destroyListeners() {
        mButtonCancel.setOnClickListener(null);
        mButtonSend.setOnLongClickListener(null);
        mButtonSend.setOnTouchListener(null);
        mSendFileAttach.setOnClickListener(null);
        btnGalleryAttach.setOnClickListener(null);
        btnCameraAttach.setOnClickListener(null);
        btnVideoAttach.setOnClickListener(null);
        mEditTextMessage.removeTextChangedListener(watcher);
        watcher.setButton(null);
    }

    /**
     * The attach panel starts hidden; showHidePanelAttach toggles it and onActivityResult hides it
     * again.
     */
    private void initPanelAttachFile(View view) {
        panelAttach = (LinearLayout) view.findViewById(R.id.panel_attach);
        panelAttach.setVisibility(View.GONE);
        btnGalleryAttach = (ImageView) view.findViewById(R.id.btn_gallery_attach);
        btnCameraAttach = (ImageView) view.findViewById(R.id.btn_camera_attach);
        btnVideoAttach = (ImageView) view.findViewById(R.id.btn_video_attach);
        btnGalleryAttach.setOnClickListener(this);
        btnCameraAttach.setOnClickListener(this);
        btnVideoAttach.setOnClickListener(this);
    }

    /**
     * A reversed layout draws from the bottom up, so adapter position 0 sits at the bottom of the
     * list.
     */
    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setReverseLayout(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.Adapter adapter = new ChatMessageAdapterAbstract(getActivity(), dataBaseManager.getAllChatMessagesByCustomer(customer));
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setHasFixedSize(true);
        adapter.notifyDataSetChanged();
        Log.d(TAG, "setupRecyclerView: ");
    }

    private void init() {
        mContext = getActivity();
        requestManager = RequestManager.getInstance(mContext);
        dataBaseManager = DataBaseManager.getInstance(mContext);
    }

    /**
     * A null message is ignored. The same response listener is wrapped for both the success path
     * and the error path, so both outcomes refer to the same message id.
     */
    private void sendMessage(final ChatMessage chatMessage) {
        if (chatMessage != null) {
            Log.d(TAG, "sendMessage: " + chatMessage.getId());
            analyticsTrackerMessage(chatMessage);
            SendMessageResponseListener sendMessageResponseListener =
                    new SendMessageResponseListener(mContext, chatMessage.getId());
            requestManager.sendMessage(new JSONObjectListenerInternal(sendMessageResponseListener),
                    new ResponseErrorListenerInternal(sendMessageResponseListener), chatMessage);
        }
    }

    /**
     * For AUDIO messages the upload reads the audioFile field rather than the message src. Other
     * types resolve src through Utils.getFileFromUri, with the flag set only for IMAGE. If no file
     * can be obtained, the stored message is marked ERROR and nothing is sent.
     */
    private void sendMessageWithResource(final ChatMessage chatMessage) {
        if (chatMessage != null) {
            analyticsTrackerMessage(chatMessage);
            SendMessageWithResourceResponseCallback sendMessageWithResourceResponseCallback =
                    new SendMessageWithResourceResponseCallback(mContext, chatMessage.getId());
            File file;
            if (chatMessage.getType().equals(MessageType.AUDIO.toString())) {
                file = audioFile;
            } else {
                file = Utils.getFileFromUri(mContext, Uri.parse(chatMessage.getSrc()), chatMessage.getType().equals(MessageType.IMAGE.toString()));
            }
            if (file != null) {
                requestManager.sendMessageWithResource(file, sendMessageWithResourceResponseCallback, chatMessage);
            } else {
                Log.e(TAG, "sendMessageWithResource - Error");
                dataBaseManager.updateStatusChatMessageById(chatMessage.getId(), MessageStatus.ERROR.toString());
            }
        }
    }

    /**
     * The event action is the send action string, the message type and the customer, joined with
     * dots. The label is the send label followed by a space and the customer.
     */
    private void analyticsTrackerMessage(ChatMessage message) {
        AnalyticsHelper.track(
                getContext(),
                getString(R.string.EVENT_ACTION_MESSAGE_SEND) + "." + message.getType() + "." + getCustomer(),
                getString(R.string.EVENT_MESSAGE_SEND_LABEL) + " " + getCustomer(),
                getString(R.string.GA_ID),
                getString(R.string.TRACKING_SITE));
    }

    /**
     * Every send path calls this before the network request, so the message row is already stored
     * when the request goes out.
     */
    private void saveChatMessage(ChatMessage chatMessage) {
        dataBaseManager.saveNewChatMessage(chatMessage);
    }

    /**
     * After sending, the composer is reset, which clears the text and puts the mic icon back.
     */
    private void sendTextMessage() {
        ChatMessage chatMessage = getNewTextChatMessage();
        saveChatMessage(chatMessage);
        sendMessage(chatMessage);
        showSendAudioButton(false);
    }

    /**
     * Uses the URI returned by the picker as the message src.
     */
    public void sendImageMessage(Intent data) {
        ChatMessage chatMessage = getNewChatMessageWithResource(data.getData(), MessageType.IMAGE);
        saveChatMessage(chatMessage);
        sendMessageWithResource(chatMessage);
        showSendAudioButton(false);
    }

    /**
     * The captured file is resized and the original is deleted. Only when that delete succeeds is
     * the resized image added to the gallery, saved and uploaded directly. If the delete fails, an
     * error is shown and no message is stored.
     */
    public void sendPhotoFromCameraMessage() {
        File imgFile = new File(mCurrentPhotoPath);
        File myImage = Utils.resizeImage(imgFile);
        boolean isFileDeleted = imgFile.delete();
        if (isFileDeleted) {
            showPhotoInGallery(myImage);
            ChatMessage chatMessage = getNewChatMessageWithResource(Uri.fromFile(myImage), MessageType.IMAGE);
            saveChatMessage(chatMessage);
            SendMessageWithResourceResponseCallback sendMessageWithResourceResponseCallback =
                    new SendMessageWithResourceResponseCallback(mContext, chatMessage.getId());
            requestManager.sendMessageWithResource(myImage, sendMessageWithResourceResponseCallback, chatMessage);
            showSendAudioButton(false);
        } else {
            UserMessages.showSendMessageError(mContext);
        }
    }

    private void sendVideoMessage(Intent data) {
        ChatMessage chatMessage = getNewChatMessageWithResource(data.getData(), MessageType.VIDEO);
        saveChatMessage(chatMessage);
        sendMessageWithResource(chatMessage);
        showSendAudioButton(false);
    }

    /**
     * A null audioFile, for example after the recording was cancelled, shows an error and stores
     * nothing.
     */
    private void sendAudioMessage() {
        if (audioFile != null) {
            ChatMessage chatMessage = getNewChatMessageWithResource(Uri.fromFile(audioFile), MessageType.AUDIO);
            saveChatMessage(chatMessage);
            sendMessageWithResource(chatMessage);
            showSendAudioButton(false);
        } else {
            UserMessages.showSendMessageError(mContext);
        }
    }

    /**
     * Broadcasts a media scan of the resized photo so the system gallery picks it up.
     */
    private void showPhotoInGallery(File myImage) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(myImage);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Takes its text from the input field. The user is set from the login token stored in the
     * database. Latitude and longitude become empty strings when no location is available.
     */
    private ChatMessage getNewTextChatMessage() {
        Location location = getCurrentLocation();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(MessageType.TEXT.toString());
        chatMessage.setText(mEditTextMessage.getText().toString());
        chatMessage.setMine(true);
        chatMessage.setUser(dataBaseManager.getTokenLogin());
        chatMessage.setProgress(START_PROGRESS);
        chatMessage.setCustomer(customer);
        chatMessage.setLatitude((location == null) ? "" : String.valueOf(location.getLatitude()));
        chatMessage.setLongitude((location == null) ? "" : String.valueOf(location.getLongitude()));
        return chatMessage;
    }

    /**
     * Builds on the text message, so the typed text, user, customer and location are copied as
     * well; only the type and src are replaced. A null URI gives an empty src.
     */
    private ChatMessage getNewChatMessageWithResource(Uri data, MessageType type) {
        ChatMessage chatMessage = getNewTextChatMessage();
        chatMessage.setType(type.toString());
        chatMessage.setSrc((data == null) ? "" : data.toString());
        return chatMessage;
    }

    /**
     * Requests no new fix; it reads the last known GPS location and falls back to the passive
     * provider. Without the fine-location permission it returns null.
     */
    private Location getCurrentLocation() {
        Location currentLocation = null;
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (currentLocation == null) {
                currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }
        return currentLocation;
    }

    /**
     * Cancel resets the composer and deletes the pending recording.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.send_file_attach) {
            showHidePanelAttach();
        } else if (id == R.id.btn_cancel) {
            showSendAudioButton(false);
            deleteCurrentAudioFile();
        } else if (id == R.id.btn_gallery_attach) {
            pickFileFromGallery(IMAGE, getString(R.string.str_select_image), REQUEST_CODE_IMAGE);
        } else if (id == R.id.btn_camera_attach) {
            pickImageFromCamera();
        } else if (id == R.id.btn_video_attach) {
            pickFileFromGallery(VIDEO, getString(R.string.str_select_video), REQUEST_CODE_VIDEO);
        }
    }

    /**
     * Opens the picker only when PermissionChecker.verifyCameraPermissions returns true; otherwise
     * this does nothing.
     */
    private void pickFileFromGallery(String type, String title, int requestCode) {
        if (PermissionChecker.verifyCameraPermissions(getActivity())) {
            pickFile(type, title, requestCode);

        }
    }

    /**
     * Wraps the pick intent in a chooser titled with the given string. The result comes back to
     * onActivityResult under requestCode.
     */
    private void pickFile(String type, String title, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType(type);
        startActivityForResult(Intent.createChooser(intent, title), requestCode);
    }

    /**
     * When no app can handle ACTION_IMAGE_CAPTURE, a toast is shown. When the permission check
     * fails, nothing happens.
     */
    private void pickImageFromCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(mContext.getPackageManager()) != null) {
            if (PermissionChecker.verifyCameraPermissions(getActivity())) {
                takePicture(cameraIntent);
            }
        } else {
            Log.e(TAG, "pickImageFromCamera - Permission Error");
            Toast.makeText(mContext, R.string.str_camera_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Up to API 23 (M) a plain file URI is passed to the camera; above that, a FileProvider URI
     * with authority package name plus ".provider", for example "a.b" becomes "a.b.provider". The
     * absolute path is kept for when the result arrives.
     */
    private void takePicture(Intent cameraIntent) {
        File photoFile = Utils.createImageFile();
        if (photoFile != null) {
            mCurrentPhotoPath = photoFile.getAbsolutePath();
            Uri photoURI = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) ? Uri.fromFile(photoFile) :
                    FileProvider.getUriForFile(mContext,
                            mContext.getPackageName() + ".provider",
                            photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } else {
            Log.e(TAG, "pickImageFromCamera - Error creating file");
            UserMessages.showSendMessageError(mContext);
        }
    }

    /**
     * Only RESULT_OK is handled. Cancelled or failed results leave the panel as it is and send
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            panelAttach.setVisibility(View.GONE);
            if (requestCode == REQUEST_CODE_IMAGE) {
                sendImageMessage(data);
            } else if (requestCode == REQUEST_CODE_VIDEO) {
                sendVideoMessage(data);
            } else if (requestCode == CAMERA_REQUEST) {
                sendPhotoFromCameraMessage();
            }
        }
    }

    /**
     * Cleanup is scheduled only when the stored history setting equals the three-month or the
     * six-month value; any other setting schedules nothing.
     */
    private void removeOldMessages() {
        int timeToRemove = getHistory();
        if (timeToRemove == UserHistory.THREEMONTH.getValue()) {
            ChatUtils.scheduleRemoveMessage(UserHistory.THREEMONTH.getValue(), dataBaseManager);
        } else if (timeToRemove == UserHistory.SIXMONTH.getValue()) {
            ChatUtils.scheduleRemoveMessage(UserHistory.SIXMONTH.getValue(), dataBaseManager);
        }
    }

    private int getHistory() {
        return dataBaseManager.getUserHistory();
    }

    /**
     * Visibility is switched right after the animation starts, so the panel's state follows the
     * new visibility straight away.
     */
    protected void showHidePanelAttach() {
        int visibility = panelAttach.getVisibility();
        if (visibility == View.VISIBLE) {
            Animation slideOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left);
            panelAttach.startAnimation(slideOutAnimation);
            panelAttach.setVisibility(View.GONE);
        } else {
            Animation slideInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left);
            panelAttach.startAnimation(slideInAnimation);
            panelAttach.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when a recording actually started, which consumes the long click. Repeated
     * long clicks during a recording, a failed permission check, or a failure to start all return
     * false.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.btn_send) {
            if (!isSpeakButtonLongPressed) {
                Log.d(TAG, "Start Recording");
                if (PermissionChecker.verifyRecordPermissions(getActivity())) {
                    return recordAudio();
                }
            }
        }
        return false;
    }

    /**
     * Assigns the result of startRecording and tests it in the same expression. The flag and the
     * chronometer change only on success.
     */
    private boolean recordAudio() {
        boolean buttonLongPressed;
        if (buttonLongPressed = startRecording()) {
            isSpeakButtonLongPressed = true;
            startChronometer();
        }
        return buttonLongPressed;
    }

    /**
     * The view's own touch handling runs first and false is always returned, so the long-click
     * listener below still fires. On release, a press that started a recording only stops it and
     * arms the send button, or resets the composer when nothing was recorded. Nothing is sent
     * until the next tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.onTouchEvent(event);
        if (v.getId() == R.id.btn_send) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isSpeakButtonLongPressed) {
                    Log.d(TAG, "Stop Recording");
                    boolean recorded = stopRecording();
                    isSpeakButtonLongPressed = false;
                    showSendAudioButton(recorded);
                    stopChronometer();
                } else {
                    // Sends when the raw text is non-empty or a recording is pending.
                    // checkMessageTypeAndSend then trims the text again, so input made only of
                    // spaces sends nothing.
                    if (!isMessageEmpty() || isMultimediaMessage) {
                        Log.d(TAG, "Send Message");
                        checkMessageTypeAndSend();
                    }
                }
            }
        }
        return false;
    }

    /**
     * A pending recording takes priority over text: while isMultimediaMessage is true, the audio
     * is sent and the text is left out.
     */
    private void checkMessageTypeAndSend() {
        if (isMultimediaMessage) {
            sendAudioMessage();
        } else if (mEditTextMessage.getText().toString().trim().length() > 0) {
            sendTextMessage();
        }
    }

    /**
     * Does not trim; spaces alone count as content here.
     */
    private boolean isMessageEmpty() {
        return mEditTextMessage.getText().toString().isEmpty();
    }

    /**
     * Posted through runOnUiThread, which runs the code at once when already on the UI thread.
     * true shows the send icon and the cancel button for a pending recording. false resets
     * everything; clearing the text also makes the watcher show the mic icon.
     */
    private void showSendAudioButton(final boolean show) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    isMultimediaMessage = true;
                    mButtonSend.setImageResource(R.drawable.ic_send);
                    mButtonCancel.setVisibility(View.VISIBLE);
                } else {
                    isMultimediaMessage = false;
                    mButtonSend.setImageResource(R.drawable.ic_mic);
                    mButtonCancel.setVisibility(View.GONE);
                    mEditTextMessage.setText(NOTHING);
                    mEditTextMessage.setVisibility(View.VISIBLE);
                    mTextViewRecording.setVisibility(View.GONE);
                    mChronometer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The base is set to elapsedRealtime at the press, so the display counts up from zero. The
     * recording label takes the place of the input field.
     */
    private void startChronometer() {
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        mTextViewRecording.setVisibility(View.VISIBLE);
        mChronometer.setVisibility(View.VISIBLE);
        mEditTextMessage.setVisibility(View.GONE);
    }

    /**
     * Only stops the count. The chronometer stays visible until showSendAudioButton(false) hides
     * it.
     */
    private void stopChronometer() {
        mChronometer.stop();
    }

    /**
     * Records AMR-NB from the microphone into a temp file named "Mensajero-" plus the thread time
     * and ".amr" in the download directory. The output file is set before prepare and start, as
     * MediaRecorder requires. A missing directory returns false without an exception. After an
     * IOException the recorder is released and false is returned.
     */
    private boolean startRecording() {
        boolean buttonLongPressed = false;
        try {
            File downloadDirectory = Utils.createDownloadDirectoryIfDontExist();
            if (downloadDirectory != null) {
                audioFile = File.createTempFile("Mensajero-" + SystemClock.currentThreadTimeMillis(),
                        AUDIO_RECORD_EXTENSION,
                        downloadDirectory);
                myRecorder = new MediaRecorder();
                myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                myRecorder.setOutputFile(audioFile.getAbsolutePath());
                myRecorder.prepare();
                myRecorder.start();
                buttonLongPressed = true;
            }
        } catch (IOException e) {
            Log.e(TAG, "startRecording - Error: " + e);
            if (myRecorder != null) {
                myRecorder.release();
            }
        }
        return buttonLongPressed;
    }

    /**
     * stop() throws a RuntimeException when no audio was captured, for example after a very short
     * press. Any exception here is caught and logged, and false is returned so the recording is
     * not offered for sending. The recorder is released either way.
     */
    private boolean stopRecording() {
        Log.d(TAG, "stopRecording");
        boolean recorded = false;
        try {
            if (myRecorder != null) {
                myRecorder.stop();
                recorded = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "stopRecording: ", ex);
        } finally {
            if (myRecorder != null) {
                myRecorder.release();
            }
        }
        return recorded;
    }

    /**
     * Clearing the field means a later sendAudioMessage reports an error instead of uploading a
     * deleted file.
     */
    private void deleteCurrentAudioFile() {
        Utils.deleteAudioFile(audioFile);
        audioFile = null;
    }

    /**
     * Switches the send button between the send and mic icons. Text that is empty or only spaces
     * shows the mic.
     */
    private class ChangeEditText implements TextWatcher {

        private ImageView mButtonSend;

        public ChangeEditText(ImageView mButtonSend) {
            this.mButtonSend = mButtonSend;
        }

        /**
         * Called with null from destroyListeners, after the watcher has been removed from the
         * input field.
         */
        public void setButton(ImageView mButtonSend) {
            this.mButtonSend = mButtonSend;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0 && s.toString().trim().length() > 0) {
                mButtonSend.setImageResource(R.drawable.ic_send);
            } else {
                mButtonSend.setImageResource(R.drawable.ic_mic);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
