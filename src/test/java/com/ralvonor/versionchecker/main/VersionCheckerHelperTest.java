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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        AlertDialog dialog = checkWithInstalledVersion("4.0.0");
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(MANDATORY_TEXT, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void optionalUpdateShowsDialogWithNotNow() throws Exception {
        AlertDialog dialog = checkWithInstalledVersion("5.14.100");
        Button notNow = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, notNow.getVisibility());
        assertEquals("Ahora no", notNow.getText().toString());
        assertEquals(OPTIONAL_TEXT, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private AlertDialog checkWithInstalledVersion(String versionName) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).versionName = versionName;
        new VersionCheckerHelper(activity).onCheckVersion();
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no update dialog", dialog);
        return (AlertDialog) dialog;
    }
}
