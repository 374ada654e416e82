/*
 * Wraps one Socket.IO client connection as a lazily created shared instance, passing the saved JWT
 * token and a mobile platform marker as connection query parameters. getInstance builds it through
 * Builder, which joins the query pairs and creates the socket at once. Callers then connect,
 * register listeners with on or once, and emit named events. destroy disconnects, removes every
 * listener and drops the shared instance, so the next getInstance builds a fresh socket with
 * whatever token is stored then.
 */
package com.zenvevo.AVTMobile.utils;

import android.text.TextUtils;

import com.zenvevo.AVTMobile.App;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class SocketManager {

    private static final String SOCKET_URL = "https://chat-socket.example";
    private static final String SOCKET_KEY_TOKEN = "token";
    private static final String SOCKET_KEY_PLATFORM_TYPE = "platformType";
    private static final String SOCKET_PLATFORM_TYPE_MOBILE = "mobile";

    /**
     * EMIT_MESSAGE and ON_MESSAGE are both "message"; the same event name is used for sending and
     * receiving.
     */
    public static final String EMIT_MESSAGE = "message";

    public static final String ON_MESSAGE_REMOVED = "messageRemoved";
    public static final String ON_MESSAGE = "message";
    public static final String ON_SEEN = "seen";
    public static final String ON_THREAD_REMOVED = "threadRemoved";
    public static final String ON_SHOW_INDICATOR = "showIndicator";
    public static final String EMIT_OUT_OF_THREAD = "outOfThread";
    public static final String EMIT_IN_THREAD = "inThread";
    public static final String ON_USER_DELETED = "userDeleted";

    private static SocketManager INSTANCE;

    /**
     * The token is read only when the instance is first created, so a changed token reaches the
     * connection only after destroy() and a new getInstance.
     */
    public static SocketManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Builder(ServerUrl.socket(SOCKET_URL))
                    .addQuery(SOCKET_KEY_TOKEN, App.getInstance().getPreferences().getJwtToken())
                    .addQuery(SOCKET_KEY_PLATFORM_TYPE, SOCKET_PLATFORM_TYPE_MOBILE)
                    .reconnect(true)
                    .build();
        }

        return INSTANCE;
    }

    private final String socketUrl;
    private final String query;
    private final boolean reconnect;
    /**
     * Set by initialize() during build and cleared by destroy().
     */
    private Socket socket;

    private SocketManager(String socketUrl, boolean reconnect, String query) {
        this.socketUrl = socketUrl;
        this.query = query;
        this.reconnect = reconnect;
    }

    private void initialize() {
        IO.Options options = new IO.Options();
        // An empty query string leaves options.query unset.
        if (!TextUtils.isEmpty(query)) {
            options.query = query;
        }
        // forceNew asks the client for a separate connection instead of reusing a cached one for
        // the same URL; only the websocket transport is allowed, with no polling fallback.
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        options.reconnection = reconnect;
        try {
            this.socket = IO.socket(socketUrl, options);
        } catch (URISyntaxException e) {
            // The checked exception is wrapped as unchecked, so a malformed URL fails inside
            // getInstance.
            throw new RuntimeException("wrong socket url");
        }
    }

    public void connect() {
        this.socket.connect();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    public void emit(String event, Object[] args, Ack ack) {
        socket.emit(event, args, ack);
    }

    public void on(String event, Emitter.Listener listener) {
        socket.on(event, listener);
    }

    public void once(String event, Emitter.Listener listener) {
        socket.once(event, listener);
    }

    public void off(String event, Emitter.Listener listener) {
        // These null checks let disconnect and listener removal run after destroy(). connect,
        // emit, on and once need a live socket.
        if (socket != null) {
            socket.off(event, listener);
        }
    }

    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    public void off() {
        if (socket != null) {
            socket.off();
        }
    }

    /**
     * disconnect and off run while the socket is still set, since both skip a null socket;
     * clearing INSTANCE makes the next getInstance build and initialize a new manager.
     */
    public void destroy() {
        disconnect();
        off();
        socket = null;
        INSTANCE = null;
    }

    private static class Builder {

        private final Map<String, String> queries = new HashMap<>();
        private final String socketUrl;
        /**
         * Reconnection stays on unless reconnect(false) is called.
         */
        private boolean reconnect = true;

        public Builder(String socketUrl) {
            this.socketUrl = socketUrl;
        }

        public Builder reconnect(boolean reconnect) {
            this.reconnect = reconnect;
            return this;
        }

        /**
         * A repeated key replaces the earlier value.
         */
        public Builder addQuery(String key, String value) {
            queries.put(key, value);
            return this;
        }

        public SocketManager build() {
            SocketManager socketManager = new SocketManager(socketUrl, reconnect, buildQuery());
            socketManager.initialize();
            return socketManager;
        }

        // Joins the queries as key=value pairs separated by '&'
        private String buildQuery() {
            final StringBuilder stringBuilder = new StringBuilder();
            // HashMap order is unspecified, so the pair order can vary, as in
            // token=abc&platformType=mobile; values are appended without URL-encoding.
            for (final Map.Entry<String, String> entry : queries.entrySet()) {
                if (stringBuilder.length() != 0) stringBuilder.append('&');
                stringBuilder.append(entry.getKey()).append('=').append(entry.getValue());
            }
            return stringBuilder.toString();
        }
    }

}
