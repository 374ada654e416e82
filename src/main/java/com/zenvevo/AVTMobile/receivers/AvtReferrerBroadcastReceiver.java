/*
 * Receives a broadcast and ignores it: onReceive has an empty body, so no intent data is read.
 */
package com.zenvevo.AVTMobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AvtReferrerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
