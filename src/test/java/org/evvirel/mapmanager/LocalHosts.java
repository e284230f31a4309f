package org.evvirel.mapmanager;

import com.sun.net.httpserver.HttpServer;

import org.evvirel.backend.BackendStub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the outside hosts: every https URL the app opens is answered by a server on
 * 127.0.0.1 with what a test put there (HEAD: Content-Length and Last-Modified; GET: the body).
 * The backend stand-in runs beside it, and the app's backend setting points at it.
 */
public final class LocalHosts {
    private static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Uses the same keys as bodies and is never cleared, but a date is only read when its body is
     * present.
     */
    private static final Map<String, Date> dates = new ConcurrentHashMap<>();
    private static HttpServer server;
    public static BackendStub backend;

    private LocalHosts() {
    }

    public static synchronized void start() throws IOException {
        // The clear comes before the null check, so every call, including repeat calls, drops the
        // served bodies; a test relies on this to prove a later read came from a cache.
        bodies.clear();
        // Returning early keeps the single server and factory, since a second
        // URL.setURLStreamHandlerFactory call would throw an Error.
        if (server != null) {
            return;
        }
        backend = new BackendStub();
        // Port 0 lets the system choose a free port, here and for the HttpServer below.
        backend.start(0);
        System.setProperty("mapmanager.backend", backend.getUrl());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(key);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A new SimpleDateFormat is built for each request because the class is not
                // thread-safe; the pattern and the GMT zone give the HTTP date form with English
                // day and month names.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                exchange.getResponseHeaders().set("Last-Modified", format.format(dates.get(key)));
                // For HEAD, Content-Length is set by hand and -1 is passed, so the client learns
                // the size without receiving a body; GET passes the exact body length.
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                if (head) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                }
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (!head) {
                        out.write(body);
                    }
                }
            }
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // Returning null for other protocols leaves their default handlers in place. An https URL
        // is reopened as plain http on the local port, with the host kept as the first path
        // segment; getFile also carries any query string.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http://127.0.0.1:" + port + "/" + url.getHost() + url.getFile()).openConnection();
            }
        });
    }

    /** Serves body at url (an https URL of any host), last modified at date. */
    public static void serve(String url, byte[] body, Date date) {
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        // The key is built from getPath, so a query string on a served URL plays no part in the
        // key.
        bodies.put("/" + parsed.getHost() + parsed.getPath(), body);
        dates.put("/" + parsed.getHost() + parsed.getPath(), date);
    }
}
