package com.zenvevo.AVTMobile.utils;

/**
 * The setting that points the app's server addresses at another host (this machine in runs and tests):
 * the system property "avt.server" (e.g. http://127.0.0.1:8765) replaces the scheme and host of every
 * HTTP address, "avt.socket.server" that of the chat socket. Without them the given addresses stay.
 */
public final class ServerUrl {

    private ServerUrl() {
    }

    public static String of(String url) {
        return replaceHost(url, System.getProperty("avt.server"));
    }

    public static String socket(String url) {
        return replaceHost(url, System.getProperty("avt.socket.server"));
    }

    private static String replaceHost(String url, String server) {
        if (server == null || server.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
