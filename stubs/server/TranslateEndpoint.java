// Stand-in for the online translation endpoint (/translate_a/t?sl=..&tl=..&q=..): translates q with the word
// tables FOLDER/translate/models/CODE.txt (the ones the offline packs are downloaded from; English needs none)
// and answers in the translate form both of the app's parsers read: [[["translation","source text"]]].
package server;

import com.google.mlkit.nl.translate.internal.WordTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TranslateEndpoint implements HttpHandler {
    private final File models;

    public TranslateEndpoint(File root) {
        models = new File(root, "translate/models");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : (query == null ? "" : query).split("&")) {
            int eq = param.indexOf('=');
            if (eq > 0) {
                params.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
            }
        }
        String q = params.get("q");
        File source = table(params.get("sl"));
        File target = table(params.get("tl"));
        if (q == null || (source != null && !source.isFile()) || (target != null && !target.isFile())) {
            StandInServer.send(exchange, 400, "unknown language".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        String text = WordTable.translate(q, source == null ? null : WordTable.read(source),
                target == null ? null : WordTable.read(target));
        String json = "[[[" + quote(text) + "," + quote(q) + "]]]";
        StandInServer.send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') json.append('\\').append(c);
            else if (c < 0x20) json.append(String.format("\\u%04x", (int) c));
            else json.append(c);
        }
        return json.append('"').toString();
    }

    /** The word table of a language; null for English. */
    private File table(String code) {
        return "en".equals(code) ? null : new File(models, (code == null ? "" : code.replaceAll("[^a-zA-Z-]", "")) + ".txt");
    }
}
