/*
 * Robolectric tests of VersionCheckerHelper.onCheckVersion that overwrite the installed
 * versionName through the shadow package manager. They poll the main looper until a dialog
 * appears, then check its buttons and message. The third test makes the version file fail and
 * opens HomeActivity until one error is logged. It then destroys Home and runs the looper clock 20
 * s to show the count of onError logs stays at one.
 */
package com.ralvonor.versionchecker.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evnotro.cadena.ui.HomeActivity;
import com.evnotro.cadena.ui.HomeActivityTest;
import com.ralvonor.playermanager.main.support.PlayerManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The helper checks the stub server's version file against the installed versionName, which the
 * test sets below the file's minimum (mandatory) or between minimum and latest (optional).
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerHelperTest {

    // meta texts of stubs/data/static.cdn.radio-station.example/app/version.json
    private static final String MANDATORY_TEXT = "Para seguir usando la app tenés que actualizarla.";
    private static final String OPTIONAL_TEXT = "Hay una nueva versión de la app. ¿Querés actualizarla?";

    @Test
    public void mandatoryUpdateShowsDialogWithoutNotNow() throws Exception {
        // Below the minimum: with a minimum such as 5.0.0, the first parts give 4 < 5, so the
        // update is mandatory.
        AlertDialog dialog = checkWithInstalledVersion("4.0.0");
        // A mandatory update hides the negative button, leaving the user no way to skip it.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(MANDATORY_TEXT, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void optionalUpdateShowsDialogWithNotNow() throws Exception {
        // With an example minimum of 5.0.0 and latest of 5.14.315, 14 > 0 makes it not mandatory,
        // while 5 = 5, 14 = 14 and 100 < 315 make it optional.
        AlertDialog dialog = checkWithInstalledVersion("5.14.100");
        Button notNow = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, notNow.getVisibility());
        assertEquals("Ahora no", notNow.getText().toString());
        assertEquals(OPTIONAL_TEXT, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void failedChecksRetryNoMoreOnceHomeIsClosed() throws Exception {
        HomeActivityTest.startAsTheDevice(RuntimeEnvironment.getApplication());
        // The manager is cleared so HomeActivity builds a new one on this application.
        PlayerManagerTest.resetPlayerManager();
        // Requests for this path are made to fail, so every check ends in onError; the finally
        // block clears the property so other tests get the file.
        System.setProperty("stub.fail", "app/version.json");
        try {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            // The loop waits up to 500 rounds of 20 ms for the first error.
            for (int i = 0; i < 500 && failedChecks() == 0; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
            home.pause().stop().destroy();
            long failed = failedChecks();
            // Forty steps of 500 ms advance the looper clock 20 s, giving any retry scheduled
            // before the destroy time to fire.
            for (int i = 0; i < 40; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(50);
            }
            // The first assertion proves only one check failed before the close, and the second
            // proves none ran afterwards.
            assertEquals(1, failed);
            assertEquals(failed, failedChecks());
        } finally {
            System.clearProperty("stub.fail");
            PlayerManagerTest.resetPlayerManager();
        }
    }

    private static long failedChecks() {
        // Only messages from this tag that begin with onError are counted.
        return ShadowLog.getLogsForTag("VersionCheckerHelper").stream().filter(log -> log.msg.startsWith("onError")).count();
    }

    private AlertDialog checkWithInstalledVersion(String versionName) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The mutable package info is what later getPackageInfo calls return, so the check reads
        // this versionName.
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).versionName = versionName;
        new VersionCheckerHelper(activity).onCheckVersion();
        // idle runs whatever has been posted to the main looper, and the sleep gives other threads
        // time to post the answer.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no update dialog", dialog);
        return (AlertDialog) dialog;
    }
}
