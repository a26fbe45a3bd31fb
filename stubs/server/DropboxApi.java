// Stand-in for the Dropbox API v2 (api / content hosts), which can't be had here: the three endpoints the app's
// Dropbox client calls (files/list_folder, files/download, files/upload), answered from the folder
// ROOT/dropbox/ of the StandInServer. Paths are matched without regard to case, as Dropbox does.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

class DropboxApi {
    private final File root;
    private final Gson gson = new Gson();

    DropboxApi(File serverRoot) {
        root = new File(serverRoot, "dropbox");
    }

    void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token passes here, while Dropbox rejects a token it did not issue
        // with invalid_access_token.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            error(exchange, 401, "invalid_access_token");
            return;
        }
        String endpoint = exchange.getRequestURI().getPath();
        if (endpoint.equals("/2/files/list_folder")) {
            Map<?, ?> arg = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
            File folder = find((String) arg.get("path"));
            if (folder == null || !folder.isDirectory()) {
                error(exchange, 409, "path");
                return;
            }
            List<Object> entries = new ArrayList<>();
            File[] files = folder.listFiles();
            // The argument's recursive flag is ignored, so only direct children are listed, where
            // Dropbox would list the whole subtree.
            for (File f : files != null ? files : new File[0]) {
                entries.add(metadata(f));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("entries", entries);
            result.put("cursor", Long.toHexString(folder.lastModified()));
            // has_more is always false here, and the cursor is taken by no endpoint, whereas
            // Dropbox pages long listings and continues them through list_folder/continue.
            result.put("has_more", false);
            json(exchange, 200, result);
        } else if (endpoint.equals("/2/files/download")) {
            File file = find((String) arg(exchange).get("path"));
            if (file == null || !file.isFile()) {
                error(exchange, 409, "path");
                return;
            }
            exchange.getResponseHeaders().set("Dropbox-API-Result", gson.toJson(metadata(file)));
            StandInServer.send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
        } else if (endpoint.equals("/2/files/upload")) {
            String path = (String) arg(exchange).get("path");
            File file = find(path);
            if (file == null) {
                file = new File(root, path);
            }
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || file.isDirectory()) {
                error(exchange, 409, "path");
                return;
            }
            file.getParentFile().mkdirs();
            // The argument's mode is ignored, so an existing file is always overwritten, while
            // Dropbox's default add mode leaves an existing file in place.
            Files.write(file.toPath(), readAll(exchange));
            json(exchange, 200, metadata(file));
        } else {
            StandInServer.send(exchange, 404, "unknown endpoint".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private Map<?, ?> arg(HttpExchange exchange) {
        return gson.fromJson(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"), Map.class);
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    /** The file or folder at a Dropbox path ("" or "/" is the root), each part matched ignoring case; null if none. */
    private File find(String path) {
        File at = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            File[] children = at.listFiles();
            File next = null;
            for (File c : children != null ? children : new File[0]) {
                if (c.getName().equalsIgnoreCase(part)) {
                    next = c;
                }
            }
            if (next == null) {
                return null;
            }
            at = next;
        }
        return at;
    }

    private Map<String, Object> metadata(File f) {
        String display = f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(".tag", f.isDirectory() ? "folder" : "file");
        m.put("name", f.getName());
        m.put("id", "id:" + Integer.toHexString(display.toLowerCase().hashCode()));
        m.put("path_lower", display.toLowerCase());
        m.put("path_display", display);
        if (f.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = format.format(new Date(f.lastModified()));
            m.put("client_modified", time);
            m.put("server_modified", time);
            m.put("rev", String.format("%016x", f.lastModified()));
            m.put("size", f.length());
        }
        return m;
    }

    private void error(HttpExchange exchange, int code, String tag) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put(".tag", tag);
        if (tag.equals("path")) {
            error.put("path", java.util.Collections.singletonMap(".tag", "not_found"));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_summary", tag + (tag.equals("path") ? "/not_found/" : "/"));
        body.put("error", error);
        json(exchange, code, body);
    }

    private void json(HttpExchange exchange, int code, Object body) throws IOException {
        StandInServer.send(exchange, code, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }
}
