// Stand-in for the app's web host, which serves the remote ad unit IDs and the privacy policy
// page. It serves the files of stubs/webhost/site on localhost, port 8642, which the app's
// my_hosting_link and privacy_policy_link point at.
// Run it alone with: java stubs/webhost/WebHost.java
package webhost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class WebHost {
    public static final int PORT = 8642;
    private static final Path SITE = Paths.get("stubs/webhost/site");

    public static HttpServer start() throws IOException {
        Path root = SITE.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                String type = file.toString().endsWith(".json") ? "application/json" : "text/html";
                exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving " + SITE + " on http://localhost:" + PORT + "/");
    }
}
