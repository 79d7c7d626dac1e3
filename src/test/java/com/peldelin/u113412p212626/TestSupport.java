/*
 * Helpers shared by the tests. waitFor polls a condition while running main-looper tasks, widget
 * builds a Widget by setting its package-private fields, and serve maps paths to bytes on one
 * local HTTP server that starts on first use.
 */
package com.peldelin.u113412p212626;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Widgets as AppBuilder fills them, and a local HTTP server for the files that the modules download.
 */
public final class TestSupport {

    /**
     * Concurrent because the server's thread reads it while tests add and remove entries.
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private static HttpServer server = null;

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 seconds. Idling the main looper each round lets handler
        // posts from background threads run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle before the final check, which fails the test when the condition never
        // held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    public static Widget widget(String title, String xml, String cachePath, String... parameters) {
        Widget widget = new Widget();
        widget.title = title;
        widget.pluginXmlData = xml;
        widget.cachePath = cachePath;
        widget.appName = "Peldelin";
        for (String parameter : parameters) {
            widget.parameters.add(parameter);
        }
        return widget;
    }

    /**
     * Serves the bytes at the path, or 404 when unset, and returns the URL.
     */
    public static synchronized String serve(String path, byte[] content) throws IOException {
        if (server == null) {
            // Port 0 takes a free port on the loopback address; every path shares this one server.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }
        if (content == null) {
            files.remove(path);
        } else {
            files.put(path, content);
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
