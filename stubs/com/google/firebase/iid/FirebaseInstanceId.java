// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid is served, but it needs the
// app's Firebase project settings and gets its push token from Google's servers, which no run here
// may reach): the token is made once per install and kept in the app's private preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.utils.RandomString;

public class FirebaseInstanceId {

    private final SharedPreferences store;

    private FirebaseInstanceId(Context context) {
        store = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(App.getInstance());
    }

    /** This install's push token; the same one until the app's data is cleared. */
    public synchronized String getToken() {
        String token = store.getString("token", null);
        if (token == null) {
            token = new RandomString(152).nextString();
            store.edit().putString("token", token).apply();
        }
        return token;
    }
}
