// Stand-in for the online translation endpoint (/translate_a/t?sl=..&tl=..&q=..): translates q with the word
// tables FOLDER/translate/models/CODE.txt (the ones the offline packs are downloaded from; English needs none)
// and answers in the translate form both of the app's parsers read: [[["translation","source text"]]].
package server;

import com.google.gson.Gson;
import com.google.mlkit.nl.translate.internal.WordTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

public class TranslateEndpoint implements HttpHandler {
    private final File models;

    public TranslateEndpoint(File root) {
        models = new File(root, "translate/models");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String q = StandInServer.param(exchange, "q");
        File source = table(StandInServer.param(exchange, "sl"));
        File target = table(StandInServer.param(exchange, "tl"));
        if (q.isEmpty() || (source != null && !source.isFile()) || (target != null && !target.isFile())) {
            StandInServer.send(exchange, 400, "unknown language".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        String text = WordTable.translate(q, source == null ? null : WordTable.read(source),
                target == null ? null : WordTable.read(target));
        String json = new Gson().toJson(Collections.singletonList(Collections.singletonList(Arrays.asList(text, q))));
        StandInServer.send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    /** The word table of a language; null for English. */
    private File table(String code) {
        return "en".equals(code) ? null : new File(models, code.replaceAll("[^a-zA-Z-]", "") + ".txt");
    }
}
