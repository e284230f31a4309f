// Stand-in for the app's backend at https://backend.example (ProductCatalog, RestfulClient), which
// no run or test may call: a small HTTP server on 127.0.0.1 that speaks the same protobuf bodies.
//   POST /restful/order                      OrderRequest -> OrderResponse, always result = false
//   POST /restful/map/<orderId>/<package>    MapMetadata  -> 200, empty body; the metadata is kept
//   anything else                            404
// Point the app at it with the system property mapmanager.backend = getUrl().
// Standalone: java -cp <classes>:protobuf-javalite.jar org.evvirel.backend.BackendStub [port]
package org.evvirel.backend;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.evvirel.proto.ErrorResponse;
import org.evvirel.proto.MapMetadata;
import org.evvirel.proto.OrderRequest;
import org.evvirel.proto.OrderResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackendStub {

    /**
     * One map metadata upload: the two path segments and the body.
     */
    public static class RecordedMap {
        public final String orderId;
        public final String packageName;
        public final MapMetadata metadata;

        RecordedMap(String orderId, String packageName, MapMetadata metadata) {
            this.orderId = orderId;
            this.packageName = packageName;
            this.metadata = metadata;
        }
    }

    private HttpServer server;
    private final List<OrderRequest> orderRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<RecordedMap> recordedMaps = Collections.synchronizedList(new ArrayList<>());

    /**
     * Listens on 127.0.0.1 at this port, or at a free one when port is 0.
     */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started on port " + getPort());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("Not started");
        }
        return server.getAddress().getPort();
    }

    /**
     * The base URL to set as the system property mapmanager.backend, e.g. http://127.0.0.1:41234.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Every order check received, oldest first.
     */
    public List<OrderRequest> getOrderRequests() {
        synchronized (orderRequests) {
            return new ArrayList<>(orderRequests);
        }
    }

    /**
     * Every map metadata upload received, oldest first.
     */
    public List<RecordedMap> getRecordedMaps() {
        synchronized (recordedMaps) {
            return new ArrayList<>(recordedMaps);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] segments = exchange.getRequestURI().getPath().split("/");
            boolean post = "POST".equals(exchange.getRequestMethod());
            byte[] body = exchange.getRequestBody().readAllBytes();
            // "/restful/order" splits into "", "restful", "order".
            if (post && segments.length == 3 && "restful".equals(segments[1]) && "order".equals(segments[2])) {
                orderRequests.add(OrderRequest.parseFrom(body));
                send(exchange, 200, OrderResponse.newBuilder().setResult(false).build());
            } else if (post && segments.length == 5 && "restful".equals(segments[1]) && "map".equals(segments[2])
                    && !segments[3].isEmpty() && !segments[4].isEmpty()) {
                recordedMaps.add(new RecordedMap(segments[3], segments[4], MapMetadata.parseFrom(body)));
                send(exchange, 200, null);
            } else {
                send(exchange, 404, error(404, "Not found: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()));
            }
        } catch (InvalidProtocolBufferException e) {
            send(exchange, 400, error(400, "Bad request body: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private static ErrorResponse error(int code, String message) {
        return ErrorResponse.newBuilder().setCode(code).setMessage(message).build();
    }

    private static void send(HttpExchange exchange, int status, MessageLite message) throws IOException {
        byte[] data = message != null ? message.toByteArray() : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
        // -1 tells HttpServer there is no body.
        exchange.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStub backend = new BackendStub();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        // The server's dispatcher thread keeps the JVM running until it is killed.
        System.out.println("Backend stub listening on " + backend.getUrl());
    }
}
