package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers the app talks to (web sites, feed hosts, APIs), on 127.0.0.1
 * only: each port serves the files under stubs/server/files, the radio stations that
 * files/audio/streams.json puts on it (Shoutcast) and the API handlers that the callers register
 * on it. Compiled for the tests and the start harness only.
 */
public final class StandInServer {
    static final File FILES = new File("stubs/server/files");
    private static final Map<Integer, HttpServer> SERVERS = new HashMap<>();

    private StandInServer() {
    }

    /** Starts serving the files on the port, once; then adds the handler under the path, when given. */
    public static synchronized void start(int port, String path, HttpHandler handler) throws IOException {
        HttpServer server = SERVERS.get(port);
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                // Already served in this JVM by the same server code under another class loader.
                return;
            }
            server.createContext("/", StandInServer::serveFile);
            Shoutcast.serve(server, port);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stand-in server " + port);
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            SERVERS.put(port, server);
        }
        if (handler != null) {
            server.createContext(path, handler);
        }
    }

    /** Stops serving the port and its handlers, until the next start. */
    public static synchronized void stop(int port) {
        HttpServer server = SERVERS.remove(port);
        if (server != null) {
            server.stop(0);
        }
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(FILES, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(FILES.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI()).getBytes("UTF-8"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** The parameters of a request's query, decoded. */
    public static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = parameter.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Sends a whole answer. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
