// Stand-in for the app's servers, for runs and tests on this machine: one HTTP server (JDK
// com.sun.net.httpserver) answers every host's paths (account API, REST form posts, rates/area
// codes, call quality, chat threads, web pages) and one socket.io server (netty-socketio) is the
// chat socket. start() points the app at them through the "avt.server" and "avt.socket.server"
// system properties read by com.zenvevo.AVTMobile.utils.ServerUrl.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServers {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static HttpServer http;
    private static ExecutorService pool;
    static ChatSocket socket;
    static State state;
    static String base; // e.g. http://127.0.0.1:40123, used in the links the servers hand out
    // kept across restarts in one process: the app builds some clients (ThreadsNetworkModule) once per process
    private static int httpPort;
    // likewise the socket port: the app's SocketManager keeps the address it was built with
    private static int socketPort;

    private StubServers() {
    }

    /** Starts both servers once (later calls do nothing) and sets the two system properties. */
    public static synchronized void start() {
        if (http != null) return;
        try {
            state = new State();
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            httpPort = http.getAddress().getPort();
            base = "http://127.0.0.1:" + http.getAddress().getPort();
            http.createContext("/", StubServers::handle);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(pool);
            http.start();
            if (socketPort == 0) {
                try (ServerSocket s = new ServerSocket(0)) {
                    socketPort = s.getLocalPort();
                }
            }
            socket = new ChatSocket(state, socketPort);
            System.setProperty("avt.server", base);
            System.setProperty("avt.socket.server", "http://127.0.0.1:" + socketPort);
            System.out.println("[stubserver] HTTP " + base + ", socket.io http://127.0.0.1:" + socketPort);
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("stub servers could not start", e);
        }
    }

    /** Stops both servers, forgets all state and clears the two system properties. */
    public static synchronized void stop() {
        if (socket != null) socket.stop();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        socket = null;
        http = null;
        pool = null;
        state = null;
        System.clearProperty("avt.server");
        System.clearProperty("avt.socket.server");
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("[stubserver] running; PINs sent by sendPin are printed here. Ctrl-C stops.");
        Thread.currentThread().join();
    }

    // ---- hooks for tests (and the /dashboard/ pages for a person) ----

    /** The PIN sendPin gave this phone (digits, '+' allowed), or the account's PIN, or null. */
    public static String lastPinFor(String phone) {
        String p = State.digits(phone);
        String pin = state.pinsSent.get(p);
        if (pin == null && state.accounts.containsKey(p)) pin = state.accounts.get(p).pin;
        return pin;
    }

    /** The account's balance in USD, or null when there is no such account. */
    public static Double balanceOf(String phone) {
        State.Account a = state.accounts.get(State.digits(phone));
        return a == null ? null : a.balance;
    }

    /** Runs the step while the account API holds its answers to signed-in requests, as a slow server does; they go out after it. */
    public static <T> T whileAnswersHeld(java.util.concurrent.Callable<T> step) throws Exception {
        synchronized (state) {
            return step.call();
        }
    }

    /** Sets an account's balance (USD), e.g. 0 to see calls refused. */
    public static void setBalance(String phone, double usd) {
        synchronized (state) {
            state.accounts.get(State.digits(phone)).balance = usd;
        }
    }

    /** The Play receipts (purchase JSON) the app sent to googlePayment for this account, oldest first. */
    public static java.util.List<String> googleReceiptsOf(String phone) {
        synchronized (state) {
            return new java.util.ArrayList<>(state.accounts.get(State.digits(phone)).googleReceipts);
        }
    }

    /** The account's "hide caller ID" setting as setAccountSettings left it. */
    public static boolean hideCallerIdOf(String phone) {
        return state.accounts.get(State.digits(phone)).hideCallerId;
    }

    /** Support removes the account: its next private request is refused with error 403. */
    public static void dropAccount(String phone) {
        state.accounts.remove(State.digits(phone));
    }

    /** The rating /set/quality stored on the account's last call to this number (digits), or null. */
    public static Float callRating(String phone, String destNumber) {
        State.Account a = state.accounts.get(State.digits(phone));
        Float rating = null;
        if (a != null)
            synchronized (state) {
                for (State.Entry e : a.history)
                    if ("call".equals(e.type) && State.digits(destNumber).equals(e.destNumber)) rating = e.rating;
            }
        return rating;
    }

    /** What the app's freshInstall call reported for this account (install referrer, device data), empty if none. */
    public static Map<String, Object> freshInstallOf(String phone) {
        synchronized (state) {
            return new LinkedHashMap<>(state.accounts.get(State.digits(phone)).freshInstall);
        }
    }

    /** The profile fields (fname, lname, email, ...) the app's setUserSocialData last sent for this account. */
    public static Map<String, Object> profileOf(String phone) {
        synchronized (state) {
            return new LinkedHashMap<>(state.accounts.get(State.digits(phone)).profile);
        }
    }

    /** Support sends a message to the user's thread (threadId 0 = the "Support" thread); returns its id. */
    public static long dashboardMessage(String phone, long threadId, String messageType, String content) {
        return socket.dashboardMessage(State.digits(phone), threadId, messageType, content);
    }

    /** The contents of the messages the user sent to the thread named so, oldest first. */
    public static java.util.List<String> userMessagesOf(String phone, String threadName) {
        java.util.List<String> list = new java.util.ArrayList<>();
        synchronized (state) {
            for (State.ChatThread t : state.threadsOf(State.digits(phone)))
                if (t.name.equals(threadName))
                    for (State.Msg m : t.messages) if ("mobile".equals(m.sender)) list.add(m.content);
        }
        return list;
    }

    /** The id of the user's thread named so, or 0. */
    public static long threadIdOf(String phone, String threadName) {
        synchronized (state) {
            for (State.ChatThread t : state.threadsOf(State.digits(phone)))
                if (t.name.equals(threadName)) return t.id;
        }
        return 0;
    }

    /** Support has read the user's messages in the thread (threadId 0 = "Support"): emits "seen". */
    public static void dashboardSeen(String phone, long threadId) {
        socket.dashboardSeen(State.digits(phone), threadId);
    }

    /** Support deletes a message: emits "messageRemoved". */
    public static void removeMessage(long messageId) {
        socket.removeMessage(messageId);
    }

    /** Support closes a thread: emits "threadRemoved". */
    public static void removeThread(long threadId) {
        socket.removeThread(threadId);
    }

    // ---- HTTP plumbing ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req(ex);
            String p = req.path;
            if ("POST".equals(req.method) && (p.equals("/") || p.equals("/public") || p.equals("/private"))) {
                AccountApi.handle(req);
            } else if (p.startsWith("/mobile/")) {
                socket.handleThreadsHttp(req);
            } else if (p.startsWith("/dashboard/")) {
                socket.handleDashboardHttp(req);
            } else {
                WebApi.handle(req);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", "stub server error: " + t);
        } finally {
            ex.close();
        }
    }

    /** One request: its path, parameters from the query, a form body or a JSON object body, and the raw body. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, body;
        final Map<String, String> params = new LinkedHashMap<>();
        JsonObject json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parseForm(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("form-urlencoded")) parseForm(body);
            String trimmed = body.trim();
            if (trimmed.startsWith("{")) {
                try {
                    json = JsonParser.parseString(trimmed).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet())
                        if (e.getValue().isJsonPrimitive()) params.put(e.getKey(), e.getValue().getAsString());
                } catch (RuntimeException ignored) {
                    // not JSON after all: the form/query parameters stay
                }
            }
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** A LinkedHashMap from alternating keys and values, the shape most answers are built from. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
