/*
 * Sends every account API call as a JSON POST through one singleton that keeps the Digest
 * challenge between calls. makePrivateRequest builds the body, asks authorization() for a header
 * (null until a challenge exists), and posts it; on 401 setChallenge parses the WWW-Authenticate
 * header and the call is posted once more with a computed header. challenge and nonceCount are the
 * shared state, and the methods that read or change them are synchronized on the instance. After
 * resetDigests the next private call again goes through one 401 round trip.
 */
package com.zenvevo.AVTMobile.networking;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.BuildConfig;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.utils.ServerUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Sends the account API's calls: a POST of {"method": name, "params": {...}} as JSON to
 * BuildConfig.BASE_URL, answered with {"result": ...} or {"error": {"code", "data"}}, returned
 * parsed. Private calls use HTTP Digest auth (RFC 2617, MD5, qop=auth) with the stored phone number
 * as user name and the PIN as password; the server's challenge (nonce) is kept for later calls until
 * resetDigests(). Credentials still refused after the challenge answer error 403 (session expired).
 * Network failures and unreadable answers throw.
 */
public class AvtHttpDigestAuth {

    /**
     * Built eagerly with a private constructor, so every caller shares one challenge and nonce
     * count.
     */
    private static final AvtHttpDigestAuth INSTANCE = new AvtHttpDigestAuth();

    /**
     * Splits challenge parameters such as realm="api", nonce="abc", qop=auth into name and value,
     * with quoted and unquoted values in separate groups.
     */
    private static final Pattern CHALLENGE_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    /**
     * Source of the client nonce sent with each qop=auth request.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * The last Digest challenge's parameters (realm, nonce, qop, opaque, algorithm), or null before
     * the first challenge and after resetDigests.
     */
    private Map<String, String> challenge;
    /**
     * How many requests have used the current nonce; reset to 0 with each new challenge and sent
     * as nc.
     */
    private int nonceCount;

    public static AvtHttpDigestAuth getInstance() {
        return INSTANCE;
    }

    private AvtHttpDigestAuth() {
    }

    /**
     * Sends no Authorization header and retries nothing; the body of a 401 or any other status is
     * parsed as it comes.
     */
    public JSONObject makePublicRequest(String method, JSONObject params) throws Exception {
        return new JSONObject(post(body(method, params), null).body);
    }

    public JSONObject makePrivateRequest(String method) throws Exception {
        return makePrivateRequest(method, new JSONObject());
    }

    public JSONObject makePrivateRequest(String method, JSONObject params) throws Exception {
        final String body = body(method, params);
        // A kept nonce authorizes the first try; without one, or when it is refused, the server's
        // 401 challenge is answered once.
        Answer answer = post(body, authorization());
        if (answer.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A 401 without a Digest WWW-Authenticate header makes setChallenge throw IOException,
            // so the call fails instead of retrying.
            setChallenge(answer.wwwAuthenticate);
            answer = post(body, authorization());
            if (answer.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Phone number and PIN refused: the app treats 403 as an expired session.
                JSONObject error = new JSONObject();
                error.put("code", 403);
                error.put("data", "Your session has expired. Please log in again.");
                return new JSONObject().put("error", error);
            }
        }
        // Any other status, including a 403 or 500 from the server itself, is parsed from its
        // body; an empty body makes the JSONObject constructor throw JSONException.
        return new JSONObject(answer.body);
    }

    /**
     * Forgets the nonce, so the next private call goes out without Authorization and pays one 401
     * round trip for a fresh challenge.
     */
    public synchronized void resetDigests() {
        challenge = null;
        nonceCount = 0;
    }

    /**
     * For example, body("getAccountInfo", null) gives {"method":"getAccountInfo","params":{}}.
     */
    private static String body(String method, JSONObject params) throws Exception {
        JSONObject request = new JSONObject();
        request.put("method", method);
        request.put("params", params == null ? new JSONObject() : params);
        return request.toString();
    }

    private static URL url() throws IOException {
        return new URL(ServerUrl.of(BuildConfig.BASE_URL));
    }

    private static final class Answer {
        int status;
        String body;
        String wwwAuthenticate;
    }

    private Answer post(String body, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url().openConnection();
        try {
            // The tasks' own timers report a timeout first; this only frees the worker later.
            int timeOut = App.getInstance().getPreferences().getTimeOutMilis() * 2;
            // For HttpURLConnection 0 means no timeout, so a negative setting turns into an
            // unbounded wait.
            connection.setConnectTimeout(Math.max(timeOut, 0));
            connection.setReadTimeout(Math.max(timeOut, 0));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // Closing the stream finishes the request body; getResponseCode then waits for the
            // answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            Answer answer = new Answer();
            answer.status = connection.getResponseCode();
            answer.wwwAuthenticate = connection.getHeaderField("WWW-Authenticate");
            // getInputStream throws for status 400 and above, so the error stream is read instead;
            // it can be null when there is no body, which gives an empty string.
            InputStream in = answer.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            answer.body = in == null ? "" : read(in);
            return answer;
        } finally {
            // Disconnecting only after the body has been read in full.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two 8192-byte reads stays whole.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private synchronized void setChallenge(String wwwAuthenticate) throws IOException {
        // The scheme is matched without case, so "digest " is accepted, while a Basic challenge
        // throws.
        if (wwwAuthenticate == null || !wwwAuthenticate.regionMatches(true, 0, "Digest ", 0, 7)) {
            throw new IOException("Expected a Digest challenge, got " + wwwAuthenticate);
        }
        Map<String, String> params = new HashMap<>();
        Matcher m = CHALLENGE_PARAM.matcher(wwwAuthenticate.substring(7));
        while (m.find()) {
            // Names are lower-cased, so Realm= and realm= land under the same key.
            params.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
        }
        challenge = params;
        // A new nonce restarts the count, so its first request sends nc 00000001.
        nonceCount = 0;
    }

    /**
     * The Authorization header for the next request under the kept challenge, or null without one.
     */
    private synchronized String authorization() throws Exception {
        if (challenge == null) {
            return null;
        }
        Preferences preferences = App.getInstance().getPreferences();
        String username = preferences.getPhoneNumber();
        String password = preferences.getPinCode();
        String realm = challenge.get("realm");
        String nonce = challenge.get("nonce");
        String opaque = challenge.get("opaque");
        // getFile gives the path plus query of the server URL; for a URL with no path it is empty,
        // and Digest needs at least "/".
        String uri = url().getFile();
        if (uri.isEmpty()) {
            uri = "/";
        }
        // HA1 binds user, realm and PIN and HA2 binds method and URI; the server recomputes both
        // from its own copy of the PIN.
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5("POST:" + uri);

        StringBuilder header = new StringBuilder("Digest username=\"").append(username)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append('"');
        String qop = challenge.get("qop");
        // Any qop list containing auth, such as "auth,auth-int", is answered with qop=auth.
        // Requests under one nonce send nc 00000001, then 00000002, and so on.
        if (qop != null && qop.toLowerCase(Locale.US).contains("auth")) {
            String nc = String.format(Locale.US, "%08x", ++nonceCount);
            // %x prints a negative long in two's complement, so the client nonce is always 16 hex
            // digits.
            String cnonce = String.format(Locale.US, "%016x", random.nextLong());
            String response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            header.append(", qop=auth, nc=").append(nc)
                    .append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"").append(response).append('"');
        } else {
            // Without qop the older RFC 2069 form MD5(HA1:nonce:HA2) is used, with no nc or
            // cnonce.
            header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        // Opaque is echoed unchanged only when the challenge carried one.
        if (opaque != null) {
            header.append(", opaque=\"").append(opaque).append('"');
        }
        return header.append(", algorithm=MD5").toString();
    }

    /**
     * Each digest byte becomes two lower-case hex digits, so the result is always 32 characters.
     */
    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}
