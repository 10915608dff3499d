// Stand-in for the app's backend at NetworkData.BASE_URL: a local HTTP server (127.0.0.1 only) that
// answers get_ads.php and get_offer_list.php with get_ads.json and get_offer_list.json from its data folder.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BackendServer {
    private final Path dataDir;
    private final HttpServer server;

    /** port 0 takes any free port. */
    public BackendServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A value for the primebrowser.backend property; only the last path segment of a request is read. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // The file is read on every request, so a run or a test can edit it in between.
    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            while (body.read(buffer) != -1) { }
        }
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path file = null;
        if (name.equals("get_ads.php")) file = dataDir.resolve("get_ads.json");
        if (name.equals("get_offer_list.php")) file = dataDir.resolve("get_offer_list.json");
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] json = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    /** Arguments: [data folder, default stubs/backend-data] [port, default 8080]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        Path dataDir = Paths.get(args.length > 0 ? args[0] : "stubs/backend-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        BackendServer server = new BackendServer(dataDir, port);
        server.start();
        System.out.println("Backend stand-in at " + server.baseUrl() + " serving " + dataDir.toAbsolutePath());
    }
}
