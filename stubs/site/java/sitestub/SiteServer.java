// Stand-in for the documents web site (MainActivity.site): serves the files under stubs/site/www
// over HTTP on 127.0.0.1, for the tests and the start only; it is not part of the app.
package sitestub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class SiteServer {
    public static final Path ROOT = Paths.get("stubs", "site", "www");

    private final HttpServer server;

    private SiteServer(HttpServer server) {
        this.server = server;
    }

    /** Serves ROOT on a free port of 127.0.0.1. */
    public static SiteServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(ROOT) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new SiteServer(server);
    }

    /** The address to put in MainActivity.site. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
