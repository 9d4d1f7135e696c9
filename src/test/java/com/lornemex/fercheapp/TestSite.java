/*
 * A JDK HttpServer on port 8080 that answers every path with one fixed status and body and records
 * each request's path and query. Tests open it in try-with-resources, so close frees the port
 * before the next test binds it again. waitFor links the screens' worker threads to Robolectric's
 * paused main looper.
 */
package com.lornemex.fercheapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The site at website_url (http://localhost:8080): records each request and gives one answer. */
public class TestSite implements AutoCloseable {
    /**
     * Copy-on-write, because the server thread adds entries while the test thread reads them.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestSite(int status, String body) throws IOException {
        // Throws an IOException when port 8080 is still taken.
        server = HttpServer.create(new InetSocketAddress(8080), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is given in UTF-8 bytes, not characters, so it stays right for non-ASCII
            // bodies.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, while a screen's background thread works. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds. Each pass runs the tasks workers posted with
        // runOnUiThread, which would otherwise wait in the paused looper.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // Checked once more after the deadline, so a condition met at the last moment still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
