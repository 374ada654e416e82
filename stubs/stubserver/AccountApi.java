// Stand-in for the app's account API server (BuildConfig.BASE_URL): a JSON-RPC-like POST to the
// root path, body {"method": name, "params": {...}}, answered {"result": ...} or
// {"error": {"code": int, "data": message}}. Private methods need HTTP Digest (RFC 2617, MD5,
// qop=auth) with the phone number as user name and the PIN as password; wrong credentials answer
// error 403, which the app treats as an expired session.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.State.Account;
import stubserver.State.Country;
import stubserver.State.Entry;
import stubserver.State.Rate;
import stubserver.StubServers.Req;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServers.obj;

final class AccountApi {

    static final String REALM = "avt";
    private static final Set<String> PUBLIC = Set.of("getApplicationPublicConfigurationData",
            "getPinVerificationTypes", "sendPin", "createAccountNew");
    private static final Set<String> NONCES = ConcurrentHashMap.newKeySet();
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final int PAGE_SIZE = 10;

    /** Thrown by a method to answer {"error": {"code", "data"}}. */
    static final class RpcError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private AccountApi() {
    }

    static void handle(Req req) throws IOException {
        JsonObject body = req.json;
        if (body == null || !body.has("method")) {
            StubServers.sendJson(req.ex, 400, error(400, "Expected a JSON body with \"method\" and \"params\""));
            return;
        }
        String method = body.get("method").getAsString();
        JsonObject params = body.has("params") && body.get("params").isJsonObject()
                ? body.getAsJsonObject("params") : new JsonObject();
        Map<String, Object> answer;
        State st = StubServers.state;
        try {
            Object result;
            if (PUBLIC.contains(method)) {
                result = callPublic(st, method, params);
            } else {
                Account account = authenticate(req, st);
                if (account == null) return; // a challenge or the 403 answer was sent
                synchronized (st) {
                    result = callPrivate(st, account, method, params);
                }
            }
            answer = obj("result", result);
        } catch (RpcError e) {
            answer = error(e.code, e.getMessage());
        }
        if (body.has("id")) answer.put("id", body.get("id"));
        StubServers.sendJson(req.ex, 200, answer);
    }

    static Map<String, Object> error(int code, String message) {
        return obj("error", obj("code", code, "data", message));
    }

    // ---- HTTP Digest ----

    /** The account the Digest credentials name, or null after answering 401 (challenge) or 403. */
    private static Account authenticate(Req req, State st) throws IOException {
        String header = req.header("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            challenge(req, false);
            return null;
        }
        Map<String, String> a = new LinkedHashMap<>();
        Matcher m = AUTH_PARAM.matcher(header.substring(7));
        while (m.find()) a.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
        String nonce = a.get("nonce"), uri = a.get("uri"), user = a.get("username"), response = a.get("response");
        if (nonce == null || uri == null || user == null || response == null) {
            challenge(req, false);
            return null;
        }
        if (!NONCES.contains(nonce)) {
            challenge(req, true);
            return null;
        }
        Account account = st.accounts.get(State.digits(user));
        String reqUri = req.ex.getRequestURI().getRawPath();
        boolean ok = false;
        if (account != null && (uri.equals(reqUri) || uri.endsWith(reqUri) && uri.contains("://"))) {
            String ha1 = md5(user + ":" + REALM + ":" + account.pin);
            String ha2 = md5(req.method + ":" + uri);
            String qop = a.get("qop");
            String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                    : md5(ha1 + ":" + nonce + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + qop + ":" + ha2);
            ok = MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                    response.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
        }
        if (!ok) {
            StubServers.sendJson(req.ex, 200, error(403, "Your session has expired. Please log in again."));
            return null;
        }
        return account;
    }

    private static void challenge(Req req, boolean stale) throws IOException {
        String nonce = State.hex(16);
        NONCES.add(nonce);
        req.ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                + nonce + "\", opaque=\"" + md5(REALM) + "\", algorithm=MD5" + (stale ? ", stale=true" : ""));
        StubServers.sendJson(req.ex, 401, error(401, "Authentication required"));
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- public methods ----

    private static Object callPublic(State st, String method, JsonObject p) {
        switch (method) {
            case "getApplicationPublicConfigurationData": {
                List<Object> countries = new ArrayList<>();
                for (Country c : State.COUNTRIES)
                    if (!c.pinTypes.isEmpty())
                        countries.add(obj("country_name", c.name, "iso_code", c.iso, "code", "+" + c.code,
                                "prefixes", StubServers.GSON.toJson(c.intlPrefixes)));
                return obj("appsflyerEnabled", false, "availableCountries", StubServers.GSON.toJson(countries));
            }
            case "getPinVerificationTypes": {
                Country c = signupCountry(str(p, "phoneNumber"));
                if (c == null) return obj("error", "Sorry, numbers from this country cannot sign up yet.");
                List<Object> types = new ArrayList<>();
                for (String t : c.pinTypes) types.add(obj("id", t, "title", pinTypeTitle(t)));
                return obj("data", types);
            }
            case "sendPin": {
                String phone = State.digits(str(p, "phoneNumber"));
                Country c = signupCountry(phone);
                String type = str(p, "type");
                if (c == null) throw new RpcError(400, "Sorry, numbers from this country cannot sign up yet.");
                if (!c.pinTypes.contains(type))
                    throw new RpcError(400, "We cannot send a PIN by " + type + " to " + c.name + ".");
                Account existing = st.accounts.get(phone);
                String pin = existing != null ? existing.pin : String.format("%04d", State.RANDOM.nextInt(10000));
                st.pinsSent.put(phone, pin);
                System.out.println("[stubserver] PIN for +" + phone + " (" + type + "): " + pin);
                return true;
            }
            case "createAccountNew": {
                String phone = State.digits(str(p, "phoneNumber"));
                String pin = str(p, "pin");
                String udid = str(p, "openUdid");
                synchronized (st) {
                    Account a = st.accounts.get(phone);
                    boolean created = false;
                    if (a == null) {
                        String sent = st.pinsSent.get(phone);
                        if (sent == null) throw new RpcError(404, "No PIN was sent to +" + phone + ". Please ask for a PIN first.");
                        if (!sent.equals(pin)) throw new RpcError(401, "The PIN you entered is not correct.");
                        a = st.createAccount(phone, pin);
                        created = true;
                    } else if (!a.pin.equals(pin)) {
                        throw new RpcError(401, "The PIN you entered is not correct.");
                    }
                    st.pinsSent.remove(phone);
                    boolean newDevice = udid != null && !a.udids.contains(udid);
                    if (newDevice) a.udids.add(udid);
                    return obj("phoneNumber", a.phone, "new_user_with_new_device", created && newDevice,
                            "user_porta_id", a.userId);
                }
            }
            default:
                throw new RpcError(400, "Unknown method " + method);
        }
    }

    private static Country signupCountry(String phone) {
        String d = State.digits(phone);
        Country c = State.countryOf(d);
        return c == null || c.pinTypes.isEmpty() || d.length() < c.code.length() + 6 || d.length() > 15 ? null : c;
    }

    private static String pinTypeTitle(String t) {
        switch (t) {
            case "sms": return "Text message (SMS)";
            case "voice": return "Voice call";
            case "viber": return "Viber";
            default: return "WhatsApp";
        }
    }

    // ---- private methods (called holding the state lock) ----

    private static Object callPrivate(State st, Account a, String method, JsonObject p) {
        switch (method) {
            case "getServiceInfo": return serviceInfo(a);
            case "getAccountInfo":
                if (p.has("transport_type")) a.network = str(p, "transport_type");
                st.settlePending(a);
                return accountInfo(a);
            case "getAccountSettings": return obj("hide_caller_id", a.hideCallerId);
            case "setAccountSettings": {
                JsonObject s = p.has("settings") && p.get("settings").isJsonObject() ? p.getAsJsonObject("settings") : new JsonObject();
                for (String key : s.keySet()) {
                    if (!"hide_caller_id".equals(key)) throw new RpcError(400, "Unknown setting " + key);
                    a.hideCallerId = s.get(key).getAsBoolean();
                }
                return obj("hide_caller_id", a.hideCallerId);
            }
            case "getPaymentLinks": return paymentLinks(a);
            case "googlePayment": {
                String product = "the purchase";
                a.googleReceipts.add(str(p, "receipt"));
                try {
                    product = JsonParser.parseString(str(p, "receipt")).getAsJsonObject().get("productId").getAsString();
                } catch (RuntimeException ignored) {
                    // not a Play receipt: it is refused all the same
                }
                throw new RpcError(402, "We could not verify " + product + " with Google Play, so no credit was added.");
            }
            case "costOverview": return costOverview(a, p);
            case "clearCostOverviewHistory": {
                String date = str(p, "date");
                long until = date == null ? System.currentTimeMillis()
                        : LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .atZone(ZoneId.of(a.timezone)).toInstant().toEpochMilli() + 999; // the whole named second
                int before = a.history.size();
                a.history.removeIf(e -> e.time <= until);
                return obj("removed", before - a.history.size());
            }
            case "getRateByCountryCode": {
                Rate r = State.rateOf(State.digits(str(p, "code")));
                if (r == null) throw new RpcError(113, "Unknown destination code " + str(p, "code"));
                return obj("call", rateObject(a, r));
            }
            case "getRatesByPhoneNumbers": {
                Map<String, Object> result = new LinkedHashMap<>();
                JsonArray numbers = p.has("numbers") && p.get("numbers").isJsonArray() ? p.getAsJsonArray("numbers") : new JsonArray();
                for (JsonElement n : numbers) {
                    Rate r = State.rateOf(State.digits(n.getAsString()));
                    if (r != null && r.allowed) result.put(n.getAsString(), obj("call", rateObject(a, r)));
                }
                return result;
            }
            case "getRatesByNumber": {
                Map<String, Object> prices = new LinkedHashMap<>();
                Rate match = State.rateOf(State.digits(str(p, "phoneNumber")));
                if (match != null) {
                    List<Object> list = new ArrayList<>();
                    Map<String, Boolean> seen = new LinkedHashMap<>();
                    for (Rate r : State.RATES)
                        if (r.country == match.country && seen.put(r.destination, true) == null)
                            list.add(obj("country_name", r.country.name, "destination", r.destination,
                                    "prices", obj("regular", cents(r.regular), "gold", cents(r.gold))));
                    prices.put(match.country.iso, list);
                }
                return obj("prices", prices);
            }
            case "prepareCall": return prepareCall(a, p);
            case "setUserSocialData": {
                JsonObject data = p.has("data") && p.get("data").isJsonObject() ? p.getAsJsonObject("data") : new JsonObject();
                for (String key : data.keySet()) a.profile.put(key, data.get(key).isJsonNull() ? null : data.get(key).getAsString());
                a.profileCompleted = true;
                boolean ask = !a.flags.containsKey("earn_credits_mode");
                return obj("ask_daily_bonus_usage", ask,
                        "daily_bonus_usage_ask_text", "Collect a free daily bonus in the Earn tab?",
                        "daily_bonus_usage_agree_text", "Yes, remind me",
                        "learn_more_link", StubServers.base + "/web/daily-bonus");
            }
            case "setUserFlags":
                a.flags.put(str(p, "name"), str(p, "value"));
                return obj("flags", a.flags);
            case "freshInstall": {
                JsonObject data = p.has("data") && p.get("data").isJsonObject() ? p.getAsJsonObject("data") : new JsonObject();
                for (String key : data.keySet()) a.freshInstall.put(key, data.get(key).isJsonNull() ? null : data.get(key).getAsString());
                a.freshInstall.put("receivedAt", State.iso(System.currentTimeMillis()));
                return true;
            }
            case "sendAddressBookInfo":
                a.addressBookSize = p.has("data") && p.get("data").isJsonArray() ? p.getAsJsonArray("data").size() : 0;
                return obj("contacts", a.addressBookSize);
            case "addUserAdmobReward":
                throw new RpcError(400, "This server cannot check AdMob reward signatures; no credit was added.");
            default:
                throw new RpcError(400, "Unknown method " + method);
        }
    }

    private static Object serviceInfo(Account a) {
        String b = StubServers.base;
        List<Object> items = List.of(
                obj("type", "activity", "icon", b + "/img/billing.png", "url", "billing", "label", "Billing history"),
                obj("type", "activity", "icon", b + "/img/rates.png", "url", "rates", "label", "Call rates"),
                obj("type", "activity", "icon", b + "/img/free_minutes.png", "url", "free_minutes", "label", "Get free minutes"),
                obj("type", "activity", "icon", b + "/img/settings.png", "url", "settings", "label", "Settings"),
                obj("type", "activity", "icon", b + "/img/support.png", "url", "support", "label", "Support"),
                obj("type", "webview", "icon", b + "/img/account.png", "url", b + "/web/account/@number/@porta_account_id",
                        "label", "My account"));
        Map<String, Object> invite = obj("share_code", a.inviteCode,
                "descs_title", "Invite friends, get free credit",
                "new_descs", List.of("Share your code " + a.inviteCode, "Your friend signs up with it",
                        "You both get $0.25 of credit"),
                "details_link", b + "/web/invite/" + a.inviteCode,
                "invite_info", obj("email", obj("subject", "Call abroad cheaply with AVT Mobile",
                                "body", "Sign up with my code " + a.inviteCode + ": " + b + "/web/invite/" + a.inviteCode),
                        "other", obj("text", "Use my AVT Mobile code " + a.inviteCode, "title", "Invite with"),
                        "invite_code", a.inviteCode,
                        "sms", "Use my AVT Mobile code " + a.inviteCode));
        Map<String, Object> status = obj(
                "regular", obj("name", "Regular", "color_column", List.of(196, 217, 223)),
                "gold", obj("name", "Gold", "color_column", List.of(230, 212, 172)));
        String admob = StubServers.GSON.toJson(obj("key_main", "avt-stub-admob~app", "key_interstitial", "avt-stub-admob/interstitial",
                "key_rewarded", "avt-stub-admob/rewarded", "key_banner", "avt-stub-admob/banner"));
        return obj("admob_config", admob,
                "account_items", StubServers.GSON.toJson(items),
                "profile_completed", a.profileCompleted,
                "invite_friends", StubServers.GSON.toJson(invite),
                "db.version", 1,
                "timeout", 10,
                "status_info", StubServers.GSON.toJson(status),
                "call", StubServers.GSON.toJson(obj("types_available", "both", "price_format", "0.0", "currency", "¢")),
                "support", obj("live_chat", obj("hint", "Chat with our support team", "label", "Live chat",
                                "url", b + "/web/support/" + a.phone + "/" + a.currentHash),
                        "email", obj("hint", "We answer within a day", "label", "support@avt.example")));
    }

    private static Object accountInfo(Account a) {
        String b = StubServers.base;
        boolean gold = a.gold();
        double fill = gold ? 1.0 : Math.min(1.0, a.spent / State.GOLD_AFTER_SPENDING);
        Map<String, Object> level = obj("current_level", gold ? "gold" : "regular",
                "display_color", gold ? "[230,212,172]" : "[139,166,186]",
                "display_name", gold ? "Gold" : "Regular",
                "fill", State.round(fill),
                "hint", gold ? "You call at <b>Gold</b> rates." : String.format(Locale.US,
                        "Spend <b>$%.2f</b> more on calls to reach Gold rates.", State.GOLD_AFTER_SPENDING - a.spent),
                "button_show", !gold,
                "button_title", "Go", "button_title_suffix", "ld",
                "button_link", b + "/web/level", "target", "webview");
        List<String> warnings = new ArrayList<>();
        if (a.balance < 0.10) warnings.add("Your balance is low. Buy credit to keep calling.");
        List<String> ok = new ArrayList<>();
        if (!a.profileCompleted) ok.add("Complete your profile to get the most out of AVT Mobile.");
        Map<String, Object> freeMinutes = obj("banners", List.of(
                        obj("label", "How the daily bonus works", "icon", "", "url", b + "/web/daily-bonus",
                                "color", List.of(33, 102, 172), "color_pr", List.of(20, 70, 120)),
                        obj("label", "Call at Gold rates", "icon", b + "/img/gold.png", "url", b + "/web/level",
                                "color", List.of(150, 110, 20), "color_pr", List.of(110, 80, 10), "target", "webview"),
                        obj("label", "Invite a friend", "icon", b + "/img/invite.png", "url", b + "/web/invite/" + a.inviteCode,
                                "color", List.of(40, 130, 70), "color_pr", List.of(25, 95, 50))),
                "vendors", List.of(
                        obj("type", "activity", "icon", b + "/img/bonus.png", "url", "localbonus_daily",
                                "label", "Daily bonus", "enabled", !State.today().equals(a.lastDailyBonus)),
                        obj("type", "activity", "icon", b + "/img/video.png", "url", "tappx_interstitial", "label", "Tap an ad"),
                        obj("type", "activity", "icon", b + "/img/iron.png", "url", "iron_interstitial", "label", "Watch an ad"),
                        obj("type", "activity", "icon", b + "/img/admob.png", "url", "admob_rewarded", "label", "Watch a video"),
                        obj("type", "activity", "icon", b + "/img/tapjoy.png", "url", "tapjoy_offerwall", "label", "Tapjoy offers"),
                        obj("type", "activity", "icon", b + "/img/offertoro.png", "url", "offertoro_offerwall", "label", "OfferToro offers"),
                        obj("type", "activity", "icon", b + "/img/adgate.png", "url", "adgate_offerwall", "label", "AdGate Media offers"),
                        obj("type", "activity", "icon", b + "/img/blueead.png", "url", "blueead_interstitial", "label", "More offers"),
                        obj("type", "activity", "icon", b + "/img/invite.png", "url", "invite_friend", "label", "Invite friends")),
                "rates_us", obj("enabled", true, "label", "Like the app? Rate us"));
        return obj("balance", State.money(a.balance),
                "balance_currency", "USD",
                "level", level,
                "free_minutes_config", StubServers.GSON.toJson(freeMinutes),
                "invite_button", obj("enable", true, "label", "Invite friends"),
                "user_id", a.userId,
                "ad_user_id", String.valueOf(a.userId),
                "fyber_user_id", a.userId,
                "notifications", StubServers.GSON.toJson(obj("ok", StubServers.GSON.toJson(ok),
                        "warning", StubServers.GSON.toJson(warnings))),
                "current_hash", a.currentHash,
                "send_token", a.firebaseToken == null,
                "topup_details", b + "/web/topup-details",
                "transport_type", "UDP",
                "earn_pending_balance", State.money(a.pending),
                "invite_friend_button_text", "Invite friends");
    }

    private static Map<String, Object> rateObject(Account a, Rate r) {
        return a.gold() ? obj("current_rate", r.gold, "regular_rate", r.regular) : obj("current_rate", r.regular);
    }

    private static String cents(double c) {
        return String.format(Locale.US, "%.1f¢", c);
    }

    private static Object paymentLinks(Account a) {
        List<Object> links = new ArrayList<>();
        for (int usd : new int[]{5, 10, 20})
            links.add(obj("label", "Buy <b>$" + usd + "</b> of credit",
                    "url", StubServers.base + "/web/pay/" + a.phone + "/" + a.currentHash + "/" + usd, "target", "webview"));
        return obj("payment_links", links,
                "payment_banner", obj("enable", "0"),
                "paypal_banner_info", obj("enable", "0"),
                "google_payment_info", obj("title", "Buy <b>$5</b> with Google Play", "sku", "avt_credit_5",
                        "can_google_pay", 1, "help_text", "Paid through your Google account"));
    }

    private static Object costOverview(Account a, JsonObject p) {
        int page = p.has("page") ? p.get("page").getAsInt() : 0;
        if (p.has("timezone")) {
            try {
                a.timezone = ZoneId.of(str(p, "timezone")).getId();
            } catch (RuntimeException e) {
                throw new RpcError(400, "Unknown time zone " + str(p, "timezone"));
            }
        }
        ZoneId zone = ZoneId.of(a.timezone);
        List<Object> data = new ArrayList<>();
        int from = page * PAGE_SIZE;
        for (int i = a.history.size() - 1 - from; i >= 0 && data.size() < PAGE_SIZE; i--) {
            Entry e = a.history.get(i);
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(e.time), zone);
            Map<String, Object> row = obj("desc", e.desc, "date", t.toLocalDate().toString(),
                    "time", t.format(DateTimeFormatter.ofPattern("HH:mm")),
                    "cost", String.format(Locale.US, "%.3f", e.cost), "currency", "USD", "type", e.type);
            if (e.duration != null) row.put("duration", e.duration);
            data.add(row);
        }
        boolean more = a.history.size() > from + PAGE_SIZE;
        return obj("data", data, "more", String.valueOf(more));
    }

    private static Object prepareCall(Account a, JsonObject p) {
        String dest = State.digits(str(p, "destPhoneNumber"));
        String type = str(p, "callType");
        if (!"sip".equals(type) && !"dynamic".equals(type)) throw new RpcError(400, "Unknown call type " + type);
        Rate r = State.rateOf(dest);
        if (r == null || dest.length() < r.country.code.length() + 6 || dest.length() > 15)
            throw new RpcError(113, "+" + dest + " is not a number we can call. Check the country code.");
        Map<String, Object> result = obj("call_allowed", r.allowed, "isoCode", r.country.iso,
                "country_name", r.country.name, "destination", r.destination);
        if (!r.allowed) return result;
        double centsPerMinute = a.gold() ? r.gold : r.regular, perMinute = centsPerMinute / 100.0;
        Country own = a.country();
        String did = own == null ? "" : own.accessNumber;
        if ("dynamic".equals(type) && did.isEmpty())
            throw new RpcError(400, "Calls through a local access number are not available in your country. Please make a data call.");
        if (a.balance < perMinute)
            throw new RpcError(402, String.format(Locale.US, "Your balance of $%.2f is too low for a call to %s at %s/min. Please buy credit.",
                    a.balance, r.destination, cents(centsPerMinute)));
        a.balance = State.round(a.balance - perMinute);
        a.spent = State.round(a.spent + perMinute);
        a.history.add(new Entry("call", "Call to +" + dest + " (" + r.destination + ")", -perMinute, "00:01:00", dest));
        result.put("current_rate", String.valueOf(centsPerMinute));
        result.put("cc", r.prefix);
        result.put("duration", 30);
        result.put("quality_banner", true);
        String price = cents(centsPerMinute) + "/min";
        if ("sip".equals(type)) {
            result.put("sipCallHint", "Data call");
            result.put("sipCallMsg", "Calling " + r.destination + " over the internet for " + price + ".");
        } else {
            result.put("did", did);
            result.put("gsmCallHint", "Local call");
            result.put("gsmCallMsg", "Your phone dials the local number +" + did + "; you pay " + price + " to " + r.destination + ".");
        }
        return result;
    }

    static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
