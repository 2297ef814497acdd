/*
 * Stand-in for Twitter's OAuth 1.0a sign-in service (a sign-in service, not rebuilt), on
 * 127.0.0.1, for the consumer key it is given: POST /oauth/request_token gives a request token
 * for the callback the app names; GET /oauth/authorize?oauth_token= shows the page whose link
 * goes back to that callback with a verifier; POST /oauth/access_token trades the token and its
 * verifier for an access token. Signatures are not checked.
 */
package com.ralvenia.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterOAuthService {

    private final HttpServer server;
    private final String consumerKey;
    /** Per request token: its callback, then its verifier once the page was shown. */
    private final Map<String, String[]> requests = new HashMap<String, String[]>();
    /** The access tokens given, with their secrets. */
    public final Map<String, String> accessTokens = new HashMap<String, String>();

    public TwitterOAuthService(String consumerKey) throws IOException {
        this.consumerKey = consumerKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                route(exchange);
            }
        });
        server.start();
    }

    /** The OAuth values of the request: its Authorization header's, then its query's. */
    private static Map<String, String> oauth(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher pairs = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (pairs.find()) {
            values.put(pairs.group(1), URLDecoder.decode(pairs.group(2), "UTF-8"));
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    private synchronized void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> oauth = oauth(exchange);
        if (path.endsWith("/authorize")) {
            String[] request = requests.get(oauth.get("oauth_token"));
            if (request == null) {
                answer(exchange, 401, "text/html", "<html><body>Unknown request token.</body></html>");
                return;
            }
            request[1] = UUID.randomUUID().toString();
            String back = request[0] + (request[0].contains("?") ? "&" : "?") + "oauth_token=" + oauth.get("oauth_token")
                    + "&oauth_verifier=" + request[1];
            answer(exchange, 200, "text/html", "<html><body><p>Let the app use your account?</p><a href=\"" + back + "\">Authorize app</a></body></html>");
            return;
        }
        if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) {
            answer(exchange, 401, "text/plain", "Unknown consumer");
            return;
        }
        if (path.endsWith("/request_token")) {
            String token = UUID.randomUUID().toString();
            requests.put(token, new String[] { oauth.get("oauth_callback"), null });
            answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/access_token")) {
            String[] request = requests.remove(oauth.get("oauth_token"));
            if (request == null || request[1] == null || !request[1].equals(oauth.get("oauth_verifier"))) {
                answer(exchange, 401, "text/plain", "Wrong verifier");
                return;
            }
            String token = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            accessTokens.put(token, secret);
            answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&screen_name=ralvenia_user");
        } else {
            answer(exchange, 404, "text/plain", "");
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The OAuth addresses' base (request_token, authorize and access_token follow it). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/";
    }

    public void stop() {
        server.stop(0);
    }
}
