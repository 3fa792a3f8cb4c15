/*
 * Reads the account file once at start, relative to the working directory, so later edits are not
 * seen. Each request looks up the property account.<user>, and every reply carries status 200,
 * with the code in the body.
 */
package com.obvetra.miniatlas.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the professional sign-in service, on 127.0.0.1. GET /auth?user=&password=&key=
 * answers "1" when the user and password match an account of its account file and the key is its
 * key, "2" when they don't, "3" for a wrong key.
 */
public final class SignInServer {
    public static final String ACCOUNTS = "stubs/servers/signin-accounts.properties";

    private final HttpServer mServer;

    private SignInServer(HttpServer server) {
        mServer = server;
    }

    public static SignInServer start(int port) throws IOException {
        final Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(ACCOUNTS)) {
            accounts.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth", exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI());
            String answer;
            if (!accounts.getProperty("key").equals(query.get("key"))) {
                answer = "3";
            } else {
                String password = accounts.getProperty("account." + query.get("user"));
                answer = password != null && password.equals(query.get("password")) ? "1" : "2";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new SignInServer(server);
    }

    private static Map<String, String> parseQuery(URI uri) {
        Map<String, String> query = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    public void stop() {
        mServer.stop(0);
    }
}
