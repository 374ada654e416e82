// Shared by the ad SDK stand-ins in stubs/ (Tapjoy, IronSource, Tappx, OfferToro, AdGate Media,
// AdMob), which the registry does not serve or which would reach the ad networks' servers: an "ad"
// is a plain dialog over the app's activity. Its "Open" button is the user's tap on the ad; the ad
// ends when the dialog goes (Close, Open or back).
package stubads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AdScreen {

    private AdScreen() {
    }

    /** Runs an SDK callback later on the main thread, as the SDKs answer loads and connects. */
    public static void later(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Shows the ad now (main thread); onClick when the user taps it, onClose when it is gone. */
    public static void show(Context activity, String network, String text, Runnable onClick, Runnable onClose) {
        new AlertDialog.Builder(activity)
                .setTitle(network)
                .setMessage(text)
                .setPositiveButton("Open", (dialog, which) -> onClick.run())
                .setNegativeButton("Close", null)
                .setOnDismissListener(dialog -> onClose.run())
                .show();
    }
}
