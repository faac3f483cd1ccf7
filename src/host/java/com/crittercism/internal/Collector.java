// A collector on this machine for the README's example and the tests: an HttpServer on 127.0.0.1 (a free
// port) that keeps each request it gets (headers and body) and answers with the status and text set.
package com.crittercism.internal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Nothing here limits how many requests are kept, so a test that never drains them keeps every
 * one.
 */
public final class Collector {
    /**
     * Holds one request as the handler read it, with the exchange's own request headers and the
     * body decoded as UTF-8.
     */
    public static final class Request {
        public final Headers headers;
        public final String body;

        Request(Headers headers, String body) {
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * The server's handler thread adds to this queue and the test thread drains it, so a blocking
     * queue lets both use it with no extra locking.
     */
    public final BlockingQueue<Request> received = new LinkedBlockingQueue<>();
    /**
     * Volatile so that a status or reply set from the test thread, such as 503, is seen by the
     * handler thread on the next request.
     */
    public volatile int status = 200;
    public volatile String reply = "";
    private final HttpServer server;

    public Collector() throws IOException {
        // Port 0 has the system pick a free port, which url() reads back; a backlog of 0 leaves
        // the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(StreamUtil.readFully(exchange.getRequestBody()), StandardCharsets.UTF_8);
        received.add(new Request(exchange.getRequestHeaders(), body));
        byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
        // HttpServer takes -1 to mean no body and 0 to mean a chunked body, so an empty reply
        // sends -1; a reply of "ok" sends a length of 2.
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        // Closing the response stream ends the exchange, so the client gets its answer even when
        // nothing is written.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
