/*
 * Collects a display name and phone number, or a Facebook or Google account, turns it into a User
 * and sends it to the server through RequestManager.signup. The host sets customer, idLayout and
 * multipleMensajeros before the fragment is shown. onCreateView binds views, fetches singletons,
 * sets up both social providers and then wires clicks, because the listeners need the icons found
 * during provider setup. Every signup path ends in SignupResponseListener, which stores the
 * returned token, registers push attributes, broadcasts a profile change and replaces this screen
 * with whatever MensajeroFragmentFactory returns for idLayout.
 */
package com.ralvonor.mensajero.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.ralvonor.commons.helpers.PushNotificationHelper;
import com.ralvonor.commons.support.JsonObjectResponseListener;
import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.utils.Utils;
import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.config.UserHistory;
import com.ralvonor.mensajero.models.LoginToken;
import com.ralvonor.mensajero.models.User;
import com.ralvonor.mensajero.support.DataBaseManager;
import com.ralvonor.mensajero.support.RequestManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click handler for its four clickable views and as the connection-failure
 * listener that enableAutoManage requires for the Google client.
 */
public class LoginMensajeroFragment extends VolleyFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

   private static final String TAG = LoginMensajeroFragment.class.getName();

   private static final String ANDROID = "ANDROID";
   private static final String MOBILE = "MOBILE";
   public static final String NOTHING = "";
   public static final String EMAIL = "email";
   public static final String PUBLIC_PROFILE = "public_profile";
   /**
    * Request code given to startActivityForResult for Google sign-in; onActivityResult sends every
    * other code to the Facebook CallbackManager.
    */
   private static final int RC_SIGN_IN = 1;

   /**
    * Container ids that goToChatFragment compares idLayout against to pick which fragment manager
    * performs the replacement.
    */
   public static final int FRAME_MAIN_CONTENT = R.id.frame_main_content;
   public static final int CONTENT_FRAME = R.id.content_frame;
   public static final int MENSAJERO_CONTENT = R.id.mensajero_content;

   private Context mContext;
   private DataBaseManager dataBaseManager;
   private RequestManager requestManager;

   private TextInputEditText loginName;
   private TextInputEditText phonePrefix;
   private TextInputEditText phoneNumber;
   private TextView termsAndConditionsLink;
   private CheckBox termsAndConditions;
   private MaterialButton continueButton;
   private RelativeLayout progressBar;
   private ImageView facebook, google;
   private CallbackManager callbackManager;
   private GoogleApiClient mGoogleApiClient;

   /**
    * Set by MensajeroFragmentFactory before display and forwarded unchanged to the next fragment
    * after signup.
    */
   private String customer;
   private int idLayout;
   private boolean multipleMensajeros;

   private ScrollView panelLogin;
   private LinearLayout lyParent;

   private TextView tvPrefix, tvNumber;
   private ImageView ivUser, ivPhone;

   public LoginMensajeroFragment() {
   }

   public void setCustomer(String customer) {
      this.customer = customer;
   }

   public void setIdLayout(int idLayout) {
      this.idLayout = idLayout;
   }

   public void setMultipleMensajeros(boolean multipleMensajeros) { this.multipleMensajeros = multipleMensajeros; }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log.d(TAG, "onCreateView - Customer: " + customer);
      View root = inflater.inflate(R.layout.fragment_login_mensajero, container, false);
      // init must run before initGoogle because the GoogleApiClient builder uses mContext;
      // initListeners must come last because it dereferences the icons that initFacebook and
      // initGoogle look up.
      initUI(root);
      init();
      initFacebook(root);
      initGoogle(root);
      initListeners();
      return root;
   }

   private void initFacebook(View root) {
      // onActivityResult hands non-Google results to this manager, which then fires the callback
      // registered below.
      callbackManager = CallbackManager.Factory.create();
      facebook = root.findViewById(R.id.ic_facebook);
      LoginManager.getInstance().registerCallback(callbackManager, new LoginManagerRegisterCallBackFacebook());
   }

   private void alertAceptTermsAndConditions() {
      Utils.showDialog(mContext, getString(R.string.login_must_acept_terms_and_conditions), getString(R.string.login_dialog_ok));
   }
   private void initGoogle(View root) {
      try {
         if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            google = root.findViewById(R.id.ic_google);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            // enableAutoManage binds the client to the host activity's lifecycle and routes
            // connection failures to onConnectionFailed in this class.
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
         }
      } catch (Exception e) {
         Log.e(TAG, "initGoogle: ", e);
      }
   }

   @Override
   public void onDestroyView() {
      // Detaching the listeners drops the views' references to this fragment, since each listener
      // is the fragment itself.
      destroyListeners();
      if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
         // stopAutoManage comes before disconnect so the activity's lifecycle handling does not
         // reconnect the client later.
         mGoogleApiClient.stopAutoManage(getActivity());
         mGoogleApiClient.disconnect();
      }
      super.onDestroyView();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (mGoogleApiClient != null) {
         mGoogleApiClient.stopAutoManage(getActivity());
         mGoogleApiClient.disconnect();
      }
      // Releases the activity reference taken in init.
      mContext = null;
   }

   private void init() {
      // mContext is the host activity; both manager singletons are fetched with it.
      mContext = getActivity();
      requestManager = RequestManager.getInstance(mContext);
      dataBaseManager = DataBaseManager.getInstance(mContext);
   }

   private void initUI(View root) {

      TextInputLayout tilName = root.findViewById(R.id.tilName);
      TextInputLayout tilPrefix = root.findViewById(R.id.tilPrefix);
      TextInputLayout tilPhone = root.findViewById(R.id.tilPhone);

      loginName = root.findViewById(R.id.login_name);
      phonePrefix = root.findViewById(R.id.phone_prefix);
      phoneNumber = root.findViewById(R.id.phone_number);
      termsAndConditions = root.findViewById(R.id.terms_and_conditions);
      continueButton = root.findViewById(R.id.continue_button);
      progressBar = root.findViewById(R.id.progressBarRegister);
      panelLogin = root.findViewById(R.id.scrollView_login);
      termsAndConditionsLink = root.findViewById(R.id.terms_and_conditions_link);
      // Underlines the link so it reads as clickable; its click opens the terms URI through
      // openTermsAndConditions.
      termsAndConditionsLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

      lyParent = root.findViewById(R.id.lyParent);
      tvPrefix = root.findViewById(R.id.login_zero);
      tvNumber = root.findViewById(R.id.login_fifteen);
      ivUser = root.findViewById(R.id.ivUser);
      ivPhone = root.findViewById(R.id.ivPhone);

      setColors(getResources().getColor(R.color.mensajeroColorBackground), getResources().getColor(R.color.mensajeroColorText)
              , getResources().getDrawable(R.drawable.ic_user), getResources().getDrawable(R.drawable.ic_phone));

   }

   private void setColors(int colorBackground, int colorText, Drawable drawableUser, Drawable drawablePhone) {
      lyParent.setBackgroundColor(colorBackground);
      tvPrefix.setTextColor(colorText);
      tvNumber.setTextColor(colorText);

      ivUser.setImageDrawable(drawableUser);
      ivPhone.setImageDrawable(drawablePhone);
   }

   private void initListeners() {
      continueButton.setOnClickListener(this);
      facebook.setOnClickListener(this);
      google.setOnClickListener(this);
      termsAndConditionsLink.setOnClickListener(this);
   }

   private void destroyListeners() {
      continueButton.setOnClickListener(null);
      facebook.setOnClickListener(null);
      google.setOnClickListener(null);
      termsAndConditionsLink.setOnClickListener(null);
   }

   /**
    * Checks run in a fixed order and only the first failure is reported (name, then phone fields,
    * then the terms box), so at most one dialog appears per tap.
    */
   private boolean validateInput() {
      boolean valid = true;
      if (!isValidName()) {
         valid = false;
         Utils.showDialog(mContext, getString(R.string.login_name_invalid), getString(R.string.login_dialog_ok));
      } else if (!isValidPrefixPhoneNumber() || !isValidPhoneNumber() || !isValidNumber()) {
         valid = false;
         Utils.showDialog(mContext, getString(R.string.login_phone_number_invalid), getString(R.string.login_dialog_ok));
      } else if(!termsAndConditions.isChecked()) {
         alertAceptTermsAndConditions();
         valid = false;
      }
      return valid;
   }

   private boolean isValidNumber() {
      // Counts the characters of prefix and number together: prefix "+34" (3) with "612345" (6)
      // gives 9 and fails, while "34" with "61234567" gives 10 and passes. Any characters count.
      return phonePrefix.getText().toString().length() + phoneNumber.getText().toString().length() >= 10;
   }

   private boolean isValidName() {
      return !loginName.getText().toString().isEmpty();
   }

   private boolean isValidPrefixPhoneNumber() {
      return !phonePrefix.getText().toString().isEmpty();
   }

   private boolean isValidPhoneNumber() {
      return !phoneNumber.getText().toString().isEmpty();
   }

   @Override
   public void onClick(View view) {
      // validateInput runs only for the continue button; when it fails, the remaining branches
      // test other ids, none match, and nothing further happens.
      if (view.getId() == R.id.continue_button && validateInput()) {
         login();
      } else if (view.getId() == R.id.ic_facebook) {
         onClickFacebook();
      } else if (view.getId() == R.id.ic_google) {
         onClickGoogle();
      } else if (view.getId() == R.id.terms_and_conditions_link) {
         openTermsAndConditions();
      }
   }

   private void onClickGoogle() {
      // Social sign-in skips the name and phone checks; only the terms box is required.
      if(termsAndConditions.isChecked()) {
         loginWithGoogle();
      } else {
         alertAceptTermsAndConditions();
      }
   }

   private void onClickFacebook() {
      if(termsAndConditions.isChecked()) {
         loginWithFacebook();
      } else {
         alertAceptTermsAndConditions();
      }
   }

   private void loginWithFacebook() {
      // The outcome comes back through onActivityResult and the CallbackManager to
      // LoginManagerRegisterCallBackFacebook.
      LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PUBLIC_PROFILE, EMAIL));
   }

   private void loginWithGoogle() {
      Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
      // The result returns to onActivityResult tagged with RC_SIGN_IN.
      startActivityForResult(signInIntent, RC_SIGN_IN);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      try {
         // Google results are recognised by RC_SIGN_IN, and everything else goes to the
         // CallbackManager. An exception from either handler ends in the network-error dialog.
         if (requestCode == RC_SIGN_IN) {
            handleGoogleLogin(data);
         } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
         }
      } catch (Exception e) {
         Log.e(TAG, "onActivityResult: ", e);
         showErrorMessage();
      }
   }

   private void handleGoogleLogin(Intent data) {
      // A cancelled or failed Google picker gives a non-success result and shows the same dialog
      // as a network failure.
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      if (result.isSuccess()) {
         processGoogleUser(result);
      } else {
         Log.e(TAG, "Error al iniciar sesion");
         showErrorMessage();
      }
   }

   private void processGoogleUser(GoogleSignInResult result) {
      User user;
      GoogleSignInAccount account = result.getSignInAccount();
      if(account != null) {
         String userName = account.getDisplayName();
         String socialId = account.getId();
         String email = account.getEmail();
         // Google supplies name, id, email and photo URL; social users get no phone number.
         user = getUserGoogle(userName, account.getPhotoUrl(), socialId, email);
         signupSocialUser(user);
      } else {
         showErrorMessage();
      }
   }

   @Override
   public void onConnectionFailed(ConnectionResult connectionResult) {
      // Failures are only logged; no dialog is shown and the progress state is left as it is.
      Log.e(TAG, "Error al iniciar sesion");
   }

   /**
    * Handles the Graph "me" response requested in setFacebookData, reading fields from
    * response.getJSONObject() rather than from the object argument.
    */
   private class GraphRequestCallBack implements GraphRequest.GraphJSONObjectCallback {
      /**
       * Requested profile picture size in pixels, 600 by 600.
       */
      private static final int WIDTH = 600;
      private static final int HEIGHT = 600;
      @Override
      public void onCompleted(JSONObject object, GraphResponse response) {
         try {
            if (response.getJSONObject() != null) {
               // getString throws JSONException when a field is absent, for example email when
               // that permission was not granted. The catch only logs, so no signup starts and no
               // dialog appears.
               String firstName = response.getJSONObject().getString("first_name");
               String lastName = response.getJSONObject().getString("last_name");
               String socialId = response.getJSONObject().getString("id");
               String email = response.getJSONObject().getString("email");
               String userName = firstName + " " + lastName;
               // The picture comes from the SDK's cached current Profile, not from the picture
               // field of the response; it is null when no Profile is loaded.
               Uri profilePicture = Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getProfilePictureUri(WIDTH, HEIGHT) : null;
               // Sex is passed as the empty NOTHING constant.
               User user = getUserFacebook(userName, profilePicture, NOTHING, socialId, email);
               signupSocialUser(user);
            }
         } catch (JSONException e) {
            Log.e(TAG, "JSONException - onCompleted - Error: " + e);
         }
      }
   }

   private class LoginManagerRegisterCallBackFacebook implements FacebookCallback<LoginResult> {
      @Override
      public void onSuccess(LoginResult loginResult) {
         Log.d("Success", "Login");
         setFacebookData(loginResult);
      }

      @Override
      public void onCancel() {
         Log.d(TAG, "Login Cancel");
      }

      @Override
      public void onError(FacebookException exception) {
         Log.e(TAG, "onError: " + exception.getMessage());
         // An authorization error while a token is still cached logs the user out, so the next
         // attempt starts without the stale token.
         if (exception instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
         }
         Toast.makeText(mContext, R.string.str_error_login_facebook, Toast.LENGTH_SHORT).show();
      }

      private void setFacebookData(LoginResult loginResult) {
         GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequestCallBack());
         Bundle parameters = new Bundle();
         // Field list for the Graph request; onCompleted reads all of them except picture.
         parameters.putString("fields", "id,email,first_name,picture,last_name");
         request.setParameters(parameters);
         // Runs asynchronously; GraphRequestCallBack is invoked when the request completes.
         request.executeAsync();
      }
   }

   private void openTermsAndConditions() {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(getString(R.string.uri_term_and_conditions)));
      startActivity(intent);
   }

   private void signupSocialUser(User user) {
      // Hides the form and disables inputs until SignupResponseListener finishes. Success
      // navigates away without re-enabling them, while failure restores them through
      // showErrorMessage.
      showProgressBar(true);
      SignupResponseListener listener = new SignupResponseListener(user);
      // Both wrappers get the same listener, whose onSuccess or onFailure finishes the flow; the
      // request body is user.getParams().
      requestManager.signup(
              new JSONObjectListenerInternal(listener),
              new ResponseErrorListenerInternal(listener),
              user.getParams());
   }

   private User getUserFacebook(final String userName, final Uri url, final String sex, final String socialId, final String email) {
      User user = new User();
      user.setName(userName);
      // The Uri is stored in string form, and a missing picture stays null instead of becoming the
      // text "null" that String.valueOf would give.
      user.setPathImageProfile(url == null ? null : String.valueOf(url));
      // Every new user, whatever the login type, starts with UserHistory.NEVER.
      user.setHistory(UserHistory.NEVER.getValue());
      user.setType(MOBILE);
      user.setLogin("FACEBOOK");
      user.setSex(sex);
      user.setSocialId(socialId);
      user.setEmail(email);
      user.setPlatform(ANDROID);
      return user;
   }

   private User getUserTwitter(final String userName, final String url, final String socialId, final String email) {
      User user = new User();
      user.setName(userName);
      user.setPathImageProfile(url);
      user.setHistory(UserHistory.NEVER.getValue());
      user.setType(MOBILE);
      user.setLogin("TWITTER");
      user.setSocialId(socialId);
      user.setEmail(email);
      user.setPlatform(ANDROID);
      return user;
   }

   private User getUserGoogle(final String userName, final Uri url, final String socialId, final String email) {
      User user = new User();
      user.setName(userName);
      user.setPathImageProfile(url == null ? null : String.valueOf(url));
      user.setHistory(UserHistory.NEVER.getValue());
      user.setType(MOBILE);
      user.setLogin("GOOGLE");
      user.setSocialId(socialId);
      user.setEmail(email);
      user.setPlatform(ANDROID);
      return user;
   }

   private void login() {
      showProgressBar(true);
      User user = getNewUser();
      SignupResponseListener listener = new SignupResponseListener(user);
      requestManager.signup(
              new JSONObjectListenerInternal(listener),
              new ResponseErrorListenerInternal(listener),
              user.getParams());
   }

   private User getNewUser() {
      User user = new User();
      // An empty id and a null token mark the user as unregistered until onSuccess fills both from
      // the server's LoginToken.
      user.setId("");
      user.setPrefixNumber(phonePrefix.getText().toString());
      user.setPhoneNumber(phoneNumber.getText().toString());
      user.setLoginToken(null);
      user.setName(loginName.getText().toString());
      // Phone-form users get the fixed placeholder "image-default" instead of a picture URL.
      user.setPathImageProfile("image-default");
      user.setHistory(UserHistory.NEVER.getValue());
      user.setType(MOBILE);
      user.setLogin("SIMPLE");
      user.setPlatform(ANDROID);
      return user;
   }

   private class SignupResponseListener implements JsonObjectResponseListener {
      private final User user;

      SignupResponseListener(User user) {
         this.user = user;
      }

      @Override
      public void onSuccess(JSONObject response) {
         Log.d(TAG, "SignupResponseListener - onResponse: " + response);
         // Gson maps the response into LoginToken, and its token also serves as the user id.
         LoginToken loginToken = new Gson().fromJson(response.toString(), LoginToken.class);
         user.setId(loginToken.getToken());
         user.setLoginToken(loginToken);
         updateUser(loginToken);
      }

      private void updateUser(LoginToken loginToken) {
         // Local storage must succeed first and then push registration; if either fails, the error
         // dialog appears and the user stays on this screen.
         if (dataBaseManager.updateUserData(user)) {
            if(loginToken != null && PushNotificationHelper.getInstance().saveOrUpdateUserData(user.getUserAttributes())) {
               // The broadcast goes out before navigation so that receivers can refresh profile
               // data for the new user.
               sendBroadcastViewProfile();
               goToChatFragment(idLayout);
             } else {
               showErrorMessage();
            }
         } else {
            showErrorMessage();
         }
      }

      @Override
      public void onFailure(VolleyError error) {
         Log.e(TAG, "SignupResponseListener - onFailure");
         showErrorMessage();
      }
   }

   private void showErrorMessage() {
      // Returns early once the view is gone, for example when a response arrives after
      // onDestroyView, because the progress and form views belong to that destroyed view.
      if(getView() == null) {
         return;
      }
      showProgressBar(false);
      String errorMessage = getString(R.string.login_network_error);
      String okString = getString(R.string.login_dialog_ok);
      Utils.showDialog(mContext, errorMessage, okString);
   }

   private void goToChatFragment(int layout) {
      MensajeroFragmentFactory mensajeroFragmentFactory = MensajeroFragmentFactory.getInstance();
      // The factory reads DataBaseManager.isLoguedIn, so the fragment returned depends on what
      // updateUserData just stored.
      VolleyFragment fragment = mensajeroFragmentFactory.getMensajeroFragment(mContext, customer, null, idLayout, multipleMensajeros);
      // CONTENT_FRAME belongs to the activity, while the other two ids are swapped through the
      // parent fragment's child manager. Any other id triggers no navigation.
      if(layout == CONTENT_FRAME) {
            handleContentFrameLayout(layout, fragment);
      } else if(layout == FRAME_MAIN_CONTENT || layout == MENSAJERO_CONTENT) {
         handleFrameContentLayout(layout, fragment);
      }
   }

   private void handleFrameContentLayout(int layout, VolleyFragment fragment) {
      try {
         // Requires a parent fragment; a null parent throws here and ends in the error dialog. The
         // back stack entry lets Back return to this login screen.
         getParentFragment().getChildFragmentManager()
                 .beginTransaction().replace(layout, fragment).addToBackStack(null).commit();
      } catch (Exception e) {
         Log.e(TAG, "goToChatFragment - Error: " + e);
         showErrorMessage();
      }
   }

   private void handleContentFrameLayout(int layout, VolleyFragment fragment) {
      try {
            // No back stack entry is added here, so Back does not return to login.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(layout, fragment).commit();
      } catch (Exception e) {
         Log.e(TAG, "goToChatFragment - Error: " + e);
         showErrorMessage();
      }
   }

   private void showProgressBar(boolean show) {
      // Progress and form are mutually exclusive: show=true hides the scroll panel and disables
      // every input and button.
      progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
      panelLogin.setVisibility(show ? View.GONE : View.VISIBLE);
      loginName.setEnabled(!show);
      phonePrefix.setEnabled(!show);
      phoneNumber.setEnabled(!show);
      facebook.setEnabled(!show);
      google.setEnabled(!show);
      termsAndConditions.setEnabled(!show);
      continueButton.setEnabled(!show);
   }

   private void sendBroadcastViewProfile() {
      // The broadcast stays inside the app through LocalBroadcastManager; receivers match on this
      // action string and the Change_Data extra.
      Intent intent = new Intent("Broadcast_Event");
      intent.putExtra("Broadcast_Property", "Change_Data");
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
   }
}
