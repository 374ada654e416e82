// Stand-in for the app's support-chat server: the socket.io server (netty-socketio, Socket.IO 1.x
// protocol as spoken by the com.github.nkzawa client) at "avt.socket.server", the threads HTTP API
// under /mobile/ (JWT from generateJwt in the raw Authorization header), and /dashboard/ form posts
// with which a person or a test plays the support agent.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import stubserver.State.ChatThread;
import stubserver.State.Msg;
import stubserver.StubServers.Req;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static stubserver.StubServers.obj;

final class ChatSocket {

    private final State st;
    private final SocketIOServer server;
    private final byte[] jwtKey = State.hex(32).getBytes(StandardCharsets.US_ASCII);

    ChatSocket(State st, int port) {
        this.st = st;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> phoneOf(data.getSingleUrlParam("token")) != null);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            String phone = phoneOf(client.getHandshakeData().getSingleUrlParam("token"));
            client.set("phone", phone);
            client.joinRoom(phone);
            client.sendEvent("showIndicator", obj("showIndicator", st.unreadFor(phone)));
        });
        server.addDisconnectListener(client -> {
            String phone = client.get("phone");
            if (phone != null && server.getRoomOperations(phone).getClients().stream().noneMatch(c -> c != client))
                synchronized (st) {
                    for (ChatThread t : st.threadsOf(phone)) t.mobileInside = false;
                }
        });
        server.addEventListener("message", Object.class, (client, data, ack) -> {
            Map<String, Object> m = payload(data);
            long threadId = ((Number) m.getOrDefault("threadId", 0)).longValue();
            mobileMessage(client.get("phone"), threadId, String.valueOf(m.getOrDefault("messageType", "plain")),
                    String.valueOf(m.getOrDefault("content", "")));
        });
        server.addEventListener("inThread", Object.class, (client, data, ack) -> inThread(client, data, true));
        server.addEventListener("outOfThread", Object.class, (client, data, ack) -> inThread(client, data, false));
        server.start();
    }

    void stop() {
        server.stop();
    }

    /** The app sends JSON objects; a JSON string holding an object is accepted too. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(Object data) {
        if (data instanceof Map) return (Map<String, Object>) data;
        return StubServers.GSON.fromJson(String.valueOf(data), Map.class);
    }

    private void inThread(SocketIOClient client, Object data, boolean inside) {
        String phone = client.get("phone");
        ChatThread t = thread(phone, ((Number) payload(data).getOrDefault("threadId", 0)).longValue());
        if (t == null) return;
        synchronized (st) {
            t.mobileInside = inside;
            if (inside) t.lastSeenByMobile = t.lastId();
        }
        emit(phone, "showIndicator", obj("showIndicator", st.unreadFor(phone)));
    }

    /** The user's thread with that id; id 0 means the user's first two-way thread ("Support"). */
    private ChatThread thread(String phone, long threadId) {
        synchronized (st) {
            for (ChatThread t : st.threadsOf(phone))
                if (threadId == 0 ? !t.oneDirectional : t.id == threadId) return t;
            return null;
        }
    }

    private void emit(String phone, String event, Object data) {
        server.getRoomOperations(phone).sendEvent(event, data);
    }

    private static Map<String, Object> socketMessage(Msg m) {
        return obj("messageId", m.id, "messageType", m.type, "threadId", m.threadId, "parentThreadId", m.threadId,
                "sender", m.sender, "content", m.content, "createdAt", State.iso(m.createdAt));
    }

    private static Map<String, Object> httpMessage(Msg m) {
        return obj("id", m.id, "threadId", m.threadId, "sender", m.sender, "messageType", m.type,
                "content", m.content, "createdAt", State.iso(m.createdAt));
    }

    /** A message from the user (socket or support web page): stored and echoed with its id. */
    long mobileMessage(String phone, long threadId, String type, String content) {
        ChatThread t = thread(phone, threadId);
        if (t == null || t.oneDirectional || content.isEmpty()) return 0;
        Msg m = st.addMessage(t, "mobile", type, content);
        emit(phone, "message", socketMessage(m));
        return m.id;
    }

    long dashboardMessage(String phone, long threadId, String type, String content) {
        ChatThread t = thread(phone, threadId);
        if (t == null) throw new IllegalArgumentException("no thread " + threadId + " for +" + phone);
        Msg m = st.addMessage(t, "dashboard", type, content);
        emit(phone, "message", socketMessage(m));
        emit(phone, "showIndicator", obj("showIndicator", st.unreadFor(phone)));
        return m.id;
    }

    void dashboardSeen(String phone, long threadId) {
        ChatThread t = thread(phone, threadId);
        if (t == null) throw new IllegalArgumentException("no thread " + threadId + " for +" + phone);
        synchronized (st) {
            t.lastSeenByDashboard = t.lastId();
        }
        emit(phone, "seen", obj("threadId", t.id, "parentThreadId", t.id, "lastSeenMessageId", t.lastSeenByDashboard,
                "whoSawTheMessage", "dashboard"));
    }

    void removeMessage(long messageId) {
        synchronized (st) {
            for (ChatThread t : st.threads.values())
                if (t.messages.removeIf(m -> m.id == messageId)) {
                    st.removedMessages.computeIfAbsent(t.phone, p -> new ArrayList<>()).add(messageId);
                    emit(t.phone, "messageRemoved", obj("messageId", messageId));
                    emit(t.phone, "showIndicator", obj("showIndicator", st.unreadFor(t.phone)));
                }
        }
    }

    void removeThread(long threadId) {
        synchronized (st) {
            ChatThread t = st.threads.remove(threadId);
            if (t != null) emit(t.phone, "threadRemoved", obj("threadId", t.id, "createdAt", State.iso(System.currentTimeMillis())));
        }
    }

    // ---- JWT (HS256) ----

    String issueToken(String phone, String udid) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(StubServers.GSON.toJson(obj("sub", phone, "udid", udid,
                "iat", System.currentTimeMillis() / 1000, "jti", State.hex(8))).getBytes(StandardCharsets.UTF_8));
        String token = head + "." + body + "." + b64.encodeToString(hmac(head + "." + body));
        st.tokens.put(token, phone);
        return token;
    }

    /** The phone a token was issued to, if it is one of ours, correctly signed and not logged out. */
    String phoneOf(String token) {
        if (token == null) return null;
        if (token.startsWith("Bearer ")) token = token.substring(7);
        int dot = token.lastIndexOf('.');
        if (dot < 0 || !Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(token.substring(0, dot))).equals(token.substring(dot + 1)))
            return null;
        String phone = st.tokens.get(token);
        return phone != null && st.accounts.containsKey(phone) ? phone : null;
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- threads HTTP API, base https://threads.example/mobile/: POST auth/generate-jwt (udid, phoneNumber),
    // POST auth/logout (udid), GET chat/has-new-message, GET chat/threads, GET chat/threads/{id}/messages[?after=id] ----

    void handleThreadsHttp(Req req) throws IOException {
        String p = req.path.substring("/mobile/".length());
        if (p.equals("auth/generate-jwt")) {
            String phone = State.digits(req.param("phoneNumber"));
            String udid = req.param("udid");
            if (!st.accounts.containsKey(phone) || udid == null || udid.isEmpty()) {
                StubServers.sendJson(req.ex, 200, obj("error", "Unknown account or device", "payload", null));
                return;
            }
            StubServers.sendJson(req.ex, 200, obj("error", null, "payload", obj("token", issueToken(phone, udid))));
            return;
        }
        if (p.equals("auth/logout")) {
            String phone = phoneOf(req.header("Authorization"));
            String udid = req.param("udid");
            st.tokens.entrySet().removeIf(e -> e.getValue().equals(phone)
                    || udid != null && e.getKey().contains(".") && decodeClaims(e.getKey()).contains("\"udid\":\"" + udid + "\""));
            StubServers.sendJson(req.ex, 200, obj("error", null, "payload", null));
            return;
        }
        String phone = phoneOf(req.header("Authorization"));
        if (phone == null) {
            StubServers.sendJson(req.ex, 401, obj("error", "Unauthorized", "payload", null));
            return;
        }
        synchronized (st) {
            List<ChatThread> threads = st.threadsOf(phone);
            if (p.equals("chat/has-new-message")) {
                long last = 0;
                for (ChatThread t : threads) last = Math.max(last, t.lastId());
                StubServers.sendJson(req.ex, 200, obj("error", null, "payload", obj("lastMessageId", last == 0 ? null : last)));
            } else if (p.equals("chat/threads")) {
                List<Object> rows = new ArrayList<>();
                for (ChatThread t : threads) {
                    List<Object> msgs = new ArrayList<>();
                    for (Msg m : t.messages) msgs.add(httpMessage(m));
                    rows.add(obj("id", t.id, "name", t.name, "oneDirectionalChat", t.oneDirectional,
                            "createdAt", State.iso(t.createdAt), "updatedAt", State.iso(t.updatedAt), "chatMessages", msgs));
                }
                StubServers.sendJson(req.ex, 200, obj("error", null, "payload", obj("count", rows.size(), "rows", rows,
                        "removedMessages", st.removedMessages.getOrDefault(phone, List.of()))));
            } else if (p.matches("chat/threads/\\d+/messages")) {
                ChatThread t = thread(phone, Long.parseLong(p.split("/")[2]));
                if (t == null) {
                    StubServers.sendJson(req.ex, 404, obj("error", "No such thread", "payload", null));
                    return;
                }
                long after = req.param("after") == null ? 0 : Long.parseLong(req.param("after"));
                List<Object> msgs = new ArrayList<>();
                for (Msg m : t.messages) if (m.id > after) msgs.add(httpMessage(m));
                StubServers.sendJson(req.ex, 200, obj("error", null, "payload", msgs));
            } else {
                StubServers.sendJson(req.ex, 404, obj("error", "Not found: " + req.path, "payload", null));
            }
        }
    }

    private static String decodeClaims(String token) {
        try {
            return new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ---- the support agent's side: POST /dashboard/{message,seen,remove-message,remove-thread} ----

    void handleDashboardHttp(Req req) throws IOException {
        String phone = State.digits(req.param("phone"));
        long thread = req.param("threadId") == null ? 0 : Long.parseLong(req.param("threadId"));
        try {
            switch (req.path) {
                case "/dashboard/message":
                    String type = req.param("messageType") == null ? "plain" : req.param("messageType");
                    String content = "button".equals(type)
                            ? State.buttonContent(req.param("content"), String.valueOf(req.param("screen")))
                            : req.param("content");
                    StubServers.sendJson(req.ex, 200, obj("messageId", dashboardMessage(phone, thread, type, content)));
                    return;
                case "/dashboard/seen":
                    dashboardSeen(phone, thread);
                    break;
                case "/dashboard/remove-message":
                    removeMessage(Long.parseLong(req.param("messageId")));
                    break;
                case "/dashboard/remove-thread":
                    removeThread(thread);
                    break;
                default:
                    StubServers.send(req.ex, 404, "text/plain", "not found");
                    return;
            }
            StubServers.sendJson(req.ex, 200, obj("ok", true));
        } catch (IllegalArgumentException e) {
            StubServers.sendJson(req.ex, 400, obj("error", e.getMessage()));
        }
    }
}
