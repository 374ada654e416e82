/*
 * Turns connectivity broadcasts into callbacks on a listener fetched from BaseActivity when the
 * receiver is built. A connected active network triggers onNetworkConnected only while the static
 * flag is set. Any other state triggers onNetworkDisconnected and re-arms the flag, so each
 * connection is announced once.
 */
package com.zenvevo.AVTMobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvevo.AVTMobile.activities.BaseActivity;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so the once-per-connection state is shared by every instance of this receiver.
     */
    private static boolean firstCall = true;
    private final OnNetworkEventListener networkEventListener;

    public ConnectionChangeReceiver() {
        super();
        this.networkEventListener = BaseActivity.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Only notify once per connection until a disconnect is seen
            if (networkEventListener != null && firstCall) {
                firstCall = false;
                networkEventListener.onNetworkConnected();
            }
        }
        else {
            if(networkEventListener != null) {
                networkEventListener.onNetworkDisconnected();
                // Re-armed only when a listener exists; with no listener the flag keeps its value.
                firstCall = true;
            }
        }
    }

    public interface OnNetworkEventListener {
        void onNetworkConnected();

        void onNetworkDisconnected();
    }
}
