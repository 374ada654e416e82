// Stand-in for the app's servers (account API, rates, ads, chat): the in-memory data they share.
// Not the real backend: everything lives in this object and is lost on stop.
package stubserver;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class State {

    static final SecureRandom RANDOM = new SecureRandom();
    static final double SIGNUP_BONUS = 0.50;      // USD on a new account
    static final double GOLD_AFTER_SPENDING = 1.00; // USD spent on calls to reach the gold level

    /** A country the service works with: dial code, international prefixes, PIN channels, local access number. */
    static final class Country {
        final String code, iso, name, accessNumber, promo;
        final List<String> intlPrefixes, pinTypes;

        Country(String code, String iso, String name, String intlPrefix, String pinTypes, String accessNumber, String promo) {
            this.code = code; this.iso = iso; this.name = name; this.accessNumber = accessNumber; this.promo = promo;
            this.intlPrefixes = List.of(intlPrefix, "+");
            this.pinTypes = pinTypes.isEmpty() ? List.of() : Arrays.asList(pinTypes.split(","));
        }
    }

    /** Price of one destination (a dial prefix), in US cents per minute. */
    static final class Rate {
        final String prefix, destination;
        final Country country;
        final double regular, gold;
        final boolean allowed;

        Rate(String prefix, Country country, String destination, double regular, double gold, boolean allowed) {
            this.prefix = prefix; this.country = country; this.destination = destination;
            this.regular = regular; this.gold = gold; this.allowed = allowed;
        }
    }

    /** One line of the cost overview. cost is in USD, negative when money was spent. */
    static final class Entry {
        final long time;
        final String type, desc, duration, destNumber;
        final double cost;
        Float rating;
        String comment;

        Entry(String type, String desc, double cost, String duration, String destNumber) {
            this.time = System.currentTimeMillis(); this.type = type; this.desc = desc;
            this.cost = cost; this.duration = duration; this.destNumber = destNumber;
        }
    }

    static final class Account {
        final String phone;
        final String pin;
        final int userId;
        final String currentHash = hex(8);
        final String inviteCode;
        double balance, spent, pending;
        long pendingSince;
        boolean hideCallerId, profileCompleted;
        String network = "", timezone = "UTC", firebaseToken, lastDailyBonus = "";
        final Map<String, String> flags = new LinkedHashMap<>();
        final Map<String, Object> profile = new LinkedHashMap<>();
        final Map<String, Object> freshInstall = new LinkedHashMap<>();
        final List<String> udids = new ArrayList<>();
        final List<Entry> history = new ArrayList<>();
        final List<String> adTransactions = new ArrayList<>();
        final List<String> googleReceipts = new ArrayList<>();
        int addressBookSize;

        Account(String phone, String pin, int userId) {
            this.phone = phone; this.pin = pin; this.userId = userId;
            this.inviteCode = "AVT" + Integer.toString(userId, 36).toUpperCase(Locale.ROOT);
        }

        boolean gold() { return spent >= GOLD_AFTER_SPENDING; }

        Country country() { return countryOf(phone); }
    }

    static final class Msg {
        final long id, threadId, createdAt = System.currentTimeMillis();
        final String sender, type, content;

        Msg(long id, long threadId, String sender, String type, String content) {
            this.id = id; this.threadId = threadId; this.sender = sender; this.type = type; this.content = content;
        }
    }

    static final class ChatThread {
        final long id, createdAt = System.currentTimeMillis();
        final String phone, name;
        final boolean oneDirectional;
        long updatedAt = createdAt, lastSeenByMobile, lastSeenByDashboard;
        boolean mobileInside;
        final List<Msg> messages = new ArrayList<>();

        ChatThread(long id, String phone, String name, boolean oneDirectional) {
            this.id = id; this.phone = phone; this.name = name; this.oneDirectional = oneDirectional;
        }

        long lastId() { return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).id; }

        boolean unreadForMobile() {
            for (Msg m : messages) if (!"mobile".equals(m.sender) && m.id > lastSeenByMobile) return true;
            return false;
        }
    }

    // ---- reference data (real dial prefixes; access numbers are from the ranges kept for fiction) ----
    static final List<Country> COUNTRIES = List.of(
            new Country("44", "GB", "United Kingdom", "00", "sms", "442079460123", ""),
            new Country("1", "US", "United States", "011", "sms,voice", "12025550123", ""),
            new Country("49", "DE", "Germany", "00", "sms,voice,whatsapp", "493023125123", ""),
            new Country("33", "FR", "France", "00", "sms,voice", "33199000123", ""),
            new Country("91", "IN", "India", "00", "sms,voice,whatsapp,viber", "", ""),
            new Country("234", "NG", "Nigeria", "009", "sms,viber", "", "Nigeria mobiles"),
            new Country("63", "PH", "Philippines", "00", "sms,viber", "", "Philippines mobiles"),
            new Country("52", "MX", "Mexico", "00", "sms,whatsapp", "", ""),
            new Country("880", "BD", "Bangladesh", "00", "sms", "", ""),
            new Country("53", "CU", "Cuba", "119", "", "", ""));

    static final List<Rate> RATES = new ArrayList<>();

    static {
        rate("44", "GB", "United Kingdom - Landline", 1.2, 0.9);
        rate("4420", "GB", "United Kingdom - London", 1.0, 0.8);
        rate("447", "GB", "United Kingdom - Mobile", 3.5, 2.9);
        rate("1", "US", "United States & Canada", 0.9, 0.6);
        rate("49", "DE", "Germany - Landline", 1.5, 1.1);
        for (String p : new String[]{"4915", "4916", "4917"}) rate(p, "DE", "Germany - Mobile", 4.5, 3.6);
        rate("33", "FR", "France - Landline", 1.4, 1.0);
        for (String p : new String[]{"336", "337"}) rate(p, "FR", "France - Mobile", 4.0, 3.2);
        rate("91", "IN", "India", 1.9, 1.5);
        rate("234", "NG", "Nigeria - Landline", 9.5, 8.0);
        for (String p : new String[]{"2347", "2348", "2349"}) rate(p, "NG", "Nigeria - Mobile", 10.5, 8.0);
        rate("63", "PH", "Philippines - Landline", 12.0, 10.0);
        rate("639", "PH", "Philippines - Mobile", 14.0, 12.5);
        rate("52", "MX", "Mexico", 2.0, 1.6);
        rate("880", "BD", "Bangladesh", 3.5, 2.8);
        RATES.add(new Rate("53", country("CU"), "Cuba", 60.0, 55.0, false));
    }

    private static void rate(String prefix, String iso, String destination, double regular, double gold) {
        RATES.add(new Rate(prefix, country(iso), destination, regular, gold, true));
    }

    static Country country(String iso) {
        for (Country c : COUNTRIES) if (c.iso.equals(iso)) return c;
        throw new IllegalArgumentException(iso);
    }

    /** Longest dial code that starts the number, or null. */
    static Country countryOf(String digits) {
        Country best = null;
        for (Country c : COUNTRIES)
            if (digits.startsWith(c.code) && (best == null || c.code.length() > best.code.length())) best = c;
        return best;
    }

    /** Longest rate prefix that starts the number, or null. */
    static Rate rateOf(String digits) {
        Rate best = null;
        for (Rate r : RATES)
            if (digits.startsWith(r.prefix) && (best == null || r.prefix.length() > best.prefix.length())) best = r;
        return best;
    }

    // ---- mutable state ----
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, String> pinsSent = new ConcurrentHashMap<>();   // phone -> PIN waiting for createAccountNew
    final Map<String, String> tokens = new ConcurrentHashMap<>();     // issued JWT -> phone
    final Map<Long, ChatThread> threads = new LinkedHashMap<>();
    final Map<String, List<Long>> removedMessages = new ConcurrentHashMap<>();
    private int nextUserId = 1001;
    private long nextThreadId = 1, nextMessageId = 1;

    synchronized Account createAccount(String phone, String pin) {
        Account a = new Account(phone, pin, nextUserId++);
        a.balance = SIGNUP_BONUS;
        a.history.add(new Entry("bonus", "Welcome bonus", SIGNUP_BONUS, null, null));
        accounts.put(phone, a);
        ChatThread support = newThread(phone, "Support", false);
        addMessage(support, "dashboard", "plain", "Hi! This is AVT Mobile support. Write to us here any time.");
        ChatThread news = newThread(phone, "News", true);
        addMessage(news, "dashboard", "plain", String.format(Locale.US,
                "Welcome to AVT Mobile! Your account %s has $%.2f of free credit.", "+" + phone, SIGNUP_BONUS));
        addMessage(news, "dashboard", "button", buttonContent("Earn free credit", "earnTabScreen"));
        return a;
    }

    synchronized ChatThread newThread(String phone, String name, boolean oneDirectional) {
        ChatThread t = new ChatThread(nextThreadId++, phone, name, oneDirectional);
        threads.put(t.id, t);
        return t;
    }

    synchronized Msg addMessage(ChatThread t, String sender, String type, String content) {
        Msg m = new Msg(nextMessageId++, t.id, sender, type, content);
        t.messages.add(m);
        t.updatedAt = m.createdAt;
        if ("mobile".equals(sender) || t.mobileInside) t.lastSeenByMobile = m.id;
        return m;
    }

    synchronized List<ChatThread> threadsOf(String phone) {
        List<ChatThread> list = new ArrayList<>();
        for (ChatThread t : threads.values()) if (t.phone.equals(phone)) list.add(t);
        return list;
    }

    synchronized boolean unreadFor(String phone) {
        for (ChatThread t : threadsOf(phone)) if (t.unreadForMobile()) return true;
        return false;
    }

    /** Moves third-party ad rewards older than a minute from pending into the balance. */
    synchronized void settlePending(Account a) {
        if (a.pending > 0 && System.currentTimeMillis() - a.pendingSince > 60_000) {
            a.balance = round(a.balance + a.pending);
            a.history.add(new Entry("reward", "Ad rewards confirmed", a.pending, null, null));
            a.pending = 0;
        }
    }

    Account accountByUserId(String userId) {
        for (Account a : accounts.values()) if (String.valueOf(a.userId).equals(userId)) return a;
        return null;
    }

    /** Content of a chat "button" message (ChatButtonContent), as the JSON text the app parses. */
    static String buttonContent(String label, String screenKey) {
        Map<String, Object> screen = new LinkedHashMap<>();
        screen.put("id", 1); screen.put("key", screenKey); screen.put("description", label);
        screen.put("createdAt", iso(System.currentTimeMillis())); screen.put("updatedAt", iso(System.currentTimeMillis()));
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("id", 1); b.put("data", label); b.put("screenId", 1); b.put("type", "button");
        b.put("imageUrl", ""); b.put("additionalData", ""); b.put("screen", screen);
        return StubServers.GSON.toJson(b);
    }

    static String iso(long millis) { return Instant.ofEpochMilli(millis).toString(); }

    static String today() { return LocalDate.now(ZoneOffset.UTC).toString(); }

    static double round(double v) { return Math.round(v * 10000) / 10000.0; }

    static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
