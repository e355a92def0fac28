package com.talrabex.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in server: one small HTTP server on this machine (127.0.0.1) for the outside services the
 * program calls and that can't be had here. Each stand-in is an {@link HttpHandler} of this module,
 * registered under its context path in {@code standins.properties} ({@code /path=class}).
 * The port comes from the system property {@code stubs.port} (default 8090); each handler reads
 * its local data from the folder named by {@code stubs.data} (default {@code stubs/data}).
 */
public class StandInServer {

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Properties handlers = new Properties();
        try (InputStream in = StandInServer.class.getResourceAsStream("/standins.properties")) {
            handlers.load(in);
        }
        for (Map.Entry<Object, Object> e : new TreeMap<>(handlers).entrySet()) {
            server.createContext((String) e.getKey(),
                    (HttpHandler) Class.forName(((String) e.getValue()).trim()).getDeclaredConstructor().newInstance());
        }
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("stubs.port", 8090);
        start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/");
    }
}
