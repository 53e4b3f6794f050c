/*
 * Runs the chat screens inside a bare AppCompatActivity whose content is a FrameLayout with the
 * content_frame id. show swaps fragments into that frame and current reads the present one back.
 * Most tests first log in through the factory's login form, then open the radio-uno chat and watch
 * the messages in DataBaseManager move from status P to S, or to E when stub.fail matches the chat
 * server's path. waitFor polls by idling the main looper in 10 ms steps with real sleeps, so
 * background work can answer, for up to a minute. Permissions, a camera app, storage folders and a
 * failing recorder are set up through Robolectric shadows.
 */
package com.ralvonor.mensajero.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.onesignal.OneSignal;
import com.ralvonor.commons.utils.Utils;
import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.models.User;
import com.ralvonor.mensajero.support.DataBaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The chat jobs through their fragments, against the stub chat server (chat.example). */
@RunWith(RobolectricTestRunner.class)
public class MensajeroTest {

    private Application app;
    /**
     * Kept so the camera test can recreate the activity; activity is then replaced with the new
     * instance.
     */
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private DataBaseManager db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What the SDK's init provider and the application do at start.
        FacebookSdk.sdkInitialize(app);
        OneSignal.initWithContext(app, "6a8e3a4e-0000-4000-8000-000000000000");
        db = DataBaseManager.getInstance(app);
        // Each test starts signed out, so every login goes through the form.
        db.deleteUserData();
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup creates the activity, since AppCompat views need an
        // AppCompat theme when they inflate.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // The frame carries the content_frame id that the factory is given, so fragments placed by
        // that id land in it.
        frame.setId(R.id.content_frame);
        activity.setContentView(frame);
    }

    @Test
    public void loginStoresTheUserAndOpensTheList() {
        login("Ana");
        User user = db.getUser();
        assertEquals("Ana", user.getName());
        // The stored id must be non-empty and equal the login token.
        assertEquals(user.getId(), db.getTokenLogin());
        assertTrue(!user.getId().isEmpty());
    }

    @Test
    public void emptyNameShowsItsDialogAndSendsNothing() {
        View view = show(factory(true)).getView();
        // Empty name with a valid phone: the invalid-name dialog shows, the progress bar stays
        // gone, and after 100 idle rounds no user has been saved.
        fill(view, "", "351", "4123456");
        view.findViewById(R.id.continue_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.login_name_invalid),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.progressBarRegister).getVisibility());
        idle(100);
        assertNull(db.getUser());
    }

    @Test
    public void listShowsActiveChatsAndOpensOne() {
        login("Ana");
        RecyclerView list = current().getView().findViewById(R.id.mensajeros_recyclerview);
        // Two active chats are expected; row 1 is Deportes, and opening it must swap in a
        // ChatFragment for the deportes customer.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Deportes", ((TextView) list.getChildAt(1).findViewById(R.id.mensajero_name)).getText());
        list.getChildAt(1).performClick();
        waitFor(() -> current() instanceof ChatFragment);
        assertEquals("deportes", ((ChatFragment) current()).getCustomer());
    }

    @Test
    public void textMessageGoesPendingThenSent() {
        login("Ana");
        ChatFragment chat = openChat();
        ((EditText) chat.getView().findViewById(R.id.et_message)).setText("hola");
        // The send button is driven by raw touch events through tap; the same button starts a
        // recording on a long press, as the recorder test shows.
        tap(chat.getView().findViewById(R.id.btn_send));
        // The message is stored as pending before the server answers, so it is read right after
        // the tap; the same managed object later shows S.
        ChatMessage message = db.getAllChatMessagesByCustomer("radio-uno").get(0);
        assertEquals("hola", message.getText());
        assertEquals("P", message.getStatus());
        waitFor(() -> "S".equals(message.getStatus()));
        RecyclerView rows = chat.getView().findViewById(R.id.messagesRecyclerView);
        waitFor(() -> rows.getChildCount() == 1
                && rows.getChildAt(0).findViewById(R.id.iv_double_check).getVisibility() == View.VISIBLE);
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size()); // the send event, sent once
    }

    @Test
    public void textMessageEndsInErrorWhenTheServerFails() {
        login("Ana");
        ChatFragment chat = openChat();
        ((EditText) chat.getView().findViewById(R.id.et_message)).setText("hola");
        // Set after the text is typed and before the tap, so only the send request fails and the
        // message must end in status E.
        System.setProperty("stub.fail", "chat.example/messages");
        try {
            tap(chat.getView().findViewById(R.id.btn_send));
            ChatMessage message = db.getAllChatMessagesByCustomer("radio-uno").get(0);
            waitFor(() -> "E".equals(message.getStatus()));
        } finally {
            System.clearProperty("stub.fail");
        }
    }

    @Test
    public void imageMessageIsUploadedAndTakesTheServerSrc() throws Exception {
        login("Ana");
        ChatFragment chat = openChat();
        File image = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Only the four-byte PNG signature is written, not a full image; the upload is
            // expected to succeed with it.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        chat.getView().findViewById(R.id.btn_gallery_attach).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker's result carries a file URI; the chat must add an IMAGE message as pending
        // whose src, once uploaded, points under the chat server's files path.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        ChatMessage message = db.getAllChatMessagesByCustomer("radio-uno").get(0);
        assertEquals("IMAGE", message.getType());
        assertEquals("P", message.getStatus());
        waitFor(() -> "S".equals(message.getStatus()));
        assertTrue(message.getSrc(), message.getSrc().startsWith("https://chat.example/files/"));
    }

    @Test
    @Config(shadows = MensajeroTest.ShortPressRecorder.class)
    public void tooShortARecordingStillReleasesTheRecorder() {
        login("Ana");
        ChatFragment chat = openChat();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Utils.MENSAJERO_FOLDER.mkdirs(); // the device's Documents folder, where recordings go
        View send = chat.getView().findViewById(R.id.btn_send);
        // The long press starts recording and the ACTION_UP stops it at once; the shadow's stop
        // throws, and the recorder must still end up released.
        send.performLongClick();
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShortPressRecorder.last.getState());
    }

    /** A device's recorder: stop throws when the press was too short to capture any audio. */
    @Implements(MediaRecorder.class)
    public static class ShortPressRecorder extends ShadowMediaRecorder {
        /**
         * Static so the test can reach the shadow of the recorder the chat used; it is set on
         * every stop call.
         */
        static ShortPressRecorder last;

        @Implementation
        @Override
        protected void stop() {
            last = this;
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    public void profileSaveChangesTheName() {
        login("Ana");
        View view = show(new EditProfileFragment()).getView();
        assertEquals("Ana", ((TextView) view.findViewById(R.id.tv_username)).getText().toString());
        view.findViewById(R.id.fab_edit).performClick();
        ((EditText) view.findViewById(R.id.txt_username_change_profile)).setText("Beto");
        view.findViewById(R.id.btn_save).performClick();
        // The name is saved first, and the shown name is checked only after the stored user has
        // changed.
        waitFor(() -> "Beto".equals(db.getUser().getName()));
        assertEquals("Beto", ((TextView) view.findViewById(R.id.tv_username)).getText().toString());
    }

    @Test
    public void profilePhotoPickedFromTheGalleryThatCannotBeReadEndsTheSave() {
        login("Ana");
        View view = show(new EditProfileFragment()).getView();
        view.findViewById(R.id.fab_edit).performClick();
        // A second click on fab_edit brings up the photo source dialog whose gallery item is
        // clicked below.
        view.findViewById(R.id.fab_edit).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, EditProfileFragment.ITEM_GALLERY, 0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery pick must ask the media store's images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // Nothing is stored at this content URI in the test, so reading it fails and the save must
        // end with the failure dialog.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        view.findViewById(R.id.btn_save).performClick();
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.str_message_update_fail),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        // Exactly one dialog may still be showing: the failure message, with nothing left open
        // behind it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void cameraPhotoIsSentWhenTheChatWasRecreatedMeanwhile() throws Exception {
        login("Ana");
        ChatFragment chat = openChat();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A device keeps its public folders under external storage, where the FileProvider looks.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        // A camera activity with an IMAGE_CAPTURE filter in the default category lets the chat's
        // capture intent resolve and be started for a result.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        chat.getView().findViewById(R.id.btn_camera_attach).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        // The camera app writes the photo and the system recreates the chat meanwhile.
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written under Pictures, named by the output URI's last segment, as a 40 by
        // 30 JPEG at quality 90.
        try (OutputStream out = new FileOutputStream(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // recreate builds a new activity and a new chat; the result reaches it with null data, so
        // the chat must find the photo from the output it named before.
        activity = controller.recreate().get();
        shadowOf(activity).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        ChatMessage message = db.getAllChatMessagesByCustomer("radio-uno").get(0);
        assertEquals("IMAGE", message.getType());
        waitFor(() -> "S".equals(message.getStatus()));
    }

    @Test
    public void logoutClearsTheUser() {
        login("Ana");
        View view = show(new EditProfileFragment()).getView();
        view.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout is confirmed with the dialog's positive button; after 50 idle rounds the user
        // must be gone.
        idle(50);
        assertNull(db.getUser());
    }

    @Test
    public void pushedMessageIsStoredShownAndNotifiedInTheBackground() {
        login("Ana");
        ChatFragment chat = openChat();
        String payload = "{\"id\":\"push-1\",\"customer\":\"radio-uno\",\"type\":\"TEXT\",\"text\":\"Buen día\","
                + "\"status\":\"S\",\"unixTimestamp\":" + System.currentTimeMillis() + "}";
        // The broadcast uses the push receive action, is limited to this package, and carries type
        // MENSAJERO with the message JSON as payload.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", "MENSAJERO").putExtra("payload", payload));
        RecyclerView rows = chat.getView().findViewById(R.id.messagesRecyclerView);
        waitFor(() -> rows.getChildCount() == 1);
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tv_message)).getText().toString().startsWith("Buen día"));
        // Exactly one notification is expected even with the chat open; its content intent targets
        // HomeActivity with the notification action and the customer.
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, notifications.size());
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals("com.evnotro.cadena.action.mensajero.notification.received", open.getAction());
        assertEquals("radio-uno", open.getStringExtra("customer"));
        assertEquals("com.evnotro.cadena.ui.HomeActivity", open.getComponent().getClassName());
    }

    private void login(String name) {
        View view = show(factory(true)).getView();
        fill(view, name, "351", "4123456");
        ((CheckBox) view.findViewById(R.id.terms_and_conditions)).setChecked(true);
        view.findViewById(R.id.continue_button).performClick();
        waitFor(() -> current() instanceof MensajeroListFragment);
    }

    private ChatFragment openChat() {
        // Given the customer radio-uno and false, the factory yields a ChatFragment for that chat.
        return (ChatFragment) show(MensajeroFragmentFactory.getInstance()
                .getMensajeroFragment(activity, "radio-uno", null, R.id.content_frame, false));
    }

    private Fragment factory(boolean multiple) {
        // With no customer the factory yields the login form; multiple is passed on as it is.
        return MensajeroFragmentFactory.getInstance().getMensajeroFragment(activity, null, null, R.id.content_frame, multiple);
    }

    private static void fill(View view, String name, String prefix, String phone) {
        ((EditText) view.findViewById(R.id.login_name)).setText(name);
        ((EditText) view.findViewById(R.id.phone_prefix)).setText(prefix);
        ((EditText) view.findViewById(R.id.phone_number)).setText(phone);
    }

    private Fragment show(Fragment fragment) {
        // replace removes the fragment already in content_frame, and commitNow makes the new view
        // available on return.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        return fragment;
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void tap(View view) {
        // Both events use time 0 and position 0,0, so the view sees an instant press and release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void idle(int times) {
        for (int i = 0; i < times; i++) {
            // Each round moves the looper clock 10 ms and sleeps 10 ms of real time for worker
            // threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 60 seconds of real time in nanoseconds; the condition is checked once
        // more at the end, so a timeout fails the test.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            idle(1);
        }
        assertTrue(condition.getAsBoolean());
    }
}
