// Stand-in for the outside hosts the app talks to: the podcast host (an RSS feed with audio
// enclosures), the file host (remote audio files), the SHOUTcast server (a live stream and its
// v1 status page 7.html) and a web host (a small page for the web screens). It runs on this
// machine (http://localhost:8765 by default) and answers from its own state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaHost {
    public static final int DEFAULT_PORT = 8765;

    /** The generated audio: 16-bit mono PCM at 8 kHz, so the stream's bitrate is 128 kbps. */
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    static final int MAX_LISTENERS = 32;
    /** What one listener of /stream gets before the host closes: 64 KiB in 8 KiB pieces. */
    static final int STREAM_CHUNK = 8 * 1024;
    static final int STREAM_CHUNKS = 8;
    static final long STREAM_PAUSE_MS = 40;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;

    private volatile String songTitle = "Stand-in Radio - Test Tone";
    private final Set<String> failing = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<>();

    private MediaHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        this.port = server.getAddress().getPort();
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(64), r -> {
            Thread t = new Thread(r, "media-host-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a host on localhost:port (0 = any free port). */
    public static MediaHost start(int port) {
        try {
            MediaHost host = new MediaHost(port);
            // the server's dispatcher thread takes its daemon state from the thread that starts it
            Thread starter = new Thread(host.server::start, "media-host-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return host;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    /** Makes a path answer 500 (or answer normally again). */
    public void setFailing(String path, boolean fail) {
        if (fail) {
            failing.add(path);
        } else {
            failing.remove(path);
        }
    }

    /** How many requests reached a path. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            if (failing.contains(path)) {
                send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
            } else if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/feed.xml")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && path.endsWith(".wav") && path.indexOf('/', 7) < 0) {
                // Any single name under /media/ ending in .wav gets the same one-second 440 Hz
                // tone, unlike a real file host, which serves the named file; a deeper path such
                // as /media/a/b.wav gets 404.
                send(exchange, 200, "audio/x-wav", wav(1000, 440));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                String page = "<!DOCTYPE html><html><head><title>Stand-in page</title></head>"
                        + "<body><h1>Stand-in page</h1><p>Served by the stand-in host.</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    String feed() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Stand-in Podcast</title>\n<link>").append(url("/page.html")).append("</link>\n")
                .append("<description>Two short episodes from the stand-in host</description>\n");
        for (int i = 1; i <= 2; i++) {
            String media = url("/media/episode" + i + ".wav");
            sb.append("<item>\n<title>Episode ").append(i).append("</title>\n")
                    .append("<description>Episode ").append(i).append(" of the stand-in podcast</description>\n")
                    .append("<pubDate>Mon, 0").append(i).append(" Jun 2020 10:00:00 GMT</pubDate>\n")
                    .append("<guid>").append(media).append("</guid>\n")
                    .append("<enclosure url=\"").append(media).append("\" length=\"").append(wavLength(1000))
                    .append("\" type=\"audio/x-wav\"/>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    /** The SHOUTcast v1 status line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE. */
    String status() {
        int unique;
        synchronized (uniqueListeners) {
            unique = uniqueListeners.size();
        }
        String title = songTitle == null ? "" : songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // STATUS is always 1 here, whereas a SHOUTcast v1 server reports 0 while no source feeds
        // the stream; the other fields come from this host's own counters.
        return "<html><body>" + currentListeners.get() + ",1," + peakListeners.get() + ","
                + MAX_LISTENERS + "," + unique + "," + BITRATE_KBPS + "," + title + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        int now = currentListeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        synchronized (uniqueListeners) {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // Answers with an HTTP status line and never interleaves ICY metadata, even when the
            // client sends Icy-MetaData: 1, whereas a SHOUTcast v1 server answers ICY 200 OK and
            // inserts metadata when asked.
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // a live stream has no length: chunked, ending after a bounded amount
            exchange.sendResponseHeaders(200, 0);
            int millis = (int) ((long) STREAM_CHUNK * STREAM_CHUNKS * 1000 / (SAMPLE_RATE * 2));
            byte[] audio = wav(millis, 660);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = 0; off < audio.length; off += STREAM_CHUNK) {
                    out.write(audio, off, Math.min(STREAM_CHUNK, audio.length - off));
                    out.flush();
                    Thread.sleep(STREAM_PAUSE_MS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } finally {
            currentListeners.decrementAndGet();
        }
    }

    static int wavLength(int millis) {
        return 44 + (int) ((long) SAMPLE_RATE * millis / 1000) * 2;
    }

    /** A mono 16-bit PCM WAV file holding a sine tone of the given length and frequency. */
    public static byte[] wav(int millis, int frequency) {
        int samples = (int) ((long) SAMPLE_RATE * millis / 1000);
        int dataLength = samples * 2;
        byte[] b = new byte[44 + dataLength];
        ascii(b, 0, "RIFF");
        le32(b, 4, 36 + dataLength);
        ascii(b, 8, "WAVE");
        ascii(b, 12, "fmt ");
        le32(b, 16, 16);
        le16(b, 20, 1);                 // PCM
        le16(b, 22, 1);                 // mono
        le32(b, 24, SAMPLE_RATE);
        le32(b, 28, SAMPLE_RATE * 2);   // byte rate
        le16(b, 32, 2);                 // block align
        le16(b, 34, 16);                // bits per sample
        ascii(b, 36, "data");
        le32(b, 40, dataLength);
        for (int i = 0; i < samples; i++) {
            int v = (int) Math.round(Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000);
            le16(b, 44 + i * 2, v);
        }
        return b;
    }

    private static void ascii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void le16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void le32(byte[] b, int off, int v) {
        le16(b, off, v);
        le16(b, off + 2, v >> 16);
    }

    /** Runs the host in the foreground: java standin.MediaHost [port] (default 8765). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        MediaHost host = start(port);
        System.out.println("Stand-in host on " + host.url("/") + " (feed.xml, media/<name>.wav, stream, 7.html, page.html)");
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        new java.util.concurrent.CountDownLatch(1).await();
    }
}
