/*
 * Stand-in for the tag service, the SDK maker's server that resolves scanned codes (not in the
 * tree). It answers the SDK's resolve requests (GET /service?...&cont=<code>...) on 127.0.0.1 with
 * the JSON the SDK reads, from the table of codes it is given; a code it does not know is 404.
 */
package com.ralvenia.tagservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class TagService {

    /** What the service knows of a code: a status (200 found, 201 inactive, 205 expired...) and data. */
    public static final class Code {
        final int status;
        final JSONObject data = new JSONObject();

        public Code(int status, String title, String brand, String link, String content, String image) {
            this.status = status;
            try {
                data.put("title", title).put("brand", brand).put("link", link).put("content", content).put("img", image);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private final HttpServer server;
    /** The query of each request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public TagService(final Map<String, Code> codes) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/service", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                requests.add(query);
                String content = null;
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("cont=")) {
                        content = URLDecoder.decode(pair.substring(5), "UTF-8");
                    }
                }
                Code code = content == null ? null : codes.get(content);
                String json;
                try {
                    json = code == null ? new JSONObject().put("status", 404).put("error", new JSONObject()).toString()
                            : new JSONObject().put("status", code.status).put(code.status == 200 ? "data" : "error", code.data).toString();
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
                byte[] body = json.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The address the SDK is to send its resolve requests to. */
    public String getRedirectUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service?";
    }

    public void stop() {
        server.stop(0);
    }
}
