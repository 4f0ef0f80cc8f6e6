/*
 * STAND-IN for the app's media server (Constants.URL_IMAGES and URL_SOUNDS), which can't be had
 * here. It serves the files under stubs/media-server/www on 127.0.0.1:80 (binding port 80 needs
 * root); the test JVM maps media.example to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts.
 */
package mediaserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class MediaServer {
    private static final File ROOT = new File("stubs/media-server/www");
    private static HttpServer server;

    private MediaServer() {
    }

    /**
     * Starts the server once; when another one already holds the port it is left serving.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", exchange -> {
            File file = new File(ROOT, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
