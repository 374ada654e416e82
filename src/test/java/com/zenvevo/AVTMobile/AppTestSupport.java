package com.zenvevo.AVTMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * Helpers for driving the app as a user would under Robolectric.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Every permission the start screen asks for, as granted by the user. */
    public static String[] requestedPermissions() {
        // signedUpWithProfile grants all of these up front, so the start screen finds nothing left
        // to ask.
        return new String[] {
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.USE_SIP,
                android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                android.Manifest.permission.BROADCAST_STICKY, android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.DISABLE_KEYGUARD,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                android.Manifest.permission.VIBRATE, android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.WAKE_LOCK};
    }

    /**
     * Signs a number up on the stand-in server through the app's own API client (PIN sent by SMS,
     * then the account created) and stores its credentials as the sign-up does: logged in.
     */
    public static void logIn(String phone) throws Exception {
        APIDigestClient api = APIDigestClient.getInstance();
        // Asks for the PIN by "sms". The stub server keeps it, and lastPinFor reads it back.
        api.sendPin(phone, "sms", App.getInstance().getOpenUdid(), false);
        String pin = StubServers.lastPinFor(phone);
        JSONObject account = api.createAccount(phone, pin, App.getInstance().getOpenUdid(), "");
        // Stores the number as the server returns it in result.phoneNumber, not as it was typed.
        App.getInstance().getPreferences().setPhoneNumber(account.getJSONObject("result").getString("phoneNumber"));
        App.getInstance().getPreferences().setPinCode(pin);
    }

    /** A user as sign-up leaves them with the profile completed: logged in, named, every permission given. */
    public static void signedUpWithProfile(String phone) throws Exception {
        StubServers.start();
        logIn(phone);
        APIDigestClient.getInstance().setUserSocialData(new JSONObject().put("fname", "Ada"));
        App.getInstance().getPreferences().setProfileCompleted(true);
        Shadows.shadowOf(App.getInstance()).grantPermissions(requestedPermissions());
    }

    /** Presses the permission button of the start screen and grants everything asked for. */
    public static void grantAllPermissions(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Clicks the first button in the content view, depth first.
        findButton(activity.findViewById(android.R.id.content)).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Drains the queue of started intents, so later waits see only starts made after the
        // grant.
        shadow.getNextStartedActivity();
        ShadowApplication app = Shadows.shadowOf(App.getInstance());
        app.grantPermissions(request.requestedPermissions);
        // All zeros means every permission was granted, since PERMISSION_GRANTED is 0.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The first button under the view, depth first. */
    public static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the activity starts another one (or 10 s pass) and launches that one. */
    public static Activity waitForNextActivity(Activity activity) throws InterruptedException {
        Intent next = waitForStartedActivity(activity);
        // If nothing was started in time, the same activity comes back.
        return next == null ? activity : Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    public static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        return waitForStartedActivity(activity, 10);
    }

    public static Intent waitForStartedActivity(Activity activity, int seconds) throws InterruptedException {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Runs seconds × 20 rounds of idling plus a 50 ms sleep: 10 s gives 200 rounds.
        for (int i = 0; i < seconds * 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Needs an explicit intent, because the class is taken from its component.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible views, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped along with all of its children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Opens the screen as Android would for the intent, and keeps it to close after the test. */
    public static <T extends Activity> T open(Class<T> type, Intent intent, List<ActivityController<? extends Activity>> opened) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the screen that the activity started, which must be the expected one. */
    public static <T extends Activity> T next(Activity from, Class<T> expected, List<ActivityController<? extends Activity>> opened)
            throws Exception {
        Intent intent = waitForStartedActivity(from);
        // Fails the test when a different screen was started.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent, opened);
    }

    /** Closes the screens, newest first, so that nothing of a test answers in the next one, and stops the servers. */
    public static void closeAll(List<ActivityController<? extends Activity>> opened) {
        // Newest first, the reverse of opening order.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        idle();
        // Stopped only after the closed screens' pending work has run.
        StubServers.stop();
    }

    /** The phone goes off line or back on line, and the app hears of it. */
    public static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network, connected or not. The broadcast makes the app's receivers check it
        // again.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Points the app's account API at a server that takes each call and never answers, until closed. */
    public static AutoCloseable unansweredServer() throws IOException {
        String server = System.getProperty("avt.server");
        // Port 0 picks a free port. Connections are never accepted, so they wait in the backlog
        // and requests get no reply.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("avt.server", "http://127.0.0.1:" + silent.getLocalPort());
        return () -> {
            // Puts back the previous server address and frees the port.
            System.setProperty("avt.server", server);
            silent.close();
        };
    }

    public static void idle() {
        // Advances the main looper by 100 ms and runs whatever falls due within that time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 100 ms looper time plus a 50 ms sleep before giving up.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
