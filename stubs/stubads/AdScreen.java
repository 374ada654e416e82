// Shared by the ad SDK stand-ins in stubs/ (Tapjoy, IronSource, Tappx, OfferToro, AdGate Media,
// AdMob), which the registry does not serve or which would reach the ad networks' servers: an "ad"
// is a plain dialog over the app's activity. Its "Open" button is the user's tap on the ad (or the
// completed offer or video); the ad ends when the dialog goes (Close, Open or back).
package stubads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class AdScreen {

    private AdScreen() {
    }

    /** Runs an SDK callback later on the main thread, as the SDKs answer loads and connects. */
    public static void later(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Shows the ad on the main thread (now when called there); onClick when the user taps it, onClose when it is gone. */
    public static void show(Context activity, String network, String text, Runnable onClick, Runnable onClose) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            later(() -> show(activity, network, text, onClick, onClose));
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(network)
                .setMessage(text)
                .setPositiveButton("Open", (dialog, which) -> onClick.run())
                .setNegativeButton("Close", null)
                .setOnDismissListener(dialog -> onClose.run())
                .show();
    }

    /**
     * What the network's server does once its user completed an offer or video: it reports the
     * reward for that user to the app's server, here the one that the "avt.server" setting names.
     */
    public static void postback(String network, String userId) {
        String server = System.getProperty("avt.server");
        if (server == null || userId == null) {
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server + "/earn/postback?network=" + network + "&user_id="
                        + URLEncoder.encode(userId, StandardCharsets.UTF_8) + "&transaction_id=" + UUID.randomUUID()).openConnection();
                Log.d("AdScreen", network + " postback: " + c.getResponseCode());
                c.disconnect();
            } catch (IOException e) {
                Log.w("AdScreen", network + " postback failed", e);
            }
        }).start();
    }
}
