// Stand-in for the app's outside servers (dictionary catalogue and zips, sound files, translation endpoint,
// web pages and image results, encyclopedia, slang and spelling lookups, Dropbox API), which can't be had
// here. It runs on this machine only and serves a folder given at its start; the app reaches it through the
// SERVER_URL preference (AppSettings.getServerUrl).
//   start: mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt && java -cp target/classes:$(cat target/cp.txt) server.StandInServer FOLDER [PORT]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class StandInServer {
    public final File root;
    public final HttpServer http;

    /** Serves the files under root at 127.0.0.1:port (0 = any free port). */
    public StandInServer(File root, int port) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serveFile);
        http.createContext("/translate_a/t", new TranslateEndpoint(root));
        http.createContext("/2/files/", new DropboxApi(root)::handle);
        for (String path : DictCatalogue.PATHS) http.createContext(path, new DictCatalogue(root));
        for (String path : WebSearchPages.PATHS) http.createContext(path, new WebSearchPages(root));
        for (String path : LookupPages.PATHS) http.createContext(path, new LookupPages(root));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "not found".getBytes(), "text/plain");
            return;
        }
        String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, Files.readAllBytes(file.toPath()), type != null ? type : "application/octet-stream");
    }

    public static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The decoded value of a query parameter; "" when the request has none. */
    static String param(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + server.root + " at " + server.url());
    }
}
