/*
 * Serves files under stubs/plans on a free local port and rewrites each operator screen's static
 * url field to that port with its path kept, so the screens download from here; start must run
 * before a screen loads. document returns a served file's text for comparing with what a screen
 * stored.
 */
package com.telverio.mobidp;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/**
 * The plans server's stand-in: serves stubs/plans on 127.0.0.1 and points each operator screen's
 * url at it, with the same path.
 */
final class PlansServer {

    static final Class<?>[] SCREENS = {TeletalkActivity.class, GPActivity.class,
            BLinkActivity.class, AirtelActivity.class, RobiActivity.class, OthersActivity.class};

    static HttpServer start() throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/plans", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 sends no body, used for the 404 of a path with no file.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        for (Class<?> screen : SCREENS) {
            Field url = screen.getDeclaredField("url");
            url.setAccessible(true);
            // Only host and port change, so later starts, each seeing the previous rewrite, keep
            // the same path.
            String path = new URL((String) url.get(null)).getPath();
            url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        }
        return server;
    }

    static String document(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/plans/MobIDP", name).toPath()), "UTF-8");
    }
}
