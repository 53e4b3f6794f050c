/*
 * Deletes stored chat messages older than a given number of months by computing a cutoff from the
 * current time and passing it to DataBaseManager; the formatted date is only logged.
 */
package com.ralvonor.mensajero.support;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ChatUtils {
    public static final String TAG = ChatUtils.class.getCanonicalName();
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private ChatUtils() {
    }

    /**
     * With month 3 the calendar moves three months back from now, and messages whose unixTimestamp
     * is below that instant, in milliseconds, are deleted; month 0 uses the current moment.
     */
    public static void scheduleRemoveMessage(int month, DataBaseManager dataBaseManager) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -month);

        SimpleDateFormat dateFormat = new SimpleDateFormat(ChatUtils.YYYY_MM_DD_HH_MM_SS,
                Locale.getDefault());

        String currentDate = dateFormat.format(calendar.getTime());

        Log.d(TAG, "Fecha: " + currentDate);

        dataBaseManager.deleteAllMessageFromTimeStamp(calendar.getTimeInMillis());
    }
}
