/*
 * Unlike Twitter, it checks neither the HTTP method nor the consumer key, sends no rate-limit or
 * Content-Type headers, and matches REST paths only by their ending, so any version prefix is
 * served.
 */
package com.dalbelio.services;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Twitter's service (OAuth 1.0a and REST API 1.1), which can't be had here: a loopback
 * server with the endpoints twitter4j calls to sign in, post a status, show a friendship and verify
 * credentials. It answers only requests carrying an access token it issued (signatures are not
 * checked). Runs and tests hand it its users and who follows whom, and play the user authorising.
 */
public final class TwitterServer {
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Map<String, Long> USERS = new HashMap<>();
    private static final Set<String> FOLLOWS = new HashSet<>();
    /** Request token to its verifier, "" until a user authorises it. */
    private static final Map<String, String> REQUEST_TOKENS = new HashMap<>();
    /** Verifier to the screen name of the user who gave it. */
    private static final Map<String, String> VERIFIERS = new HashMap<>();
    /** Access token to the screen name of its user. */
    private static final Map<String, String> ACCESS_TOKENS = new HashMap<>();
    private static final List<String> STATUSES = new ArrayList<>();
    private static HttpServer server;
    private static long nextStatusId = 1;

    private TwitterServer() {
    }

    /** Starts the server if it is not running; returns its base address, ending with '/'. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", TwitterServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /** Empties the service: no user, no token, no status. */
    public static synchronized void reset() {
        USERS.clear();
        FOLLOWS.clear();
        REQUEST_TOKENS.clear();
        VERIFIERS.clear();
        ACCESS_TOKENS.clear();
        STATUSES.clear();
    }

    public static synchronized void addUser(long id, String screenName) {
        USERS.put(screenName, id);
    }

    public static synchronized void follow(String source, String target) {
        FOLLOWS.add(source + " " + target);
    }

    /** The user authorises the request token on the authorise page; returns the verifier, or null. */
    public static synchronized String authorise(String requestToken, String screenName) {
        if (!REQUEST_TOKENS.containsKey(requestToken) || !USERS.containsKey(screenName)) {
            return null;
        }
        String verifier = UUID.randomUUID().toString();
        REQUEST_TOKENS.put(requestToken, verifier);
        VERIFIERS.put(verifier, screenName);
        return verifier;
    }

    /** The statuses posted, in order, each as "screen_name: text". */
    public static synchronized List<String> statuses() {
        return new ArrayList<>(STATUSES);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher matcher = HEADER_PARAM.matcher(header);
            while (matcher.find()) {
                params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
            }
        }
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8), params);
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body;
        synchronized (TwitterServer.class) {
            String token = params.get("oauth_token");
            String user = ACCESS_TOKENS.get(token);
            if (path.equals("/oauth/request_token")) {
                token = UUID.randomUUID().toString();
                REQUEST_TOKENS.put(token, "");
                body = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                        + "&oauth_callback_confirmed=true";
            } else if (path.equals("/oauth/access_token")) {
                String verifier = params.get("oauth_verifier");
                user = verifier != null && verifier.equals(REQUEST_TOKENS.remove(token)) ? VERIFIERS.remove(verifier) : null;
                if (user == null) {
                    code = 401;
                    body = "Invalid request token.";
                } else {
                    token = USERS.get(user) + "-" + UUID.randomUUID();
                    ACCESS_TOKENS.put(token, user);
                    body = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                            + "&user_id=" + USERS.get(user) + "&screen_name=" + user;
                }
            } else if (user == null) {
                code = 401;
                body = error(89, "Invalid or expired token.");
            } else if (path.endsWith("/account/verify_credentials.json")) {
                // Twitter answers with a full user object, but this stub gives only id and
                // screen_name.
                body = user(user);
            } else if (path.endsWith("/statuses/update.json")) {
                String text = params.get("status");
                // Twitter refuses a status that repeats a recent one or exceeds its length limit,
                // but this stub posts any text, duplicates included.
                STATUSES.add(user + ": " + text);
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                body = "{\"id\":" + nextStatusId++ + ",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\",\"created_at\":\"" + format.format(new Date()) + "\",\"user\":" + user(user) + "}";
            } else if (path.endsWith("/friendships/show.json")) {
                // Twitter also takes source_id and target_id, but here only screen names are read,
                // so a query by id alone gets 404 with code 50.
                String source = params.get("source_screen_name");
                String target = params.get("target_screen_name");
                if (USERS.containsKey(source) && USERS.containsKey(target)) {
                    // Each side carries only id, screen_name, following and followed_by, which is
                    // fewer fields than Twitter's relationship has.
                    body = "{\"relationship\":{\"source\":" + party(source, target) + ",\"target\":" + party(target, source) + "}}";
                } else {
                    code = 404;
                    body = error(50, "User not found.");
                }
            } else {
                code = 404;
                body = error(34, "Sorry, that page does not exist.");
            }
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
    }

    private static String user(String screenName) {
        return "{\"id\":" + USERS.get(screenName) + ",\"screen_name\":\"" + screenName + "\"}";
    }

    private static String party(String screenName, String other) {
        return "{\"id\":" + USERS.get(screenName) + ",\"screen_name\":\"" + screenName + "\",\"following\":"
                + FOLLOWS.contains(screenName + " " + other) + ",\"followed_by\":" + FOLLOWS.contains(other + " " + screenName) + "}";
    }

    private static String error(int code, String message) {
        return "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}";
    }
}
