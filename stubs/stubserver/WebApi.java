// Stand-in for the app's REST and web servers: the ad endpoints (/earn/*, with /earn/postback where
// the ad networks' servers report server-to-server rewards), /firebase/setToken,
// the call-quality service (/set/quality), the rates service (/asterisk/get-all-area-codes), the
// offers list (offers/get/for/Mobile), placeholder images, and the plain HTML pages the app opens
// in its web view (top-up, payment links, offers, account, invite, support chat).
package stubserver;

import stubserver.State.Account;
import stubserver.State.Country;
import stubserver.State.Entry;
import stubserver.State.Rate;
import stubserver.StubServers.Req;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static stubserver.StubServers.obj;

/**
 * Routes each request by its path while holding the lock on the shared State, so handlers read and
 * change accounts one request at a time. Ad rewards follow one of two routes. Networks with a
 * signing key are paid through the app's calls, which must carry an hso/hsh signature built from
 * SHA-1 hashes of the parameter names plus that key. Networks without a key are paid only through
 * /earn/postback. Every credit is recorded as a "date|button|transaction" line, and these lines
 * drive both the duplicate check and the daily-limit check. Area codes are grouped per country and
 * compressed by encodeCodes, and other paths render HTML pages whose links are guarded by the
 * account's current hash or PIN.
 */
final class WebApi {

    /**
     * Ad networks: button prefix -> signing key, credit in USD, daily limit. Those with a key are
     * reported by the app itself; those without one by their own server (/earn/postback).
     */
    private static final Map<String, Object[]> AD_PROVIDERS = Map.of(
            "localbonus", new Object[]{"12cc8cce645a68a257ae8175a590f09b", 0.05, 1},
            "tappx", new Object[]{"9jh65fre645a68a21c6eabc5a590faen", 0.01, 10},
            "iron", new Object[]{"p12c5fre647ht8a21c6eajh74d8ijngf", 0.01, 10},
            "admob", new Object[]{null, 0.02, 5},
            "tapjoy", new Object[]{null, 0.05, 3},
            "offertoro", new Object[]{null, 0.05, 3},
            "adgate", new Object[]{null, 0.05, 3},
            "blueead", new Object[]{null, 0.05, 3});

    private WebApi() {
    }

    static void handle(Req req) throws IOException {
        String p = req.path;
        State st = StubServers.state;
        synchronized (st) {
            if (p.equals("/earn/ad-pre-show")) adPreShow(req, st);
            else if (p.equals("/earn/ad-provider-reward") || p.equals("/earn/impiron-reward")) adReward(req, st);
            else if (p.equals("/earn/postback")) postback(req, st);
            else if (p.equals("/firebase/setToken")) setToken(req, st);
            else if (p.equals("/set/quality")) callQuality(req, st);
            else if (p.equals("/asterisk/get-all-area-codes")) StubServers.sendJson(req.ex, 200, areaCodes());
            else if (p.endsWith("offers/get/for/Mobile")) StubServers.sendJson(req.ex, 200, offers());
            else if (p.startsWith("/img/") && p.endsWith(".png")) image(req, p.substring(5, p.length() - 4));
            else page(req, st, p.substring(1).split("/"));
        }
    }

    // ---- ads ----

    private static void adPreShow(Req req, State st) throws IOException {
        Account a = st.accounts.get(State.digits(req.param("number")));
        String button = String.valueOf(req.param("button_name"));
        String network = button.split("_")[0];
        Object[] provider = AD_PROVIDERS.get(network);
        String refusal = a == null ? "Please log in again."
                : provider == null ? "This offer is not available."
                : rewardsToday(a, provider[0] == null ? network : button) >= (int) provider[2]
                ? "You have collected all rewards of this kind for today." : null;
        if (refusal != null) {
            StubServers.sendJson(req.ex, 200, obj("status", 0, "errorMessage", refusal, "errorMessageTitle", "Earn credit"));
            return;
        }
        List<Object> data = button.startsWith("localbonus") ? List.of()
                : network.equals("blueead") ? List.of(obj("type", StubServers.base + "/web/offers/" + a.userId, "moment_id", "Offers"))
                : List.of(obj("type", "interstitial", "moment_id", button, "show_message", ""));
        StubServers.sendJson(req.ex, 200, obj("status", 1, "transport_type", "UDP", "data", data,
                "messageTitle", "Daily bonus",
                "message", String.format(Locale.US, "You get %.0f¢ of free credit today.", (double) provider[1] * 100)));
    }

    private static int rewardsToday(Account a, String button) {
        int n = 0;
        for (String t : a.adTransactions) if (t.startsWith(State.today() + "|" + button + "|")) n++;
        return n;
    }

    /** Checks the hso/hsh signature the app adds (BaseAdsIntegrator.prepareCallbackParameters), then credits. */
    private static void adReward(Req req, State st) throws IOException {
        Map<String, String> params = new LinkedHashMap<>(req.params);
        String hso = params.remove("hso"), hsh = params.remove("hsh");
        String button = req.path.endsWith("impiron-reward") ? "iron_impression" : String.valueOf(params.get("button_name"));
        Object[] provider = AD_PROVIDERS.get(button.split("_")[0]);
        Account a = st.accountByUserId(params.get("number"));
        String refusal = a == null ? "Unknown user" : provider == null || provider[0] == null ? "Unknown ad network"
                : hso == null || hsh == null || !signatureValid(params, hso, hsh, (String) provider[0]) ? "Bad signature"
                : rewarded(a, params.get("transaction_id")) ? "Transaction already rewarded"
                : rewardsToday(a, button) >= (int) provider[2] ? "Daily limit reached" : null;
        if (refusal != null) {
            StubServers.sendJson(req.ex, 400, obj("status", 0, "errorMessage", refusal));
            return;
        }
        credit(req, a, button, params.get("transaction_id"), button.equals("iron_impression") ? 0 : (double) provider[1]);
    }

    /** An ad network's server reports a completed offer or video of its user (network, user_id, transaction_id). */
    private static void postback(Req req, State st) throws IOException {
        String network = String.valueOf(req.param("network")), tx = req.param("transaction_id");
        Object[] provider = AD_PROVIDERS.get(network);
        Account a = st.accountByUserId(req.param("user_id"));
        String refusal = a == null ? "Unknown user" : provider == null || provider[0] != null ? "Unknown ad network"
                : tx == null || rewarded(a, tx) ? "Transaction already rewarded"
                : rewardsToday(a, network) >= (int) provider[2] ? "Daily limit reached" : null;
        if (refusal != null) {
            StubServers.sendJson(req.ex, 400, obj("status", 0, "errorMessage", refusal));
            return;
        }
        credit(req, a, network, tx, (double) provider[1]);
    }

    private static boolean rewarded(Account a, String tx) {
        return a.adTransactions.stream().anyMatch(t -> t.endsWith("|" + tx));
    }

    /** Records the reward under its button (or network) and credits it: the daily bonus at once, the others as pending. */
    private static void credit(Req req, Account a, String button, String tx, double credit) throws IOException {
        a.adTransactions.add(State.today() + "|" + button + "|" + tx);
        if (button.startsWith("localbonus")) {
            a.lastDailyBonus = State.today();
            a.balance = State.round(a.balance + credit);
            a.history.add(new Entry("reward", "Daily bonus", credit, null, null));
        } else if (credit > 0) {
            if (a.pending == 0) a.pendingSince = System.currentTimeMillis();
            a.pending = State.round(a.pending + credit);
        }
        StubServers.sendJson(req.ex, 200, obj("status", 1, "credited", credit));
    }

    static boolean signatureValid(Map<String, String> params, String hso, String hsh, String providerHash) {
        Map<String, String> keyByHash = new HashMap<>();
        for (String k : params.keySet()) keyByHash.put(sha1(k), k);
        String order;
        try {
            order = new String(Base64.getMimeDecoder().decode(hso.replaceAll("\\s", "")), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (order.length() != 40 * params.size()) return false;
        StringBuilder signed = new StringBuilder(providerHash);
        List<String> used = new ArrayList<>();
        for (int i = 0; i < order.length(); i += 40) {
            String key = keyByHash.get(order.substring(i, i + 40));
            if (key == null || used.contains(key)) return false;
            used.add(key);
            signed.append(params.get(key));
        }
        return sha1(signed.toString()).equalsIgnoreCase(hsh.trim());
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- other form posts ----

    private static void setToken(Req req, State st) throws IOException {
        Account a = st.accounts.get(State.digits(req.param("number")));
        if (a == null || req.param("token") == null) {
            StubServers.send(req.ex, 404, "text/plain", "unknown number or no token");
            return;
        }
        a.firebaseToken = req.param("token");
        StubServers.send(req.ex, 200, "text/plain", "");
    }

    private static void callQuality(Req req, State st) throws IOException {
        Account a = st.accounts.get(State.digits(req.param("number")));
        String dest = State.digits(req.param("dest_number"));
        Entry call = null;
        if (a != null)
            for (Entry e : a.history)
                if ("call".equals(e.type) && !dest.isEmpty() && (e.destNumber.endsWith(dest) || dest.endsWith(e.destNumber))) call = e;
        if (call == null) {
            StubServers.send(req.ex, 404, "text/plain", "no call to that number");
            return;
        }
        try {
            call.rating = Float.parseFloat(req.param("rating"));
        } catch (RuntimeException e) {
            StubServers.send(req.ex, 400, "text/plain", "rating must be a number");
            return;
        }
        call.comment = req.param("comment");
        StubServers.send(req.ex, 200, "text/plain", "");
    }

    /** Area-code groups per country; codes use the app's encoding (MainActivity.getAllRatesFromBackendAndUpdateToLocalDB). */
    static List<Object> areaCodes() {
        Map<Country, Map<String, List<Integer>>> byCountry = new LinkedHashMap<>();
        for (Rate r : State.RATES) {
            String suffix = r.prefix.substring(r.country.code.length());
            byCountry.computeIfAbsent(r.country, c -> new LinkedHashMap<>())
                    .computeIfAbsent(r.destination, d -> new ArrayList<>()).add(suffix.isEmpty() ? -1 : Integer.parseInt(suffix));
        }
        List<Object> groups = new ArrayList<>();
        byCountry.forEach((c, dests) -> {
            List<Object> rates = new ArrayList<>();
            dests.forEach((name, suffixes) -> rates.add(obj("name", name, "codes", encodeCodes(suffixes))));
            groups.add(obj("countryIsoCode", c.iso, "countryCode", c.code, "countryRates", rates));
        });
        return groups;
    }

    /** "0" = the bare country code, n = jump the running suffix by n, -n = the next n suffixes. */
    static String encodeCodes(List<Integer> suffixes) {
        List<Integer> s = new ArrayList<>(suffixes);
        s.sort(null);
        List<String> out = new ArrayList<>();
        int i = 0;
        for (int k = 0; k < s.size(); k++) {
            int v = s.get(k);
            if (v < 0) {
                out.add("0");
            } else if (v == i + 1) {
                int n = 0;
                while (k < s.size() && s.get(k) == i + 1) {
                    i++;
                    n++;
                    k++;
                }
                k--;
                out.add("-" + n);
            } else {
                out.add(String.valueOf(v - i));
                i = v;
            }
        }
        return String.join(",", out);
    }

    private static List<Object> offers() {
        List<Object> list = new ArrayList<>();
        for (Country c : State.COUNTRIES)
            if (!c.promo.isEmpty())
                // "+" as the app's numbers carry it (ContactDetailsActivity matches startsWith(countryCode))
                list.add(obj("countryCode", "+" + c.code, "bannerImg", StubServers.base + "/img/promo_" + c.code + ".png",
                        "buy_url", StubServers.base + "/web/offer/" + c.code));
        return list;
    }

    /** A solid placeholder picture whose colour follows from its name. */
    private static void image(Req req, String name) throws IOException {
        boolean banner = name.startsWith("promo");
        BufferedImage img = new BufferedImage(banner ? 320 : 64, banner ? 100 : 64, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x406080 | (name.hashCode() & 0x3f3f3f);
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StubServers.send(req.ex, 200, "image/png", out.toByteArray());
    }

    // ---- web pages ----

    private static void page(Req req, State st, String[] s) throws IOException {
        String kind = s.length > 1 && s[0].equals("web") ? s[1] : s[0];
        int n = s[0].equals("web") ? 2 : 1; // index of the first argument
        String post = "POST".equals(req.method) ? req.param("amount") : null;
        switch (kind) {
            case "topup": { // /topup/<dest>/<own phone>/<hash>
                Account a = s.length > n + 2 ? byHash(st, s[n + 1], s[n + 2]) : null;
                Rate r = s.length > n ? State.rateOf(State.digits(s[n])) : null;
                if (a == null) { html(req, 403, "Top-up", "<p>This link has expired. Open it again from the app.</p>"); return; }
                if (r == null || !r.allowed) { html(req, 200, "Top-up", "<p>We cannot top up +" + esc(s[n]) + ".</p>"); return; }
                String done = "";
                if (post != null) done = spend(a, post, "topup", "Top-up to +" + State.digits(s[n]));
                html(req, 200, "Top-up", done + "<p>Send credit to <b>+" + esc(s[n]) + "</b> (" + esc(r.country.name)
                        + ") from your balance of $" + State.money(a.balance) + ".</p>" + amountForm(new int[]{2, 5, 10}, "Send"));
                return;
            }
            case "topup-details": {
                StringBuilder sb = new StringBuilder("<p>You can top up phones in:</p><ul>");
                for (Country c : State.COUNTRIES) if (!c.pinTypes.isEmpty()) sb.append("<li>").append(esc(c.name)).append(" (+").append(c.code).append(")</li>");
                html(req, 200, "Top-up", sb.append("</ul><p>The amount is taken from your AVT balance.</p>").toString());
                return;
            }
            case "pay": { // /web/pay/<phone>/<hash>/<usd>
                Account a = s.length > n + 2 ? byHash(st, s[n], s[n + 1]) : null;
                if (a == null) { html(req, 403, "Buy credit", "<p>This link has expired. Open it again from the app.</p>"); return; }
                String msg = post == null ? "" : "<p><b>The payment was declined:</b> this server cannot take card payments, so no credit was added.</p>";
                html(req, 200, "Buy credit", msg + "<p>Buy <b>$" + esc(s[n + 2]) + "</b> of credit for +" + a.phone
                        + " (balance $" + State.money(a.balance) + ").</p><form method='post'><input name='card' placeholder='Card number'>"
                        + "<input type='hidden' name='amount' value='" + esc(s[n + 2]) + "'><button>Pay</button></form>");
                return;
            }
            case "offer": { // /web/offer/<country code>/<phone>/<hash>/1
                Country c = null;
                for (Country x : State.COUNTRIES) if (s.length > n && x.code.equals(s[n]) && !x.promo.isEmpty()) c = x;
                Account a = s.length > n + 2 ? byHash(st, s[n + 1], s[n + 2]) : null;
                if (c == null || a == null) { html(req, 404, "Offer", "<p>This offer has ended.</p>"); return; }
                Rate best = null;
                for (Rate r : State.RATES) if (r.country == c && (best == null || r.gold < best.gold)) best = r;
                html(req, 200, "Offer", "<p>Call <b>" + esc(c.promo) + "</b> from " + String.format(Locale.US, "%.1f¢", best.gold)
                        + "/min at Gold rates.</p><p><a href='" + StubServers.base + "/web/pay/" + a.phone + "/" + a.currentHash
                        + "/5'>Buy $5 of credit</a></p>");
                return;
            }
            case "account": { // /web/account/<phone>/<PIN>
                Account a = s.length > n + 1 ? st.accounts.get(State.digits(s[n])) : null;
                if (a == null || !a.pin.equals(s[n + 1])) { html(req, 403, "My account", "<p>Please log in again.</p>"); return; }
                long calls = a.history.stream().filter(e -> "call".equals(e.type)).count();
                html(req, 200, "My account", "<p>Number: +" + a.phone + "<br>Customer id: " + a.userId + "<br>Balance: $"
                        + State.money(a.balance) + "<br>Level: " + (a.gold() ? "Gold" : "Regular") + "<br>Calls: " + calls + "</p>");
                return;
            }
            case "invite": {
                Account a = null;
                for (Account x : st.accounts.values()) if (s.length > n && x.inviteCode.equals(s[n])) a = x;
                html(req, a == null ? 404 : 200, "Invite friends", a == null ? "<p>Unknown invite code.</p>"
                        : "<p>Install AVT Mobile and enter the code <b>" + a.inviteCode + "</b> when you sign up.</p>");
                return;
            }
            case "support": { // /web/support/<phone>/<hash>: the same "Support" thread as the in-app chat
                Account a = s.length > n + 1 ? byHash(st, s[n], s[n + 1]) : null;
                if (a == null) { html(req, 403, "Live chat", "<p>This link has expired. Open it again from the app.</p>"); return; }
                if ("POST".equals(req.method) && req.param("message") != null && !req.param("message").isBlank())
                    StubServers.socket.mobileMessage(a.phone, 0, "plain", req.param("message"));
                StringBuilder sb = new StringBuilder();
                for (State.ChatThread t : st.threadsOf(a.phone))
                    if (!t.oneDirectional) {
                        for (State.Msg m : t.messages)
                            sb.append("<p><b>").append("mobile".equals(m.sender) ? "You" : "Support").append(":</b> ").append(esc(m.content)).append("</p>");
                        break;
                    }
                html(req, 200, "Live chat", sb + "<form method='post'><input name='message'><button>Send</button></form>");
                return;
            }
            case "level":
                html(req, 200, "Gold", String.format(Locale.US, "<p>Spend $%.2f on calls and every call after that is charged at Gold rates.</p>",
                        State.GOLD_AFTER_SPENDING));
                return;
            case "offers": { // /web/offers/<user id>: the blueead offer page; completing an offer is the network's postback
                Account a = s.length > n ? st.accountByUserId(s[n]) : null;
                if (a == null) { html(req, 404, "Offers", "<p>Unknown user.</p>"); return; }
                html(req, 200, "Offers", "<p>Install a partner app and open it once for 5¢ of free credit.</p><p><a href='"
                        + StubServers.base + "/earn/postback?network=blueead&user_id=" + a.userId + "&transaction_id="
                        + UUID.randomUUID() + "'>Complete the offer</a></p>");
                return;
            }
            case "daily-bonus":
                html(req, 200, "Daily bonus", "<p>Open the Earn tab once a day and tap <b>Daily bonus</b> for free credit.</p>");
                return;
            default:
                StubServers.send(req.ex, 404, "text/plain", "not found: " + req.path);
        }
    }

    private static Account byHash(State st, String phone, String hash) {
        Account a = st.accounts.get(State.digits(phone));
        return a != null && a.currentHash.equals(hash) ? a : null;
    }

    private static String spend(Account a, String amount, String type, String desc) {
        double usd;
        try {
            usd = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return "<p>Pick an amount.</p>";
        }
        if (usd <= 0 || usd > a.balance) return "<p><b>Your balance is too low for $" + State.money(usd) + ".</b></p>";
        a.balance = State.round(a.balance - usd);
        a.history.add(new Entry(type, desc, -usd, null, null));
        return "<p><b>Done:</b> $" + State.money(usd) + " sent.</p>";
    }

    private static String amountForm(int[] amounts, String verb) {
        StringBuilder sb = new StringBuilder();
        for (int usd : amounts)
            sb.append("<form method='post'><input type='hidden' name='amount' value='").append(usd).append("'><button>")
                    .append(verb).append(" $").append(usd).append("</button></form>");
        return sb.toString();
    }

    private static void html(Req req, int status, String title, String body) throws IOException {
        StubServers.send(req.ex, status, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width'><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "<p><button onclick='window.AndroidAvtMobile&&AndroidAvtMobile.finishWebView()'>"
                + "Close</button></p></body></html>");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
