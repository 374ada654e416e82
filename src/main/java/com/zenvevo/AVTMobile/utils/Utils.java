package com.zenvevo.AVTMobile.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.BuildConfig;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.AccountStatus;
import com.zenvevo.AVTMobile.account.freeMinutes.InviteFriendsInfo;
import com.zenvevo.AVTMobile.account.plans.RestClient;
import com.zenvevo.AVTMobile.account.plans.RetrofitCalls;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.mobile.network.TransportType;
import com.zenvevo.mobile.util.SystemManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static helpers shared by the screens: platform version checks, unit conversion, the support
 * and invite intents, device facts, and SIP account set-up.
 */
public class Utils {
    private static final String CLASS_NAME = "Utils";

    /**
     * The result of Google's fix-up dialog comes back to the activity's onActivityResult under
     * this request code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Each check is true on that release and every later one.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Rounded to the nearest pixel, e.g. 20dp is 60px on a density of 3.
     */
    public static int dpToPx(Context context, int dp) {
        // Math.round rounds halves up, e.g. 1dp at a density of 1.5 gives 2px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Uses the system display metrics, so no context is needed.
     */
    public static float dpToPxFloat(int dp) {
        // The system resources ignore any per-context configuration, so this follows the device's
        // own display.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                android.content.res.Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Scaled pixels to pixels, following the user's font scale.
     */
    public static float sp2px(Context context, int sp) {
        // For example, 14sp at a density of 3 and a font scale of 1.15 is 48.3px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Makes the first match of the query bold, ignoring case. A match at the start of a word is
     * preferred, e.g. "ki" in "United Kingdom (+44)"; text without a match is returned as it is.
     */
    public static CharSequence highlight(String query, String text) {
        if (text == null || query == null || query.length() == 0) {
            return text;
        }
        // Both sides are lowered so the search ignores case. The indices found are then applied to
        // the original text.
        String lowerText = text.toLowerCase();
        String lowerQuery = query.toLowerCase();
        int start = -1;
        int from = lowerText.indexOf(lowerQuery);
        while (from >= 0) {
            // A word starts at the beginning of the text or after a character that is neither a
            // letter nor a digit, such as a space or "(".
            if (from == 0 || !Character.isLetterOrDigit(lowerText.charAt(from - 1))) {
                start = from;
                break;
            }
            // Searching on from + 1 also finds matches that overlap the previous one.
            from = lowerText.indexOf(lowerQuery, from + 1);
        }
        if (start < 0) {
            // With no match at a word start, the first match anywhere is used, e.g. "ng" in
            // "Kingdom".
            start = lowerText.indexOf(lowerQuery);
        }
        if (start < 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // The bold run has the query's length and its end is exclusive.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + lowerQuery.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * For the app's own dial pads: the field keeps focus and cursor but never opens the soft
     * keyboard.
     */
    public static void disableSoftInputFromAppearing(EditText editText) {
        editText.setShowSoftInputOnFocus(false);
    }

    /**
     * A mail to support with the subject "<prefix> - <type>" and the body followed by the
     * account and device facts support needs. During sign-up, before the account has its own
     * number, the number is the one being signed up (the temporary one).
     */
    public static Intent getEmailIntent(String subjectPrefix, String type, String body) {
        App app = App.getInstance();
        Preferences preferences = app.getPreferences();
        String number = preferences.getPhoneNumber() != null ? preferences.getPhoneNumber() : preferences.getPhoneNumber(true);
        // The dashed line separates the user's text from the facts added for support.
        String info = "\n\n-----\n"
                + "Phone number: " + number + "\n"
                + "App version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE;
        // SENDTO with a mailto: URI is answered only by mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", app.getString(R.string.support_email_address), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectPrefix + " - " + type);
        intent.putExtra(Intent.EXTRA_TEXT, body + info);
        return intent;
    }

    /**
     * Opens the SMS composer on the number with the invite text; an empty number lets the user
     * pick the recipient.
     */
    public static void sendInviteSms(Context context, String number) throws ActivityNotFoundException {
        // startActivity throws ActivityNotFoundException when no app handles smsto:, so the caller
        // must handle it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", InviteFriendsInfo.getInstance().getSmsText());
        context.startActivity(intent);
    }

    /**
     * The invite mail, as InviteFriendActivity sends it, addressed to the contact.
     */
    public static void sendInviteEmail(Activity activity, String email) {
        InviteFriendsInfo info = InviteFriendsInfo.getInstance();
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        sendTo.putExtra(Intent.EXTRA_SUBJECT, info.getEmailSubject());
        // The body is stored as HTML and sent as styled text.
        sendTo.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(info.getEmailBody()));
        // The chooser opens even with a single mail app, and with none it shows its own empty list
        // instead of throwing.
        activity.startActivity(Intent.createChooser(sendTo, activity.getString(R.string.invite_chose_mail_cl)));
    }

    /**
     * True when the device has a telephony radio, so it can send SMS and dial.
     */
    public static boolean isDevicePhone(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as no phone.
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isHdpiOrHigher(Context context) {
        // DENSITY_HIGH is 240 dpi, and every higher bucket also passes.
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    /**
     * Google Play billing is offered only when the Play Store app is installed.
     */
    public static boolean hasInnAppBilling() {
        try {
            // This is the Play Store's package name. Flags 0 asks only whether the package is
            // installed.
            App.getInstance().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The user's level as stored from getAccountInfo ("regular", "silver", "gold"); an unknown or
     * missing level counts as REGULAR.
     */
    public static AccountStatus getAccountStatus() {
        String status = App.getInstance().getPreferences().getAccStatus();
        try {
            // Locale.US keeps the upper-casing independent of the device language. In Turkish,
            // "silver" would otherwise become "SİLVER" and miss SILVER.
            return AccountStatus.valueOf(status.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // Any name that is not an AccountStatus constant falls back here.
            return AccountStatus.REGULAR;
        }
    }

    /**
     * Shows Google's dialog when Play services are missing or need an update and the user can fix
     * it; otherwise the device is only logged as unsupported.
     */
    public static void checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(CLASS_NAME, "This device does not support Google Play services.");
            }
        }
    }

    /**
     * Posts the push token with the user's number, unless the server turned sending off
     * (send_token). The answer is not needed.
     */
    public static void sendFirebaseToken(String token) {
        Preferences preferences = App.getInstance().getPreferences();
        // A null token sends nothing.
        if (token == null || !preferences.sendToken()) {
            return;
        }
        RetrofitCalls calls = RestClient.getClient().create(RetrofitCalls.class);
        // The call runs asynchronously. Error responses are ignored, and only failures to reach
        // the server are reported.
        calls.sendToken(preferences.getPhoneNumber(), token).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                trackException(t);
            }
        });
    }

    /**
     * Stores the user's SIP account, the phone number with the PIN as password, on the account
     * server's host, with the transport the server named, and registers it.
     */
    public static void registerSipAccount(AbtoPhone abtoPhone) {
        Preferences preferences = App.getInstance().getPreferences();
        // Only the host of the base URL is used, after ServerUrl's override, so the SIP domain
        // follows a test server too. The scheme, port and path are dropped.
        String domain = Uri.parse(ServerUrl.of(BuildConfig.BASE_URL)).getHost();

        // UDP stays for a missing or unknown value. The match is case-sensitive, so only "tcp" and
        // "tls" change it.
        AbtoPhoneCfg.SignalingTransportType transport = AbtoPhoneCfg.SignalingTransportType.UDP;
        String transportType = preferences.getTransportType();
        if ("tcp".equals(transportType)) {
            transport = AbtoPhoneCfg.SignalingTransportType.TCP;
        } else if ("tls".equals(transportType)) {
            transport = AbtoPhoneCfg.SignalingTransportType.TLS;
        }

        // The account must be in the config before register() runs.
        abtoPhone.getConfig().addAccount(domain, preferences.getPhoneNumber(), preferences.getPinCode(), transport);
        try {
            abtoPhone.register();
        } catch (RemoteException e) {
            // The account stays stored even when registering fails.
            trackException(e);
        }
    }

    /**
     * Stores the device's time zone id, e.g. "Europe/Berlin", for the profile data.
     */
    public static void setTimeZone() {
        // The zone is read once at call time, so a later change on the device needs another call.
        App.getInstance().getPreferences().setTimeZone(TimeZone.getDefault().getID());
    }

    public static DeviceSpecificData getDeviceSpecificData() {
        // A new object is built on every call.
        return new DeviceSpecificData(App.getInstance());
    }

    public static Point getSreenSizePoints(Activity activity) {
        Point size = new Point();
        // getSize gives the area available to the app, which can be smaller than the physical
        // screen by the system bars.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Lower-case hex, 40 characters.
     */
    public static String toSHA1(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(bytes)) {
            // %02x keeps leading zeros and prints negative bytes unsigned, e.g. 10 gives "0a" and
            // -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * 1 - connected via Wi-Fi, 2 - connected via mobile carrier, 0 - anything else.
     */
    public static int chkConnectionStatus(Context context) {
        TransportType type = SystemManager.INSTANCE.connectionType(context);
        if (type == TransportType.WIFI) {
            return 1;
        } else if (type == TransportType.MOBILE) {
            return 2;
        }
        // Any other transport, or none, gives 0.
        return 0;
    }

    /**
     * The screen diagonal in inches.
     */
    public static double getScreenInches(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // xdpi and ydpi are the physical densities, e.g. 1080x1920 at 480 dpi is 2.25 by 4 inches,
        // or about 4.59 inches diagonally.
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    private static void trackException(Throwable throwable) {
        AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
    }
}
