/*
 * Stand-in for the app's web-app server (not in the tree), on 127.0.0.1: the pages ScreenWebApp
 * shows.
 * - GET /: the web app. Its script works with the user's lists through the app's WebappFunctions
 *   bridge (getLists, createList, addToList, scan, closeWebapp) and shows the lists the app hands
 *   back to onListsLoaded, onListsUpdated and onListUpdated.
 * - POST /lottery/result with the app's form data: the entry is counted, and the page tells its
 *   number; its button goes back through LotteryFunctions.toScanResult.
 * - GET /lottery/terms: the lottery's terms.
 */
package com.ralvenia.webapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public final class WebAppService {

    private static final String APP = "<html><head><title>My lists</title><script>"
            + "function show(lists){var h='';for(var i=0;i<lists.length;i++){h+='<li>'+lists[i].name+' ('+lists[i].count+')"
            + " <button onclick=\"WebappFunctions.addToList(\\''+lists[i].name+'\\')\">Add this page</button></li>';}"
            + "document.getElementById('lists').innerHTML=h;}"
            + "function onListsLoaded(lists){show(lists);}function onListsUpdated(lists){show(lists);}"
            + "function onListUpdated(list){WebappFunctions.getLists();}"
            + "</script></head><body onload=\"WebappFunctions.getLists()\"><h1>My lists</h1><ul id=\"lists\"></ul>"
            + "<button onclick=\"WebappFunctions.createList()\">New list</button>"
            + "<input id=\"code\"><button onclick=\"WebappFunctions.scan(document.getElementById('code').value)\">Open code</button>"
            + "<button onclick=\"WebappFunctions.closeWebapp()\">Close</button></body></html>";

    private final HttpServer server;
    /** The lottery's entries: the form data of each, in order. */
    public final List<String> entries = Collections.synchronizedList(new ArrayList<String>());

    public WebAppService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if ("/lottery/result".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                    Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                    entries.add(in.hasNext() ? in.next() : "");
                    answer(exchange, 200, "<html><body><h1>Lottery</h1><p>Entry number " + entries.size() + " is in the draw.</p>"
                            + "<button onclick=\"LotteryFunctions.toScanResult()\">Back to my scan</button></body></html>");
                } else if ("/lottery/terms".equals(path)) {
                    answer(exchange, 200, "<html><body><h1>Lottery terms</h1><p>One entry per scanned product. Winners are drawn"
                            + " among the entries.</p></body></html>");
                } else if ("/".equals(path)) {
                    answer(exchange, 200, APP);
                } else {
                    answer(exchange, 404, "");
                }
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
