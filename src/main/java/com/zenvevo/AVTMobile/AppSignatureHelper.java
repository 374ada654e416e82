package com.zenvevo.AVTMobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SMS Retriever hash of this app: an SMS that ends with it is handed to the app. It is the
 * first 11 characters of the Base64 of the first 9 bytes of SHA-256 over
 * "<package name> <signing certificate as hex>".
 */
public class AppSignatureHelper {
    private static final String TAG = "AppSignatureHelper";

    /**
     * 9 bytes Base64-encode to exactly 12 characters (9 / 3 * 4), so no padding occurs;
     * NUM_BASE64_CHAR then keeps 11 of them.
     */
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    private final Context mContext;

    public AppSignatureHelper(Context context) {
        mContext = context;
    }

    /**
     * One hash per signing certificate; empty when the package has no signature.
     */
    @SuppressWarnings("deprecation")
    public ArrayList<String> getAppSignatures() {
        // Stays empty when the package cannot be found or reports no signatures, so callers must
        // handle an empty list.
        ArrayList<String> appCodes = new ArrayList<>();
        try {
            String packageName = mContext.getPackageName();
            Signature[] signatures = mContext.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    // toCharsString is the certificate as a hex string, which is the form the hash
                    // input expects.
                    String hash = hash(packageName, signature.toCharsString());
                    if (hash != null) {
                        appCodes.add(hash);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found", e);
        }
        return appCodes;
    }

    private static String hash(String packageName, String signature) {
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashSignature = messageDigest.digest(appInfo.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes; only the first 9 are encoded.
            hashSignature = Arrays.copyOfRange(hashSignature, 0, NUM_HASHED_BYTES);
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            return base64Hash.substring(0, NUM_BASE64_CHAR);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No SHA-256", e);
            // A null hash is skipped by getAppSignatures rather than added to the list.
            return null;
        }
    }
}
