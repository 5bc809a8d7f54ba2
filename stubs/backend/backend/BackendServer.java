/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the two calls of com.talvevia.yjtshare.util.ApiService (the login state and the version
 * info) and serves the update APK and the splash picture, all from its settings file.
 * Start: java stubs/backend/backend/BackendServer.java [stubs/backend/backend.properties]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

public class BackendServer {
    private final Properties settings;
    private final HttpServer server;

    public BackendServer(Properties settings) throws IOException {
        this.settings = settings;
        int port = Integer.parseInt(settings.getProperty("port", "18080"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/login", exchange -> {
            boolean known = settings.getProperty("token", "").equals(query(exchange, "token"));
            send(exchange, 200, "application/json", json("{\"code\":0,\"datas\":{\"login\":" + (known ? 1 : 0)
                    + ",\"url\":%s,\"str\":%s,\"img\":%s}}",
                    settings.getProperty("url", ""), settings.getProperty("str", ""), address() + "splash.png"));
        });
        server.createContext("/api/version", exchange -> {
            String megabytes = String.format(Locale.ROOT, "%.1f", Files.size(file("apk")) / 1048576.0);
            send(exchange, 200, "application/json", json("{\"code\":0,\"datas\":{\"DX\":%s,\"ZXBBH\":%s,\"ZDBBH\":%s,\"XZDZ\":%s,\"GXNR\":%s}}",
                    megabytes + "MB", settings.getProperty("version.latest", ""), settings.getProperty("version.minimum", ""),
                    address() + "app.apk", settings.getProperty("version.notes", "")));
        });
        server.createContext("/app.apk", exchange -> send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file("apk"))));
        server.createContext("/splash.png", exchange -> send(exchange, 200, "image/png", Files.readAllBytes(file("image"))));
    }

    public static Properties load(String path) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        return settings;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(load(args.length > 0 ? args[0] : "stubs/backend/backend.properties"));
        backend.start();
        System.out.println("Backend stand-in listening at " + backend.address());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's own address, such as http://127.0.0.1:18080/ */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private Path file(String key) {
        return Paths.get(settings.getProperty(key));
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                }
            }
        }
        return "";
    }

    /** Fills each %s of the template with the value as a JSON string. */
    private static byte[] json(String template, String... values) {
        Object[] quoted = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            quoted[i] = "\"" + values[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.format(template, quoted).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
