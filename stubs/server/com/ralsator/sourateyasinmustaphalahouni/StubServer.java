package com.ralsator.sourateyasinmustaphalahouni;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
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
    // What /live streams, over and over, and the most listeners it takes at once.
    private static final File LIVE = new File(FILES, "clip.wav");
    private static final int MAX_LISTENERS = 32;
    private static final String WAV = "audio/x-wav";

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    // The connected listeners by address.
    private final Map<String, Integer> connected = new HashMap<>();
    private int peakListeners;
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
                send(exchange, WAV, Files.readAllBytes(new File(FILES, path.substring(7)).toPath()));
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

    // A WAV file's bytes a second, from its header.
    private static int byteRate(byte[] wav) {
        return ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private synchronized int listeners() {
        return connected.values().stream().mapToInt(Integer::intValue).sum();
    }

    // CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE as a SHOUTcast server's 7.html gives them: the
    // stream is up while its file is there, at that file's bit rate, titled by its name.
    private synchronized String statusPage() throws IOException {
        boolean up = LIVE.isFile();
        return "<html><body>" + listeners() + "," + (up ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                + "," + connected.size() + "," + (up ? byteRate(Files.readAllBytes(LIVE.toPath())) * 8 / 1000 : 0)
                + "," + (up ? LIVE.getName() : "") + "</body></html>";
    }

    /**
     * Streams the live file over and over at its byte rate, until the client goes away, the server
     * stops or 30 s pass. A listener past the maximum is refused.
     */
    private void live(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            connected.merge(address, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, listeners());
        }
        try {
            byte[] audio = Files.readAllBytes(LIVE.toPath());
            int rate = byteRate(audio);
            exchange.getResponseHeaders().set("Content-Type", WAV);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A tenth of a second's bytes at a time, each sent when the clock reaches it.
            byte[] chunk = new byte[rate / 10];
            long start = System.currentTimeMillis();
            for (long sent = 0; !stopped && System.currentTimeMillis() < start + LIVE_MILLIS; ) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = audio[(int) (sent++ % audio.length)];
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(Math.max(0, start + sent * 1000 / rate - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream, or the server stops.
        } finally {
            synchronized (this) {
                connected.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
        }
    }
}
