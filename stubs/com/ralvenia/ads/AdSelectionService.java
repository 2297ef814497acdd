/*
 * Stand-in for the app's ad-selection service (an ad service, not rebuilt), on 127.0.0.1: GET
 * /selectionRegieV2.php answers the ad networks it is configured with, in order, and the minutes
 * to leave between two ads; GET /images/<name>.png answers a small one-colour picture for an
 * internal ad. It counts the requests it answered.
 */
package com.ralvenia.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public final class AdSelectionService {

    private final HttpServer server;
    /** The ad networks to answer, in order: name, then image and link for an internal ad (or null). */
    public final List<String[]> regies = Collections.synchronizedList(new ArrayList<String[]>());
    public volatile int delayMinutes = 0;
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public AdSelectionService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                if (path.startsWith("/images/")) {
                    BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics2D paint = image.createGraphics();
                    paint.setColor(new Color(0x1E88E5));
                    paint.fillRect(0, 0, 64, 32);
                    paint.dispose();
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    answer(exchange, "image/png", png.toByteArray());
                    return;
                }
                StringBuilder json = new StringBuilder("{\"delay\":" + delayMinutes + ",\"regies\":[");
                synchronized (regies) {
                    for (int i = 0; i < regies.size(); i++) {
                        String[] regie = regies.get(i);
                        json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(regie[0]).append('"');
                        if (regie.length > 2) {
                            json.append(",\"image\":\"").append(regie[1]).append("\",\"url\":\"").append(regie[2]).append('"');
                        }
                        json.append('}');
                    }
                }
                answer(exchange, "application/json", json.append("]}").toString().getBytes("UTF-8"));
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The address of the path on this service. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
