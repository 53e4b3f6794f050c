/*
 * Shows the signed-in user's profile and lets them edit their name, phone number and avatar,
 * choose a message-history period, delete all messages or log out. The profile is read from the
 * local database in setUserDataProfile; the floating button toggles between a read-only view and
 * an edit form, and on its second press opens an image-source chooser whose result lands in
 * onActivityResult. Saving validates the form and builds a User from the fields. If the chosen
 * image is a local file it is uploaded first, and the returned URL replaces the path before the
 * signup request. Only after the server answers is the database updated and a change broadcast
 * sent. The fields imageUri, randomNum, isEdit and progressDialog carry state between these
 * asynchronous steps.
 */
package com.ralvonor.mensajero.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralvonor.commons.helpers.PushNotificationHelper;
import com.ralvonor.commons.support.JsonObjectResponseListener;
import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.utils.PermissionChecker;
import com.ralvonor.commons.utils.Utils;
import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.config.UserHistory;
import com.ralvonor.mensajero.models.LoginToken;
import com.ralvonor.mensajero.models.User;
import com.ralvonor.mensajero.support.DataBaseManager;
import com.ralvonor.mensajero.support.MediaPlayerManager;
import com.ralvonor.mensajero.support.RequestManager;
import com.ralvonor.mensajero.support.UploadProfilePhotoCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class that handles the edit profile of the user.
 */
public class EditProfileFragment extends VolleyFragment implements View.OnClickListener {

    /**
     * Log tag taken from the simple class name.
     */
    private static final String TAG = EditProfileFragment.class.getSimpleName();
    /**
     * Inflated root view, kept so the delete-messages listener can pass it to showToast.
     */
    private View view;
    /**
     * Context captured in init and set to null in onDestroy; dialogs, toasts and the database
     * manager use it.
     */
    private Context mContext;

    private ImageView userProfilePhoto;
    private FloatingActionButton btnEdit;
    private MaterialButton btnLogout;
    private ImageButton btnSave;
    private ImageButton btnCancel;
    private MaterialButton btnRemoveAllMessage;

    private TextInputEditText etUsername;
    private TextInputEditText etPrefixPhone;
    private TextInputEditText etPhone;

    private TextView tvUsername;
    private TextView tvPhone;

    /**
     * True while the read-only view is shown, so the next press of the floating button enters edit
     * mode. False while editing, so the next press opens the avatar chooser instead.
     */
    private boolean isEdit = true;
    /**
     * Image currently shown as the avatar: the stored path, a gallery or camera result, or null
     * for the default picture. Saving uploads or sends exactly this value.
     */
    private Uri imageUri;
    /**
     * Id of the loaded user, cached so getDataUser and the history listener can address the same
     * database row.
     */
    private String idUser;
    private DataBaseManager dataBaseManager;
    /**
     * History period last chosen in the radio group; it stays 0 until a button matching a
     * UserHistory value is checked.
     */
    private int valueHistory = 0;

    private CoordinatorLayout lyParent;
    private NestedScrollView nestedView;
    private LinearLayout lyPanel;
    private CollapsingToolbarLayout toolbar;

    private RelativeLayout panelButtons;
    private LinearLayout panelEditProfile;
    private LinearLayout panelProfile;
    private LinearLayout panelTextViewProfile;

    private MaterialRadioButton rbThreeMonth;
    private MaterialRadioButton rbSixMonth;
    private MaterialRadioButton rbNever;
    private RadioGroup radioGroup;

    private static final int PICK_IMAGE = 1;
    private static final int CAMERA_REQUEST = 2;
    /**
     * File-name suffix of the last camera photo, shared by pickImageFromCamera and
     * actionCameraOnActivityResult so both build the same path.
     */
    private int randomNum;
    private static final String IMAGE_FOLDER = "file://" + Environment.getExternalStorageDirectory() + "/Mensajero";

    /**
     * Positions in the chooser list that the dialog passes to ShowAvatarButtonDialog; position 3,
     * the cancel entry, matches none of them.
     */
    public static final int ITEM_GALLERY = 0;
    public static final int ITEM_CAMERA = 1;
    public static final int ITEM_DELETE_IMG = 2;

    /**
     * Fixed platform and type values written into every User that getDataUser builds.
     */
    private static final String ANDROID = "ANDROID";
    private static final String MOBILE = "MOBILE";
    private ImageView ivUser;
    private ImageView ivPhone;

    private AppBarLayout appbar;
    private DeleteMessagesDialogClickListener deleteMessagesDialogClickListener;
    /**
     * Shared with the response listeners, which dismiss it when the save finishes or fails.
     */
    private ProgressDialog progressDialog;
    private LoginToken loginToken;
    /**
     * Kept in a field only so destroyListeners can cut its references to the fragment.
     */
    private SignupResponseListener signupResponseListener;

    /**
     * Labels of the avatar chooser, in the order the ITEM_ constants expect.
     */
    private CharSequence[] backgroundSourcesNames;
    private LogoutDialogClickListener logoutDialogClickListener;

    /**
     * Bounds for the random camera file suffix; together they give the range 1 to 1000.
     */
    public static final int ONE = 1;
    public static final int THOUSAND = 1000;
    /**
     * Used as a lower bound: prefix and number together must have at least this many characters.
     */
    public static final int MAX_CHARACTERS = 10;

    /**
     * Inflates the layout, then runs init before initUI because initUI reads the user through
     * dataBaseManager and mContext, which init sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        view = inflater.inflate(R.layout.edit_profile_fragment, container, false);
        init();
        initUI(view);
        return view;
    }

    /**
     * Initialize needed variables.
     */
    private void init() {
        // Every later call to mContext relies on this value until onDestroy sets it to null.
        mContext = getContext();
        dataBaseManager = DataBaseManager.getInstance(mContext);
        // Item order here defines ITEM_GALLERY, ITEM_CAMERA and ITEM_DELETE_IMG; reordering
        // requires changing those constants.
        backgroundSourcesNames = new CharSequence[]{getResources().getString(R.string.str_galeria),
                getResources().getString(R.string.str_camera), getString(R.string.str_delete_image), getString(R.string.str_cancel)};
    }

    /**
     * Initialize all UI view.
     */
    private void initUI(View view) {
        // Views are looked up before any listener or data is set; initPanels must run before
        // enableEditProfile toggles those panels.
        userProfilePhoto = (ImageView) view.findViewById(R.id.user_profile_photo);
        initPanels(view);

        btnEdit = (FloatingActionButton) view.findViewById(R.id.fab_edit);
        btnSave = (ImageButton) view.findViewById(R.id.btn_save);
        btnCancel = (ImageButton) view.findViewById(R.id.btn_back);

        btnLogout = (MaterialButton) view.findViewById(R.id.btn_logout);

        tvUsername = (TextView) view.findViewById(R.id.tv_username);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);

        etUsername = (TextInputEditText) view.findViewById(R.id.txt_username_change_profile);
        etPrefixPhone = (TextInputEditText) view.findViewById(R.id.txt_prefix_phone_change_profile);
        etPhone = (TextInputEditText) view.findViewById(R.id.txt_phone_change_profile);
        btnRemoveAllMessage = (MaterialButton) view.findViewById(R.id.btn_remove_history_now);

        lyParent = (CoordinatorLayout) view.findViewById(R.id.lyParent);
        toolbar = (CollapsingToolbarLayout) view.findViewById(R.id.toolbar_layout);
        nestedView = (NestedScrollView) view.findViewById(R.id.nestedView);
        lyPanel = (LinearLayout) view.findViewById(R.id.panel_message_delete);

        ivUser = (ImageView) view.findViewById(R.id.ivUser);
        ivPhone = (ImageView) view.findViewById(R.id.ivPhone);

        // The radio listener is attached before setUserDataProfile checks a button, so the initial
        // check already sets valueHistory from the stored history.
        initRadioButtons(view);
        clickListeners();
        setUserDataProfile();
        // Starts in the read-only view, matching the initial isEdit value of true.
        enableEditProfile(false);

        appbar = (AppBarLayout) view.findViewById(R.id.app_bar);

        setColors(getResources().getColor(R.color.mensajeroColorBackground), getResources().getColor(R.color.mensajeroColorText),
                getResources().getDrawable(R.drawable.background_shadow_white), getResources().getDrawable(R.drawable.ic_user),
                getResources().getDrawable(R.drawable.ic_phone)
        );
    }

    /**
     *Set colors of view
     * @param mensajeroColorBackground
     * @param mensajeroColorText
     * @param backgroundShadowWhite
     * @param drawableUser
     * @param drawablePhone
     */
    private void setColors(int mensajeroColorBackground, int mensajeroColorText, Drawable backgroundShadowWhite,
                           Drawable drawableUser, Drawable drawablePhone) {

        // Applies the shadow background to the history panel, the text color to the three history
        // options and the two icons; the background color argument is not used here.
        lyPanel.setBackground(backgroundShadowWhite);
        rbThreeMonth.setTextColor(mensajeroColorText);
        rbSixMonth.setTextColor(mensajeroColorText);
        rbNever.setTextColor(mensajeroColorText);
        ivUser.setImageDrawable(drawableUser);
        ivPhone.setImageDrawable(drawablePhone);
    }

    /**
     * Refer to needed Panels.
     *
     * @param view
     */
    private void initPanels(View view) {
        // Four panels switch between the read-only profile and the edit form in enableEditProfile.
        panelButtons = (RelativeLayout) view.findViewById(R.id.panel_buttons);

        panelEditProfile = (LinearLayout) view.findViewById(R.id.panel_et_profile);
        panelProfile = (LinearLayout) view.findViewById(R.id.panel_main_profile);
        panelTextViewProfile = (LinearLayout) view.findViewById(R.id.panel_tv_profile);
    }

    /**
     * Initialize all radioButtons.
     *
     * @param view
     */
    private void initRadioButtons(View view) {
        rbThreeMonth = (MaterialRadioButton) view.findViewById(R.id.rb_three_month);
        rbSixMonth = (MaterialRadioButton) view.findViewById(R.id.rb_six_months);
        rbNever = (MaterialRadioButton) view.findViewById(R.id.rb_never);
        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);

        // One listener handles every option in the group; it also persists the choice at once, see
        // RadioGroupListener.
        RadioGroupListener radioListener = new RadioGroupListener();
        radioGroup.setOnCheckedChangeListener(radioListener);
    }

    /**
     * Handles all mClickListener from buttons.
     */
    private void clickListeners() {
        // All five buttons share this fragment's onClick, which dispatches on the view id.
        btnEdit.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnRemoveAllMessage.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        //Event management to expand the app bar after entering the phone number
        etPhone.setOnEditorActionListener(new EditorListener());
    }

    @Override
    public void onClick(View v) {
        // Before acting on any button, asks the input method manager to hide the soft keyboard.
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow((new View(getActivity())).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        int id = v.getId();
        // The floating button toggles mode or opens the chooser, save starts validation and
        // upload, and back leaves edit mode.
        if (id == R.id.fab_edit) {
            actionEdit();
        } else if (id == R.id.btn_save) {
            updateUserData(v);
        } else if (id == R.id.btn_back) {
            // Cancel discards edits by reloading everything from the database, which also resets
            // imageUri to the stored avatar.
            enableEditProfile(false);
            isEdit = true;
            setUserDataProfile();
        } else if (id == R.id.btn_remove_history_now) {
            showDialogRemoveAllMessage();
        } else if (id == R.id.btn_logout) {
            showDialogLogout();
        }
    }

    /**
     * Act depending on how the user wants to interact with the edit button
     */
    protected void actionEdit() {
        // The first press switches to the form and focuses the name field. Once editing, the same
        // button, now showing a camera icon, offers the image sources.
        if (isEdit) {
            enableEditProfile(true);
            etUsername.requestFocus();
            isEdit = false;
        } else {
            showAvatarChoiceDialog();
        }
    }

    /**
     * Get data base a user and fill the needed user spaces.
     */
    private void setUserDataProfile() {
        // Reads the stored user; the cached id and login token are what getDataUser later copies
        // into the save request.
        User user = dataBaseManager.getUser();
        if (user != null) {
            idUser = user.getId();
            loginToken = user.getLoginToken();
            // Avatar, text fields and history are filled from the same user object, so any reload
            // refreshes all three.
            setAvatarImage(user);
            setEditText(user);
            setCheckRadioButton(user);
        } else {
            /**
             * This case need its handled, because user happens to be null.
             * That is the reason why, it will begin the process to go login screen.
             */
            sendBroadcastLogout();
        }
    }

    /**
     * Loads from glide library the user avatar image
     *
     * @param user the data base user
     */
    private void setAvatarImage(User user) {
        // A null path and the literal "image-default" both show the built-in picture and leave
        // imageUri null.
        if (user.getPathImageProfile() == null) {
            setImageDefault();
        } else {
            imageUri = Uri.parse(user.getPathImageProfile());
            if (imageUri != null && !"image-default".equals(imageUri.toString())) {
                Log.d(TAG, "OtherImage");
                setProfileImage(imageUri);
            } else {
                setImageDefault();
            }
        }
    }

    /**
     * Set the default user avatar image
     */
    private void setImageDefault() {
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_profile_picture);
        userProfilePhoto.setImageDrawable(drawable);
        // Clearing imageUri means a later save sends no image path and skips the upload.
        imageUri = null;
    }

    /**
     * Set the image from The Uri with glide.
     *
     * @param imageUri Path to image.
     */
    private void setProfileImage(Uri imageUri) {
        // Glide crops the image to fill the view and shows the default picture while loading.
        RequestOptions options = new RequestOptions().centerCrop();

        Glide.with(getContext())
                .asBitmap()
                .load(imageUri)
                .apply(options.placeholder(R.drawable.ic_profile_picture))
                .into(userProfilePhoto);
    }

    /**
     * Sets the user name and phone number to his respective textView and editText
     *
     * @param user the user data base
     */
    private void setEditText(User user) {
        // Empty or null values leave the existing field text untouched; only the phone label is
        // cleared when there is no number.
        if (user.getName() != null && !user.getName().isEmpty()) {
            etUsername.setText(user.getName());
            tvUsername.setText(user.getName());
        }
        if (user.getPrefixNumber() != null && !user.getPrefixNumber().isEmpty()) {
            etPrefixPhone.setText(user.getPrefixNumber());
        }
        if (user.getPhoneNumber() != null && !user.getPhoneNumber().isEmpty()) {
            etPhone.setText(user.getPhoneNumber());
            // Prefix and number are joined without a separator, e.g. "+34" and "612345678" give
            // "+34612345678".
            String fullPhone = user.getPrefixNumber() + user.getPhoneNumber();
            tvPhone.setText(fullPhone);
        } else tvPhone.setText("");


    }

    /**
     * Gets the history setting saved in the database and checks the corresponding radio button.
     *
     * @param user the user data base.
     */
    private void setCheckRadioButton(User user) {
        // Checking a button fires RadioGroupListener when the checked id changes, which writes the
        // same value back to the database. A history value matching none of the three leaves the
        // group as it was.
        if (user.getHistory() == UserHistory.NEVER.getValue()) {
            rbNever.setChecked(true);
        } else if (user.getHistory() == UserHistory.THREEMONTH.getValue()) {
            rbThreeMonth.setChecked(true);
        } else if (user.getHistory() == UserHistory.SIXMONTH.getValue()) {
            rbSixMonth.setChecked(true);
        }
    }

    /**
     * enabled the panels acording if the edit button is pressed.
     *
     * @param enable
     */
    private void enableEditProfile(boolean enable) {
        // Edit mode shows the button bar and form and hides the read-only panels; view mode does
        // the reverse and restores the edit icon.
        if (enable) {
            btnEdit.setImageResource(R.drawable.ic_camera_fab);
            panelButtons.setVisibility(View.VISIBLE);
            panelEditProfile.setVisibility(View.VISIBLE);
            panelProfile.setVisibility(View.GONE);
            panelTextViewProfile.setVisibility(View.GONE);
        } else {
            btnEdit.setImageResource(R.drawable.ic_edit_fab);
            panelButtons.setVisibility(View.GONE);
            panelEditProfile.setVisibility(View.GONE);
            panelProfile.setVisibility(View.VISIBLE);
            panelTextViewProfile.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a dialog with the different options to get an image.
     */
    private void showAvatarChoiceDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(R.string.str_select_image);
        // The chosen position goes to ShowAvatarButtonDialog, which calls back into this fragment.
        alertDialogBuilder.setItems(backgroundSourcesNames, new ShowAvatarButtonDialog(this));
        alertDialogBuilder.show();
    }

    /**
     * Checks the permission of the camera and shows a snackbar in the negative response.
     */
    private void checkPermissionCamera() {
        // Without camera permission only a snackbar is shown; no camera request is made.
        if (PermissionChecker.verifyCameraPermissions(getActivity())) {
            pickImageFromCamera();
        } else {
            PermissionChecker.showSnackbarPermissions(mContext, getView());
        }
    }

    /**
     * Open the Gallery accord to the permissions on the devise
     */
    private void openGallery() {
        try {
            // The picker result returns to onActivityResult under PICK_IMAGE; any exception is
            // only logged.
            if (PermissionChecker.verifyStoragePermissions(getActivity())) {
                // Access allowed, pick an image
                startActivityForResult(
                        new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        PICK_IMAGE);
            } else {
                // No access to storage, ask the user to set up permission
                PermissionChecker.showSnackbarPermissions(mContext, getView());
            }
        } catch (Exception e) {
            Log.e(TAG, "openGallery: ", e);
        }
    }

    /**
     * Launches the camera to take a photo saved to a file with a random name.
     */
    private void pickImageFromCamera() {
        // Makes sure the folder exists, because the camera app writes the photo straight into it.
        File imagesFolder = createDirectoryIfNotExist();
        // Math.random() is in [0, 1), so the result is in [1, 1001) and the cast gives 1 to 1000;
        // e.g. 0.4567 gives 457.7, then 457 and "/photo_profile457.jpg".
        randomNum = (int) ((Math.random() * ((THOUSAND - ONE) + 1)) + 1);
        String fileName = "/photo_profile" + randomNum + ".jpg";

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                ? Uri.parse(IMAGE_FOLDER + fileName)
                : FileProvider.getUriForFile(
                mContext,
                mContext.getPackageName() + ".provider",
                new File(imagesFolder.getAbsolutePath(), fileName));

        // With EXTRA_OUTPUT the camera writes to this location, which is why the result handler
        // rebuilds the path instead of reading the returned intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    /**
     * Creates the image folder if it doesn't exist and returns it.
     */
    private File createDirectoryIfNotExist() {
        // Returns the "Mensajero" folder under external storage, creating it and any missing
        // parents; the mkdirs result is not checked.
        File path = Environment.getExternalStorageDirectory();
        path = new File(path, "Mensajero");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and the current avatar stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                // A gallery pick arrives as a URI in the intent; it is only shown here and is
                // uploaded when the user saves.
                imageUri = data.getData();
                setProfileImage(imageUri);
            } else if (requestCode == CAMERA_REQUEST) {
                // A camera result carries no URI of its own, so the handler rebuilds the file
                // path.
                actionCameraOnActivityResult();
            }
        }
    }

    /**
     * Set image from the Uri
     */
    private void actionCameraOnActivityResult() {
        // Rebuilds the name from randomNum, which must still hold the value set in
        // pickImageFromCamera for this to point at the new photo.
        String fileName = "/photo_profile" + randomNum + ".jpg";
        File imagesFolder = createDirectoryIfNotExist();
        File outputFile = new File(imagesFolder.getAbsolutePath(), fileName);
        imageUri = Uri.fromFile(outputFile);
        setProfileImage(imageUri);
    }

    /**
     * Shows a custom alert dialog where you can choose to deleted all the messages and audios.
     */
    private void showDialogRemoveAllMessage() {
        // The listener is stored so destroyListeners can clear its database reference.
        deleteMessagesDialogClickListener = new DeleteMessagesDialogClickListener(dataBaseManager);
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.app_name)
                .setMessage(R.string.str_message_remove_history_now)
                .setPositiveButton(mContext.getString(R.string.str_yes), deleteMessagesDialogClickListener)
                .setNegativeButton(mContext.getString(R.string.str_no), null)
                .setIcon(R.drawable.ic_launcher)
                .create();
        alertDialog.show();
        // Button colours are set only after show(), since the dialog's buttons are looked up after
        // it is displayed.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
    }

    /**
     * Retrieve the data sav from the user in the edit text and validate the inputs and update the user in server.
     *
     * @param v
     */
    private void updateUserData(View v) {
        // Nothing is sent unless validation passes; validateInput already showed the error.
        if (validateInput(v)) {
            if (getContext() != null) {
                // An indeterminate, non-cancelable progress dialog stays up until a response
                // listener dismisses it.
                progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.str_message_progress), true, false);
            }
            User user = getDataUser();
            Map<String, String> userAttributes = new HashMap<>();
            userAttributes.put("name", user.getName());
            userAttributes.put("pathToImageProfile", user.getPathImageProfile());
            userAttributes.put("phoneNumber", user.getPrefixNumber() + user.getPhoneNumber());
            // The push helper gets the attributes before the backend save, so the image path is
            // the current imageUri as a string, possibly a local URI or null.
            PushNotificationHelper.getInstance().saveOrUpdateUserData(userAttributes);
            // Continues asynchronously: upload if needed, then signup, then the local database
            // update.
            updateUserPhotoInBE(user);
        }
    }

    /*
     * Upload user photo
     * */
    private void updateUserPhotoInBE(User user) {
        // A null image or one with an http or https scheme is already remote and goes straight to
        // the data save.
        RequestManager requestManager = RequestManager.getInstance(mContext);
        // Check if it is local file or http
        if (imageUri == null || imageUri.getScheme().toLowerCase().startsWith("http")) {
            updateUserDataInBE(user);
        } else {
            // Is local file
            try {
                // A local URI is converted to a file path and uploaded. On success the callback
                // replaces the user's image path with the returned URL before saving the data.
                requestManager.uploadProfileImage(
                        new File(Utils.getRealPathFromUri(mContext, this.imageUri)),
                        user,
                        new UploadProfilePhotoCallbackListener(user, this)
                );
            } catch (Exception e) {
                // A failure while resolving or starting the upload is handled the same way as an
                // upload error.
                Log.e(TAG, "updateUserPhotoInBE: ", e);
                // Ends the save as a failed upload does: the dialog goes and the error shows.
                new UploadProfilePhotoCallbackListener(user, this).onError();
            }
        }
    }

    /**
     * signup to the server.
     */
    private void updateUserDataInBE(User user) {
        // Sends the whole user as request parameters through the signup call; replies go to
        // signupResponseListener.
        RequestManager requestManager = RequestManager.getInstance(mContext);
        signupResponseListener = new SignupResponseListener(user, this);
        requestManager.signup(
                new JSONObjectListenerInternal(signupResponseListener),
                new ResponseErrorListenerInternal(signupResponseListener),
                user.getParams());
    }

    /**
     * Return a user with all the modifications that we have done in this view.
     *
     * @return user.
     */
    private User getDataUser() {
        // Builds a fresh User from the form fields, the cached id and token, the current image and
        // the chosen history value; nothing is read from the database.
        User user = new User();
        user.setId(idUser);
        user.setLoginToken(loginToken);
        user.setName(etUsername.getText().toString());
        user.setPrefixNumber(etPrefixPhone.getText().toString());
        user.setPhoneNumber(etPhone.getText().toString());
        // A null imageUri is kept as null rather than turned into a string.
        user.setPathImageProfile(imageUri == null ? null : String.valueOf(imageUri));
        user.setHistory(valueHistory);
        user.setType(MOBILE);
        user.setPlatform(ANDROID);
        return user;
    }

    /**
     * The broadcast informs the mainActivity that the data have changed and refresh the proper information.
     */
    private void sendBroadcastChangeProfile() {
        // Both broadcasts use the same action and differ only in the "Broadcast_Property" extra;
        // LocalBroadcastManager delivers them only inside this app's process.
        Intent intent = new Intent("Broadcast_Event");
        intent.putExtra("Broadcast_Property", "Change_Data");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * The broadcast informs the mainActivity to make a logout proccess.
     */
    private void sendBroadcastLogout() {
        // Sent when no stored user exists and after a logout, so the receiver can start the logout
        // flow.
        Intent intent = new Intent("Broadcast_Event");
        intent.putExtra("Broadcast_Property", "Logout");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Validates the inputs text and shows a toast error if is necessary.
     *
     * @param v
     * @return
     */
    private boolean validateInput(View v) {
        // Fields are checked in order and only the first failure is reported; every phone failure
        // moves focus to the prefix field.
        boolean result = false;
        if (!isValidName()) {
            showToast(getString(R.string.login_name_invalid), v);
            etUsername.requestFocus();
        } else if (!isValidPrefixPhoneNumber() || !isValidPhoneNumber() || !isValidNumber()) {
            etPrefixPhone.requestFocus();
            showToast(getString(R.string.login_phone_number_invalid), v);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Gets number of characters of the place code and the user number.
     *
     * @return true if is correctly wirtten.
     */
    private boolean isValidNumber() {
        // Counts characters, not digits: "+34" plus "612345678" is 12 and passes, while "+1" plus
        // "5551234" is 9 and fails.
        int length = etPrefixPhone.getText().toString().length() + etPhone.getText().toString().length();

        return length >= MAX_CHARACTERS;
    }

    /**
     * Show a toast error in the view
     *
     * @param message error to show
     * @param v       view where show the error
     */
    private void showToast(String message, View v) {
        // The view argument is not used; the toast always uses mContext.
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Checks that the edit text name is not empty
     *
     * @return true if is correctly writen.
     */
    private boolean isValidName() {
        return !etUsername.getText().toString().isEmpty();
    }

    /**
     * checks that the edit text prefix phone is not empty
     *
     * @return true if is correctly writen.
     */
    private boolean isValidPrefixPhoneNumber() {
        return !etPrefixPhone.getText().toString().isEmpty();
    }

    /**
     * Checks that the edit phone text is not empty
     *
     * @return true if is correctly writen.
     */
    private boolean isValidPhoneNumber() {
        return !etPhone.getText().toString().isEmpty();
    }

    @Override
    public void onResume() {
        // Clears focus on each resume so no field reopens the keyboard on return.
        Log.d(TAG, "onResume");
        clearFocus();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Listeners are detached and their references cleared before mContext is set to null.
        destroyListeners();
        clearFocus();
        mContext = null;
        super.onDestroy();
    }

    /**
     * Clear focus from all input text fields
     */
    private void clearFocus() {
        // Null checks cover teardown before the views were ever looked up.
        if (etUsername != null)
            etUsername.clearFocus();
        if (etPrefixPhone != null)
            etPrefixPhone.clearFocus();
        if (etPhone != null)
            etPhone.clearFocus();
        // Also sets the window's soft-input mode so the keyboard stays hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Remove all listeners to avoid memory problems
     */
    private void destroyListeners() {
        // Detaches view listeners and clears the references held by the dialog and response
        // listeners, so they no longer point at this fragment or its data.
        if (userProfilePhoto != null)
            userProfilePhoto.setOnClickListener(null);
        if (btnEdit != null)
            btnEdit.setOnClickListener(null);
        if (btnSave != null)
            btnSave.setOnClickListener(null);
        if (btnCancel != null)
            btnCancel.setOnClickListener(null);
        if (btnRemoveAllMessage != null)
            btnRemoveAllMessage.setOnClickListener(null);
        if (radioGroup != null)
            radioGroup.setOnCheckedChangeListener(null);
        if (logoutDialogClickListener != null)
            logoutDialogClickListener.editProfileFragment = null;
        if (deleteMessagesDialogClickListener != null) {
            deleteMessagesDialogClickListener.dataBaseManager = null;
        }
        if (signupResponseListener != null) {
            signupResponseListener.user = null;
            signupResponseListener.editProfileFragment = null;
        }
    }

    /**
     * Shows the dialog for Logging out the users if the user press Positive button.
     */
    private void showDialogLogout() {

        // The listener is stored so destroyListeners can clear its fragment reference.
        logoutDialogClickListener = new LogoutDialogClickListener(dataBaseManager, this);
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.app_name)
                .setMessage(R.string.str_message_logout)
                .setPositiveButton(getString(R.string.str_yes), logoutDialogClickListener)
                .setNegativeButton(getString(R.string.str_no), null)
                .setIcon(R.drawable.ic_launcher)
                .create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
    }

    /**
     * Class that handels the dialog click listener for the radio button of the user histories.
     */
    private class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
        /**
         * Maps the checked option to a UserHistory value.
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rb_three_month) {
                valueHistory = UserHistory.THREEMONTH.getValue();
            } else if (checkedId == R.id.rb_six_months) {
                valueHistory = UserHistory.SIXMONTH.getValue();
            } else if (checkedId == R.id.rb_never) {
                valueHistory = UserHistory.NEVER.getValue();
            }
            // Writes the history to the database immediately, without waiting for save;
            // valueHistory is also carried into the next save request.
            dataBaseManager.updateUserHistoryByUserId(idUser, valueHistory);
        }
    }

    /**
     * Listens to the phone field's editor actions.
     */
    private class EditorListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Masking with IME_MASK_ACTION compares only the action part of actionId; on Done the
            // collapsed app bar is expanded with animation.
            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                appbar.setExpanded(true, true);
            }
            // Returning false lets the TextView carry out its default handling of the action as
            // well.
            return false;
        }
    }

    /**
     * Handels the click behavor for the History dialog.
     */
    private class DeleteMessagesDialogClickListener implements DialogInterface.OnClickListener {

        /**
         * Its own reference to the database manager, which destroyListeners sets to null.
         */
        private DataBaseManager dataBaseManager;

        DeleteMessagesDialogClickListener(DataBaseManager dataBaseManager) {
            this.dataBaseManager = dataBaseManager;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Deletes every stored message, confirms with a toast, then removes the audio files
            // under the app's "Mensajero" folder.
            dataBaseManager.deleteAllMessage();
            showToast(getString(R.string.str_messages_removed), view);
            Utils.deleteRecursiveAudio(new File(Utils.MENSAJERO_FOLDER, "Mensajero"));
        }
    }

    /**
     * Handels the click behavor for the Logout dialog.
     */
    private class LogoutDialogClickListener implements DialogInterface.OnClickListener {

        /**
         * Database manager used to delete the stored user; the fragment reference is what
         * destroyListeners clears.
         */
        private final DataBaseManager dataBaseManager;
        private EditProfileFragment editProfileFragment;

        LogoutDialogClickListener(DataBaseManager dataBaseManager, EditProfileFragment editProfileFragment) {
            this.dataBaseManager = dataBaseManager;
            this.editProfileFragment = editProfileFragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The rest runs only when the user data was deleted; otherwise the dialog just closes.
            if (dataBaseManager.deleteUserData()) {
                PushNotificationHelper.getInstance().
                        removeFromPushNotification(getDataUser().getUserAttributes());
                MediaPlayerManager.getInstance(mContext).stopAudio();
                Utils.deleteRecursiveAudio(new File(Utils.MENSAJERO_FOLDER, "Mensajero"));
                // Change_Data is sent before Logout, so receivers update the profile before the
                // logout flow starts.
                editProfileFragment.sendBroadcastChangeProfile();
                editProfileFragment.sendBroadcastLogout();
            }
        }
    }

    /**
     * Static and holding an explicit fragment reference; it routes the chooser position to the
     * matching fragment method.
     */
    private static class ShowAvatarButtonDialog implements DialogInterface.OnClickListener {

        private final EditProfileFragment editProfileFragment;

        public ShowAvatarButtonDialog(EditProfileFragment editProfileFragment) {
            this.editProfileFragment = editProfileFragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            // The gallery and camera paths each check permissions first. Deleting only resets the
            // shown image and imageUri; the database keeps the old path until a save.
            switch (item) {
                case ITEM_GALLERY:
                    editProfileFragment.openGallery();
                    break;
                case ITEM_CAMERA:
                    editProfileFragment.checkPermissionCamera();
                    break;
                case ITEM_DELETE_IMG:
                    editProfileFragment.setImageDefault();
                    break;
                // The cancel entry, position 3, falls through here and just closes the dialog.
                default:
                    break;
            }
        }
    }

    /**
     * Handles the signup reply that finishes a save; the user it holds is the one that was sent.
     */
    private class SignupResponseListener implements JsonObjectResponseListener {

        private User user;
        private EditProfileFragment editProfileFragment;

        SignupResponseListener(User user, EditProfileFragment editProfileFragment) {
            this.user = user;
            this.editProfileFragment = editProfileFragment;
        }

        @Override
        public void onSuccess(JSONObject responseObject) {
            Log.d(TAG, "SignupResponseListener - onResponse: " + responseObject);
            // The progress dialog is dismissed before the local update, whatever its result.
            if (editProfileFragment.progressDialog != null && editProfileFragment.progressDialog.isShowing())
                editProfileFragment.progressDialog.dismiss();
            // The local database is updated only after the server accepted the data.
            if (editProfileFragment.dataBaseManager.updateUserData(user)) {
                editProfileFragment.enableEditProfile(false);
                editProfileFragment.sendBroadcastChangeProfile();
                // Resets the outer fragment's flag so the next floating-button press enters edit
                // mode again.
                isEdit = true;
                // Reloads from the database so the view, imageUri and cached fields show what was
                // actually stored.
                editProfileFragment.setUserDataProfile();
            } else {
                // If the local update fails the form stays in edit mode and an error dialog is
                // shown.
                Utils.showDialog(mContext,
                        getString(R.string.str_message_update_fail),
                        getString(R.string.login_dialog_ok));
            }
        }

        @Override
        public void onFailure(VolleyError error) {
            Log.e(TAG, "SignupResponseListener - onFailure");
            // On a network or server error the form stays in edit mode, so the user can retry the
            // save.
            if (progressDialog != null)
                progressDialog.dismiss();
            Utils.showDialog(mContext, getString(R.string.str_message_update_fail), getString(R.string.login_dialog_ok));
        }
    }

    /**
     * Receives the result of a profile-photo upload and either continues the save or ends it with
     * an error.
     */
    public class UploadProfilePhotoCallbackListener implements UploadProfilePhotoCallback {

        private final User user;
        private final EditProfileFragment editProfileFragment;

        public UploadProfilePhotoCallbackListener(User user, EditProfileFragment editProfileFragment) {
            this.user = user;
            this.editProfileFragment = editProfileFragment;
        }

        @Override
        public void onSuccess(String url) {
            // The uploaded photo's URL replaces the local path, so the signup request sends the
            // remote address.
            user.setPathImageProfile(url);
            // Continues the same save chain; from here the signup listener finishes it.
            editProfileFragment.updateUserDataInBE(user);
        }

        @Override
        public void onError() {
            // Dismisses the progress dialog first, since a failed upload ends the save.
            if (editProfileFragment.progressDialog != null) {
                editProfileFragment.progressDialog.dismiss();
            }
            if (getActivity() != null) {
                // The error dialog is posted to the UI thread so it can be shown from whichever
                // thread calls onError; it is skipped once the fragment has no activity.
                getActivity().runOnUiThread(() ->
                        Utils.showDialog(mContext,
                                getString(R.string.str_message_update_fail),
                                getString(R.string.login_dialog_ok)));
            }
        }
    }
}
