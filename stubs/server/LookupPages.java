// Stand-in for the meaning page's online lookups, answered from the served folder in the form each caller parses:
//   FOLDER/wiki/<title>.txt   /w/api.php?...&titles=T: the encyclopedia extract,
//                             {"query":{"pages":{"<id>":{"extract":...}}}}; no file: the page is "missing"
//   FOLDER/urban/<term>.txt   /v0/define?term=T: one "definition<TAB>example" a line,
//                             {"list":[{"definition","example"}]}
//   FOLDER/spell/<dict>.txt   /spell/spelljs.php?dict=D&w=W: a word list, one a line; the listed words closest to W
//                             by edit distance (2 at most, 5 words at most, none for a listed word) as <a href> links
//                             in document.getElementById('spellSug').innerHTML = '...';
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LookupPages implements HttpHandler {
    public static final String[] PATHS = {"/w/api.php", "/v0/define", "/spell/spelljs.php"};
    private static final int MAX_DISTANCE = 2;
    private static final int MAX_SUGGESTIONS = 5;
    private final File root;

    public LookupPages(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/spell/spelljs.php")) {
            String html = "";
            List<String> words = lines("spell", StandInServer.param(exchange, "dict"));
            for (String word : closest(words, StandInServer.param(exchange, "w"))) {
                html += "<a href=\"?w=" + escape(word) + "\">" + escape(word) + "</a> ";
            }
            send(exchange, "document.getElementById('spellSug').innerHTML = '" + html + "';", "text/javascript");
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.equals("/v0/define")) {
            List<Map<String, String>> list = new ArrayList<>();
            for (String line : lines("urban", StandInServer.param(exchange, "term"))) {
                String[] parts = line.split("\t", 2);
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("definition", parts[0]);
                entry.put("example", parts.length > 1 ? parts[1] : "");
                list.add(entry);
            }
            answer.put("list", list);
        } else {
            String title = StandInServer.param(exchange, "titles");
            File file = file("wiki", title);
            boolean found = file.isFile();
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("title", title);
            if (found) {
                page.put("extract", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            } else {
                page.put("missing", "");
            }
            String id = found ? String.valueOf(title.hashCode() & 0x7fffffff) : "-1";
            answer.put("query", Collections.singletonMap("pages", Collections.singletonMap(id, page)));
        }
        send(exchange, new Gson().toJson(answer), "application/json; charset=utf-8");
    }

    /** FOLDER/dir/name.txt, name kept inside dir. */
    private File file(String dir, String name) {
        return new File(root, dir + "/" + new File(name).getName() + ".txt");
    }

    /** The non-blank lines of FOLDER/dir/name.txt; none when it is missing. */
    private List<String> lines(String dir, String name) throws IOException {
        File file = file(dir, name);
        List<String> lines = new ArrayList<>();
        if (!name.isEmpty() && file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
        }
        return lines;
    }

    /** The listed words within MAX_DISTANCE edits of word, nearest first; none when word itself is listed. */
    static List<String> closest(List<String> words, String word) {
        Map<String, Integer> near = new LinkedHashMap<>();
        for (String listed : words) {
            int distance = distance(listed.toLowerCase(), word.toLowerCase());
            if (distance == 0) return new ArrayList<>();
            if (distance <= MAX_DISTANCE) near.put(listed, distance);
        }
        List<String> nearest = new ArrayList<>(near.keySet());
        nearest.sort(Comparator.comparing(near::get));
        return nearest.subList(0, Math.min(MAX_SUGGESTIONS, nearest.size()));
    }

    /** Levenshtein distance: the fewest single-letter insertions, deletions and substitutions from a to b. */
    static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                int substitution = diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), substitution);
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    private static void send(HttpExchange exchange, String body, String type) throws IOException {
        StandInServer.send(exchange, 200, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
