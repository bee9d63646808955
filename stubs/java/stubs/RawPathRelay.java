/*
 * Stand-in for the company web service and the attendance cloud: a stub for local runs and
 * tests, not the real server.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * The public port: passes each connection to the internal {@code com.sun.net.httpserver} port,
 * percent-encoding what a URI may not hold in the request target. The app puts cloud commands
 * raw into the URL ({@code HASH|~SCB|...}); Android encodes {@code |} as {@code %7C}, but the
 * JDK HttpURLConnection (the app's code on a plain JVM) sends it raw, and the JDK HTTP server
 * answers that with 400 before any handler runs. Encoded targets ({@code %XX}) pass unchanged.
 * Replies carry {@code Connection: close}: one request per connection, so only its first line
 * needs fixing.
 */
final class RawPathRelay implements Runnable {
    private static final String NOT_IN_URI = "\"<>\\^`{|}";

    private final ServerSocket front;
    private final int backPort;
    private final ExecutorService pool;

    RawPathRelay(int port, int backPort, ExecutorService pool) throws IOException {
        this.front = new ServerSocket();
        this.front.bind(new InetSocketAddress("127.0.0.1", port));
        this.backPort = backPort;
        this.pool = pool;
        Thread acceptor = new Thread(this, "stub-relay-" + front.getLocalPort());
        acceptor.start();
    }

    int port() { return front.getLocalPort(); }

    void close() throws IOException { front.close(); }

    @Override
    public void run() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                try {
                    pool.execute(() -> relay(client));
                } catch (RejectedExecutionException stopped) {
                    // accepted while the server stops: closed, so the app does not wait forever
                    client.close();
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (client; Socket back = new Socket("127.0.0.1", backPort)) {
            InputStream in = client.getInputStream();
            OutputStream toBack = back.getOutputStream();
            toBack.write(fixRequestLine(readLine(in)));
            toBack.flush();
            pool.execute(() -> {
                try {
                    in.transferTo(toBack);
                    back.shutdownOutput();
                } catch (IOException ignored) {
                    // the other direction has ended and closed both sockets
                }
            });
            back.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
            // the client went away; nothing to answer
        }
    }

    /** Reads one line, up to and including LF, byte by byte so nothing after it is consumed. */
    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            line.write(b);
            if (b == '\n' || line.size() > 65536)
                break;
        }
        return line.toByteArray();
    }

    /** "GET /a|b c HTTP/1.1" -> "GET /a%7Cb%20c HTTP/1.1"; non-ASCII bytes become %XX as sent. */
    private static byte[] fixRequestLine(byte[] raw) {
        String line = new String(raw, StandardCharsets.ISO_8859_1).replaceAll("[\r\n]+$", "");
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        if (first < 0 || last <= first)
            return raw;
        StringBuilder target = new StringBuilder();
        for (char c : line.substring(first + 1, last).toCharArray()) {
            if (c <= 0x20 || c >= 0x7F || NOT_IN_URI.indexOf(c) >= 0)
                target.append(String.format("%%%02X", (int) c));
            else
                target.append(c);
        }
        String fixed = line.substring(0, first + 1) + target + line.substring(last) + "\r\n";
        return fixed.getBytes(StandardCharsets.ISO_8859_1);
    }
}
