/*
 * Shows the chat's send and open errors as long toasts.
 */
package com.ralvonor.commons.support;

import android.content.Context;
import android.widget.Toast;

import com.ralvonor.commons.R;

/**
 * Error messages shown to the user.
 */
public class UserMessages {

    /**
     * Only static helpers, so no instances are made.
     */
    private UserMessages() {}

    public static void showSendMessageError(Context context) {
        Toast.makeText(context, R.string.commons_send_message_error, Toast.LENGTH_LONG).show();
    }

    public static void showOpenMessageError(Context context) {
        Toast.makeText(context, R.string.commons_open_message_error, Toast.LENGTH_LONG).show();
    }
}
