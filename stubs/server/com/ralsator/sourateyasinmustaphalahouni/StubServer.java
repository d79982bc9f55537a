package com.ralsator.sourateyasinmustaphalahouni;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the podcast host and a live stream's server (with its SHOUTcast-style status
 * page), on 127.0.0.1, so that feeds, downloads, streams and track info run on this machine.
 * It serves the files kept in stubs/files (paths relative to the working directory, the project's
 * root under Maven). Tests start it in-process; the app never calls it.
 */
public class StubServer {

    // The track arrays in res point at http://127.0.0.1:8089/...
    public static final int PORT = 8089;

    private static final File FILES = new File("stubs/files");
    private static final long LIVE_MILLIS = 30000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private volatile String streamTitle = "Placeholder title";
    private volatile boolean stopped;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        // One thread per exchange: a live stream holds its thread while a client listens.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public void setStreamTitle(String title) {
        streamTitle = title;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/feed.xml")) {
                // The feed names port 8089; another port is put in its place.
                String feed = new String(Files.readAllBytes(new File(FILES, "feed.xml").toPath()),
                        StandardCharsets.UTF_8).replace("127.0.0.1:" + PORT, "127.0.0.1:" + port);
                send(exchange, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/audio/") && path.endsWith(".wav")
                    && new File(FILES, path.substring(7)).isFile() && path.indexOf('/', 7) < 0) {
                send(exchange, "audio/x-wav", Files.readAllBytes(new File(FILES, path.substring(7)).toPath()));
            } else if (path.equals("/page.html")) {
                send(exchange, "text/html", Files.readAllBytes(new File(FILES, "page.html").toPath()));
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                live(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE as a SHOUTcast server's 7.html gives them.
    private synchronized String statusPage() {
        return "<html><body>" + listeners + ",1," + peakListeners + ",32," + uniqueListeners.size()
                + ",128," + streamTitle + "</body></html>";
    }

    /**
     * Sends small chunks of silence until the client goes away, the server stops or 30 s pass.
     */
    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = new byte[1024];
            long end = System.currentTimeMillis() + LIVE_MILLIS;
            while (!stopped && System.currentTimeMillis() < end) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream, or the server stops.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }
}
