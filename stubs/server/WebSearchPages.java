// Stand-in for the web-dictionary catalogue and the image search page the app reads. Built from the served folder:
//   FOLDER/webdicts/<lang>.json   the web dictionaries of a language, a JSON array of {"title","url"} (url holds __WORD__);
//                                 answered at /dictboxapp/online_dicts.json?lang=L (404 when the file is missing)
//   FOLDER/images/<word>/*        the pictures of a word (png/jpg); /search?q=WORD answers an HTML page that shows them
//                                 inline as data:image/...;base64 <img> tags, the form the app's js/gimages.js collects.
// Other web pages are plain files under FOLDER, served by StandInServer itself.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class WebSearchPages implements HttpHandler {
    public static final String[] PATHS = {"/dictboxapp/online_dicts.json", "/search"};
    private final File root;

    public WebSearchPages(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String lang = StandInServer.param(exchange, "lang");
        if (path.endsWith("/online_dicts.json")) {
            File file = new File(root, "webdicts/" + new File(lang).getName() + ".json");
            if (lang.isEmpty() || !file.isFile()) {
                StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else {
                StandInServer.send(exchange, 200, Files.readAllBytes(file.toPath()), "application/json");
            }
            return;
        }
        String word = StandInServer.param(exchange, "q");
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(word))
                .append("</title></head><body>");
        if (!word.isEmpty()) {
            for (File file : DictCatalogue.list(new File(root, "images/" + new File(word).getName()))) {
                String type = file.getName().toLowerCase().endsWith(".png") ? "png" : "jpeg";
                html.append("<img width='100' src='data:image/").append(type).append(";base64,")
                        .append(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))).append("'>");
            }
        }
        html.append("</body></html>");
        StandInServer.send(exchange, 200, html.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
