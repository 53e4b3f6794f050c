// Stand-in for com.google.android.gms.gcm.GcmReceiver (play-services-gcm is not served from Maven
// Central); not the real library. GCM itself is not rebuilt: broadcasts the app's receiver hands
// up to it are ignored.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
