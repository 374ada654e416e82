/*
 * Wakeful broadcast receiver whose onReceive is empty, so incoming broadcasts start no work.
 */
package com.zenvevo.AVTMobile.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class SMSReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
