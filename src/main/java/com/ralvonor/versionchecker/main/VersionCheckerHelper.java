/*
 * Checks for a newer app version and, when one exists, shows a dialog pointing to the Play Store.
 * PrinceOfVersions loads the version data from a URL in string resources and reports back to
 * DefaultCallback. After an error, the check retries every five seconds through the shared
 * handler. A mandatory update always prompts. An optional one can be postponed with "not now",
 * which notUpdateNow remembers until the stored date falls behind today. Dialogs, preferences and
 * resources all use mContext, not the helper itself.
 */
package com.ralvonor.versionchecker.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.infinum.princeofversions.Loader;
import co.infinum.princeofversions.NetworkLoader;
import co.infinum.princeofversions.PrinceOfVersions;
import co.infinum.princeofversions.PrinceOfVersionsCancelable;
import co.infinum.princeofversions.UpdaterCallback;

import com.ralvonor.versionchecker.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class VersionCheckerHelper extends AppCompatActivity
{

  private static final String TAG = VersionCheckerHelper.class.getSimpleName();
  /**
   * The preference holds the date of the last check as a dd/MM/yyyy string.
   */
  private static final String SHAREDPKEY = "versionCheckerDate";
  private Context mContext;

  private Handler handler;

  private Loader loader;

  private PrinceOfVersions updater;

  private final UpdaterCallback defaultCallback;
  /**
   * This lives only in memory, so a new helper always starts with false.
   */
  private Boolean notUpdateNow;
  private AlertDialog alertDialog;

  /**
   * Holds the latest check started by onCheckVersion, so cancelUpdate can stop it.
   */
  PrinceOfVersionsCancelable cancelable;

  private static final class DefaultCallback implements UpdaterCallback
  {

    /**
     * Wait time for delays that we post
     */
    private static final int FIVE_SECONDS = 5000;

    /**
     * Instance of this class's outer class that allows us to have access to show dialog, activity
     * and others.
     */
    private VersionCheckerHelper           versionCheckerHelper;


    DefaultCallback(final VersionCheckerHelper versionCheckerHelper)
    {
      this.versionCheckerHelper = versionCheckerHelper;
    }

    @Override
    public void onNewUpdate(final String version, final boolean isMandatory, final Map<String, String> metadata)
    {
      // Clears pending error retries, so a successful result does not start another check.
      versionCheckerHelper.handler.removeCallbacksAndMessages(null);
      // The prompt is skipped only for an optional update after "not now" was chosen.
      if (!versionCheckerHelper.notUpdateNow || isMandatory)
      {
        versionCheckerHelper.redirectToPlayStore(isMandatory, metadata);
      }

      Log.d(TAG, "onNewUpdate() called with: version = [" + version + "], isMandatory = [" +
              isMandatory + "], metadata = [" + metadata + "]");
    }

    @Override
    public void onNoUpdate(final Map<String, String> metadata)
    {
    }
    @Override
    public void onError(final Throwable error)
    {

      Log.d(TAG, "onError() called with: error = [" + error + "]");
      final Runnable retry = new Runnable()
      {
        @Override
        public void run()
        {
          versionCheckerHelper.onCheckVersion();
        }
      };
      // Every error schedules another full onCheckVersion, repeating until a result arrives or
      // cancelUpdate clears the handler.
      versionCheckerHelper.handler.postDelayed(retry, FIVE_SECONDS);
    }



  }

  /**
   * The no-argument Handler binds to the calling thread's Looper, so the helper must be
   * constructed on a thread that has one, such as the main thread.
   */
  public VersionCheckerHelper(final Context context)
  {
    mContext = context;
    updater = new PrinceOfVersions(context);
    loader = new NetworkLoader(mContext.getString(R.string.URL_VERSION_CHECKER));
    handler = new Handler();
    notUpdateNow = false;
    defaultCallback = new DefaultCallback(this);
  }

  public void onCheckVersion()
  {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    final SharedPreferences.Editor editor = preferences.edit();
    final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    Date d1 =  new Date();

    try
    {
      // Formatting and then parsing drops the time of day. For example, 14:30 on 3 March becomes
      // 00:00 on 3 March, so comparisons work per day. If parsing fails, d1 keeps the current
      // time.
      d1 = formatter.parse(formatter.format(new Date()));
    }
    catch (final ParseException e)
    {
      Log.d(TAG, "onCheckVersion() called");
    }

    if (preferences.contains(SHAREDPKEY))
    {
      compareDates(d1, formatter, preferences, editor);
    }
    else
    {
      // On the first run, today's date is stored and notUpdateNow is left as it is.
      editor.putString(SHAREDPKEY, formatter.format(d1)).apply();
      Log.d(TAG, "onCheckVersion() no saved pref called: " + formatter.format(d1));
    }

    // The check runs on every call, whichever date branch was taken.
    cancelable = updater.checkForUpdates(loader, defaultCallback);
  }

  private void compareDates(final Date d1, final SimpleDateFormat formatter,
                            final SharedPreferences preferences, final SharedPreferences.Editor editor)
  {
    try {
      final Date d2 = formatter.parse(preferences.getString(SHAREDPKEY, null));
      // The flag resets only when the stored day is earlier than today. Within the same day, a
      // "not now" choice keeps holding.
      if (d2.compareTo(d1) < 0) {
        notUpdateNow = false;
        editor.putString(SHAREDPKEY, formatter.format(d1)).apply();
      }
    } catch (final ParseException e) {
      Log.d(TAG, "onCheckVersion() Error called: " + e);
    }
  }

  /**
   * Drops the check in flight and any retry posted after an error.
   */
  public void cancelUpdate()
  {
    handler.removeCallbacksAndMessages(null);
    if (cancelable != null)
    {
      cancelable.cancel();
    }
  }

  private static final class PositiveButtonDialog implements DialogInterface.OnClickListener
  {
    private static final String MARKET_DETAILS_ID = "market://details?id=";

    private Context mContext;

    PositiveButtonDialog(final Context context)
    {
      mContext = context;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i)
    {
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VersionCheckerHelper.PositiveButtonDialog.MARKET_DETAILS_ID +
              mContext.getPackageName()));
      mContext.startActivity(intent);
    }
  }

  private static final class NegativeButtonDialog implements DialogInterface.OnClickListener
  {
    private VersionCheckerHelper versionCheckerHelper;

    NegativeButtonDialog(final VersionCheckerHelper versionCheckerHelper)
    {
      this.versionCheckerHelper = versionCheckerHelper;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i)
    {
      // Optional-update prompts are suppressed for the rest of this helper's life or until the
      // date changes.
      versionCheckerHelper.notUpdateNow = true;
      dialogInterface.cancel();
    }
  }

  private void redirectToPlayStore(final boolean isMandatory, final Map<String, String> metadata)
  {
    // Stops any in-flight check and pending retry, so no second dialog is triggered while this one
    // is open.
    cancelUpdate();
    final String title = getMetadata(metadata, "android_title", R.string.str_warning_msg);
    final String message = getMetadata(metadata, "android_new_version_text", R.string.str_new_version);
    final String messageUpVersion = getMetadata(metadata, "android_need_update_text", R.string.str_need_update);
    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    // An open dialog is dismissed first, so at most one dialog is shown.
    if (alertDialog != null && alertDialog.isShowing())
      alertDialog.dismiss();
    builder.setTitle(title)
            .setCancelable(false)
            .setPositiveButton(R.string.str_update, new PositiveButtonDialog(mContext));
    if (isMandatory)
    {
      builder.setMessage(messageUpVersion);
      notUpdateNow = false;
    }
    else
    {
      builder.setMessage(message)
              .setNegativeButton(R.string.str_not_now, new NegativeButtonDialog(this));
    }
    alertDialog = builder.create();
    alertDialog.show();
  }

  private String getMetadata(final Map<String, String> metadata, final String key, final int defaultStr)
  {
    // A missing or empty metadata value falls back to the string resource. For example, metadata
    // without "android_title" gives str_warning_msg.
    return metadata.get(key) != null && !metadata.get(key).equals("") ? metadata.get(key) : mContext.getResources().getString(defaultStr);
  }

}
