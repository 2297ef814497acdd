/*
 * Stand-in for the account server of the app (not in the tree): the sign-in pages the login
 * dialog shows and the synchronisation service, on 127.0.0.1.
 * - GET /login (with email=... to fill the login in): the sign-in form; it sends to
 *   /login/callback, which goes on to ralvenia://login?login=... for a known account and
 *   password, and shows the form again otherwise; its cancel link is ralvenia://cancel.
 * - POST /sync?login=...&scope=history|lists|codes|profile with a JSON array of the device's
 *   entries: they join the account's, and the answer is all of the account's entries of that
 *   scope. An unknown login is 403; failWith, when set, is the status of every sync answer.
 */
package com.ralvenia.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountService {

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<String, String>();
    /** Per login and scope, the account's entries by their key. */
    private final Map<String, Map<String, JSONObject>> entries = new HashMap<String, Map<String, JSONObject>>();
    public volatile int failWith = 0;

    public AccountService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                if (exchange.getRequestURI().getPath().endsWith("/callback")) {
                    String login = query.get("login");
                    synchronized (AccountService.this) {
                        if (login != null && passwords.containsKey(login) && passwords.get(login).equals(query.get("password"))) {
                            exchange.getResponseHeaders().add("Location", "ralvenia://login?login=" + URLEncoder.encode(login, "UTF-8"));
                            answer(exchange, 302, "text/plain", "");
                            return;
                        }
                    }
                    answer(exchange, 200, "text/html", form(login, "Wrong login or password."));
                    return;
                }
                answer(exchange, 200, "text/html", form(query.get("email"), ""));
            }
        });
        server.createContext("/sync", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                String body = in.hasNext() ? in.next() : "[]";
                if (failWith != 0) {
                    answer(exchange, failWith, "text/plain", "");
                    return;
                }
                String answer;
                synchronized (AccountService.this) {
                    if (!passwords.containsKey(query.get("login")) || !"POST".equals(exchange.getRequestMethod())) {
                        answer(exchange, 403, "text/plain", "");
                        return;
                    }
                    try {
                        answer = sync(query.get("login"), query.get("scope"), new JSONArray(body)).toString();
                    } catch (JSONException e) {
                        answer(exchange, 400, "text/plain", e.getMessage());
                        return;
                    }
                }
                answer(exchange, 200, "application/json", answer);
            }
        });
        server.start();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String form(String login, String message) {
        return "<html><body><p>" + message + "</p><form action=\"/login/callback\">"
                + "<input name=\"login\" value=\"" + (login == null ? "" : login.replace("\"", "&quot;")) + "\">"
                + "<input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Sign in\"></form>"
                + "<a href=\"ralvenia://cancel\">Cancel</a></body></html>";
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Joins the entries to the account's (a profile value that is set replaces the account's) and answers them all. */
    private JSONArray sync(String login, String scope, JSONArray posted) throws JSONException {
        Map<String, JSONObject> stored = entries.get(login + "/" + scope);
        if (stored == null) {
            stored = new LinkedHashMap<String, JSONObject>();
            entries.put(login + "/" + scope, stored);
        }
        for (int i = 0; i < posted.length(); i++) {
            JSONObject entry = posted.getJSONObject(i);
            if ("profile".equals(scope)) {
                JSONObject profile = stored.containsKey("profile") ? stored.get("profile") : new JSONObject();
                for (String[] field : new String[][] { { "gender", "UNKNOWN" }, { "age", "-1" }, { "year_of_birth", "0" }, { "zip_code", "" } }) {
                    if (entry.has(field[0]) && !field[1].equals(entry.optString(field[0]))) {
                        profile.put(field[0], entry.get(field[0]));
                    }
                }
                stored.put("profile", profile);
            } else {
                stored.put(entry.optString("list") + "\n" + entry.optString("selected"), entry);
            }
        }
        JSONArray all = new JSONArray();
        for (JSONObject entry : stored.values()) {
            all.put(entry);
        }
        return all;
    }

    public synchronized void addAccount(String login, String password) {
        passwords.put(login, password);
    }

    /** The address of the path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
