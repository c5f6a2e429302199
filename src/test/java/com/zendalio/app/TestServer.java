package com.zendalio.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/** A local HTTP server on a loopback address other than 127.0.0.1 (which the proxy leaves alone). */
public final class TestServer implements AutoCloseable {
    public final HttpServer server;
    public final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /**
     * These are copy-on-write lists, since the server thread adds to them while the test thread
     * reads them.
     */
    public final List<Headers> requests = new CopyOnWriteArrayList<>();
    public final List<String> paths = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        // Port 0 takes a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the route lookup, so requests that end in 404 are counted too.
            requests.add(exchange.getRequestHeaders());
            paths.add(exchange.getRequestURI().getPath());
            LockSupport.parkNanos(100_000_000); // a network's delay: a test can act before the answer arrives
            Object[] route = routes.get(exchange.getRequestURI().getPath());
            int status = route == null ? 404 : (Integer) route[0];
            byte[] body = route == null || route[2] == null ? new byte[0]
                    : route[2] instanceof byte[] ? (byte[]) route[2] : route[2].toString().getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no body and 0 would mean chunked, so an empty body is sent
            // as no body.
            long length = body.length == 0 ? -1 : body.length;
            if (route != null && route[1] != null) {
                for (String header : ((String) route[1]).split("\n")) {
                    String[] pair = header.split(": ", 2);
                    // a declared length longer than the body makes an incomplete download
                    if (pair[0].equals("Content-Length")) length = Long.parseLong(pair[1]);
                    else exchange.getResponseHeaders().add(pair[0], pair[1]);
                }
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // HEAD gets -1 so that no body is written, even where a Content-Length was declared.
            exchange.sendResponseHeaders(status, head ? -1 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) out.write(body);
            } catch (IOException incomplete) {
                throw new IllegalStateException(incomplete); // the server drops the connection
            }
        });
        server.start();
    }

    /** Serves status, headers ("Name: value" lines) and a body (String or bytes) at path. */
    public TestServer at(String path, int status, String headers, Object body) {
        // A later call for the same path replaces the earlier route. Returning this allows
        // chaining.
        routes.put(path, new Object[] {status, headers, body});
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.2:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
