// Stand-in for the game's backend servers (the diagnostics cloud host, the assistant's pack and
// allowlist servers, the short-video API and the downloads their answers point at). It is one
// small server on 127.0.0.1: HTTPS on 443 with the self-signed certificate stubs/backend.p12, and
// plain HTTP on 80, both answering the same paths. Fixed host names reach it through
// -Djdk.net.hosts.file=stubs/hosts; a caller's host argument points at it as 127.0.0.1. Each area
// adds the paths it needs with route() or files(); every request is recorded.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 80;
    /** The certificate's key store, relative to the project root (the working folder of runs). */
    public static final String KEY_STORE = "stubs/backend.p12";

    private final HttpsServer https;
    private final HttpServer http;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private Backend() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        https.setExecutor(Executors.newCachedThreadPool());
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the stand-in; each run or test stops it again with stop(). */
    public static Backend start() {
        try {
            Backend backend = new Backend();
            backend.https.start();
            backend.http.start();
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in can't start on 127.0.0.1:443/80", e);
        }
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** Answers requests whose path starts with the given one. */
    public Backend route(String path, HttpHandler handler) {
        HttpHandler recorded = exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI());
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        };
        https.createContext(path, recorded);
        http.createContext(path, recorded);
        return this;
    }

    /** Serves the files of a folder under a path: path + "/a/b.zip" answers dir/a/b.zip, or 404. */
    public Backend files(String path, File dir) {
        return route(path, exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath().substring(path.length()));
            if (!file.isFile()) {
                reply(exchange, 404, "text/plain", "not found");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.transferTo(out);
            }
        });
    }

    /** Each request so far as "METHOD host/path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void json(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", body);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(KEY_STORE).toPath())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
