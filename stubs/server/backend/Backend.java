/*
 * Collects each request into the shared requests list and answers it with 200 and the body OK,
 * whatever its method or path; start does nothing while a server runs, and stop allows a new
 * start.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's servers, which can't be reached from here: errors.example (error reports),
 * mailer.example (order mails) and push.example (push registrations), all pointed at 127.0.0.1 by
 * stubs/hosts. One HTTP server on port 80 of 127.0.0.1 that records each request it gets (path, query
 * and form fields), prints it, and answers 200.
 */
public final class Backend {

    /** One request that the stand-in received. */
    public static final class Request {
        public final String host;
        public final String path;
        public final Map<String, String> fields;

        Request(String host, String path, Map<String, String> fields) {
            this.host = host;
            this.path = path;
            this.fields = fields;
        }
    }

    public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private static HttpServer server = null;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> fields = new LinkedHashMap<String, String>();
                readFields(exchange.getRequestURI().getRawQuery(), fields);
                readFields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
                Request request = new Request(exchange.getRequestHeaders().getFirst("Host"),
                        exchange.getRequestURI().getPath(), fields);
                requests.add(request);
                System.out.println("backend stand-in: " + exchange.getRequestMethod() + " http://" + request.host
                        + request.path + " " + fields);
                byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void readFields(String encoded, Map<String, String> fields) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            // A name seen twice keeps its last value, so a body field replaces a query field of
            // the same name.
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
