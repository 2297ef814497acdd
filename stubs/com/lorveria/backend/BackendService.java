/*
 * Stand-in for the LorveRia SDK's backend (the SDK maker's server, not in the tree), on
 * 127.0.0.1. Every request carries the app's key (X-Api-Key; another key is 403) and the device
 * id (X-Device-Id).
 * - POST /device with the device's data: kept; the answer registers the device (its state, and a
 *   token and pid made from its id), says whether the SDK is on, how many consent pages the
 *   device has not answered, the visit settings (config) and the location permission to ask.
 * - POST /cmp/config: the consent page (its id, address, content, when to ask again) and the
 *   consent list, with the device's last answers (or the consent list it sends) and its last
 *   consent string.
 * - GET /cmp/page/<id>: the page's HTML.
 * - POST /cmp/data?filter=<page ids>&force=<bool>: the device's answer (its consents as a JSON
 *   text, its consent string, the final action), kept.
 * - POST /geodata and POST /errors: kept.
 * failWith, when set, is the status of every answer.
 */
package com.lorveria.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendService {

    private static final String CONSENTS = "{\"purposes\":["
            + "{\"name\":\"Store and read information on the device\",\"storage_key\":\"purpose_1\",\"iab_id\":1,\"consent\":false},"
            + "{\"name\":\"Measure the audience with geodata\",\"storage_key\":\"geodata_consent\",\"iab_id\":9,\"consent\":false},"
            + "{\"name\":\"Select content and ads with geodata\",\"storage_key\":\"geomedia_consent\",\"iab_id\":7,\"consent\":false},"
            + "{\"name\":\"Personalised ads\",\"storage_key\":\"stack_ads\",\"iab_id\":42,\"consent\":false,\"mapped_purposes\":["
            + "{\"name\":\"Select basic ads\",\"storage_key\":\"purpose_2\",\"iab_id\":2,\"consent\":false},"
            + "{\"name\":\"Create a personalised ads profile\",\"storage_key\":\"purpose_3\",\"iab_id\":3,\"consent\":false}]}],"
            + "\"vendors\":[{\"name\":\"LorveRia\",\"storage_key\":\"sdk_consent\",\"iab_id\":755,\"consent\":false},"
            + "{\"name\":\"A partner\",\"storage_key\":\"partner_vendor\",\"consent\":false}]}";

    private final HttpServer server;
    private final String apiKey;
    /** The consent page now in force; min days and launches before asking again. */
    public volatile String pageId = "page-1";
    public volatile int minDays = 30;
    public volatile int minLaunches = 5;
    public volatile boolean sdkEnabled = true;
    public volatile String permission = "inUse";
    public volatile int failWith = 0;
    /** The integers sent as the SDK's visit settings. */
    public final Map<String, Integer> config = Collections.synchronizedMap(new HashMap<String, Integer>());
    /** What the devices sent, in order. */
    public final List<JSONObject> devices = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> cmpData = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> geodata = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> errors = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, JSONObject> answers = new HashMap<String, JSONObject>();

    public BackendService(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    answer(exchange, 400, new JSONObject().toString());
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
        if (path.startsWith("/cmp/page/")) {
            answer(exchange, 200, page(path.substring("/cmp/page/".length())));
            return;
        }
        Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        JSONObject body = new JSONObject(in.hasNext() ? in.next() : "{}");
        if (failWith != 0) {
            answer(exchange, failWith, new JSONObject().put("message", "failing on purpose").toString());
            return;
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
            answer(exchange, 403, new JSONObject().put("message", "unknown key").toString());
            return;
        }
        JSONObject answer = new JSONObject();
        if ("/device".equals(path)) {
            devices.add(body);
            synchronized (answers) {
                answer.put("iso_to_display_count", answers.containsKey(device + pageId) ? 0 : 1);
            }
            answer.put("enabled", sdkEnabled).put("device_state", "registered").put("token", "t" + Integer.toHexString(device.hashCode()))
                    .put("pid", "p" + Integer.toHexString(device.hashCode() * 31)).put("device", new JSONObject().put("id", device))
                    .put("config", new JSONObject(new HashMap<String, Integer>(config)))
                    .put("location_permission", new JSONObject().put("request", permission).put("max_requests", 2));
        } else if ("/cmp/config".equals(path)) {
            JSONObject last;
            synchronized (answers) {
                last = answers.get(device + pageId);
            }
            JSONObject consents = last != null ? new JSONObject(last.getString("consents"))
                    : body.optJSONObject("consentList") != null && body.optJSONObject("consentList").has("purposes")
                            ? body.getJSONObject("consentList") : new JSONObject(CONSENTS);
            answer.put("consent_page_id", pageId).put("consent_page_url", url() + "cmp/page/" + pageId).put("consent_page_content", page(pageId))
                    .put("should_ask_consent", true).put("min_days", minDays).put("min_launches", minLaunches)
                    .put("consent_string_locked", false).put("consents_list", consents);
            if (last != null && last.has("iabConsentString")) {
                answer.put("iab_consent_string", last.getString("iabConsentString"));
            }
        } else if ("/cmp/data".equals(path)) {
            String filter = exchange.getRequestURI().getQuery().replaceAll(".*filter=([^&]*).*", "$1");
            cmpData.add(body.put("filter", filter));
            synchronized (answers) {
                answers.put(device + filter, body);
            }
        } else if ("/geodata".equals(path)) {
            geodata.add(body);
            answer.put("received", body.optJSONArray("locations").length());
        } else if ("/errors".equals(path)) {
            errors.add(body);
        } else {
            answer(exchange, 404, answer.toString());
            return;
        }
        answer(exchange, 200, answer.toString());
    }

    private static String page(String id) {
        return "<html><body><h1>Your privacy</h1><p>Consent page " + id + ": we and our partner use your location to measure"
                + " audiences and to select content. Choose what you allow.</p></body></html>";
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", status == 200 && text.startsWith("<") ? "text/html" : "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
