/*
 * Stand-in for the game's payment server (purchaseUrl), which is not part of this project: a small
 * HTTP server on 127.0.0.1. An order POST (clientId, func, product, uid, sid, plat, lan, ext) gets a
 * new invoice and the URL of its payment page; an invoice POST gets {"code":0} once the invoice is
 * marked paid, else {"code":1}. Only a test's own call to markPaid pays an invoice.
 */
package com.velverel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Port 0 lets the system pick a free port, which base() reads back. handle parses the form before
 * checking the method, so lastForm is set for every request, rejected ones too; an invoice field
 * wins over order fields, and parse drops pairs lacking a key or '=' and keeps the last of
 * duplicate keys.
 */
public class PaymentServer implements HttpHandler {
    private static final String[] ORDER_KEYS = {"clientId", "func", "product", "uid", "sid", "plat", "lan", "ext"};
    private final HttpServer server;
    private final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
    public volatile Map<String, String> lastForm;

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/purchase", this);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String purchaseUrl() {
        return base() + "/purchase";
    }

    public void markPaid(String invoice) {
        paid.add(invoice);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(exchange.getRequestBody());
        lastForm = form;
        int status = 200;
        String body;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"reason\":\"POST only\"}";
        } else if (form.containsKey("invoice")) {
            body = "{\"code\":" + (paid.contains(form.get("invoice")) ? 0 : 1) + "}";
        } else if (form.keySet().containsAll(Arrays.asList(ORDER_KEYS))) {
            String invoice = UUID.randomUUID().toString();
            body = "{\"invoice\":\"" + invoice + "\",\"url\":\"" + base() + "/pay/" + invoice + "\"}";
        } else {
            status = 400;
            body = "{\"reason\":\"missing order field\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : buffer.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
