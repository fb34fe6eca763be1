package com.solrafen.snappii.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * What the small stand-in servers beside SnappiiServer share (test code, stubs/server): an HTTP server on
 * 127.0.0.1 that answers one request at a time on its own thread.
 */
abstract class LoopbackServer<S extends LoopbackServer<S>> {
    private HttpServer http;

    /** Starts on 127.0.0.1 (port 0: any free port). */
    @SuppressWarnings("unchecked")
    public synchronized S start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return (S) this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public synchronized int port() {
        return http.getAddress().getPort();
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;
}
