// Stand-in for the app server's dictionary catalogue. It is built from the zips in the served folder:
//   FOLDER/dicts/<lang>/<id>.zip   one downloadable dictionary (its StarDict files at the zip's top level
//                                  or in a sub folder); its title is the bookname of its first .ifo
//   FOLDER/packs/<lang>/<name>.zip a dictionary pack; its title is <name>
// and answers /dictboxapp/langs_have_dicts.json (languages that have dictionaries),
// /dictboxapp/offline_dicts.json?lang=L ([{id,title,download-url,dict-ids}]) and
// /dictboxapp/dict_packs.json?lang=L ({"packs":[{title,url}]}). The zips themselves are served as files.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DictCatalogue implements HttpHandler {
    public static final String[] PATHS = {
            "/dictboxapp/langs_have_dicts.json", "/dictboxapp/offline_dicts.json", "/dictboxapp/dict_packs.json"};
    private final File root;

    public DictCatalogue(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String lang = StandInServer.param(exchange, "lang");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Object body;
        if (path.endsWith("/langs_have_dicts.json")) {
            List<Object> langs = new ArrayList<>();
            for (File dir : list(new File(root, "dicts"))) {
                if (dir.isDirectory() && zips(dir).length > 0) {
                    Locale locale = new Locale(dir.getName());
                    langs.add(map("id", dir.getName(), "english-name", locale.getDisplayLanguage(Locale.ENGLISH),
                            "native-name", locale.getDisplayLanguage(locale)));
                }
            }
            body = langs;
        } else if (path.endsWith("/offline_dicts.json")) {
            List<Object> dicts = new ArrayList<>();
            for (File zip : zips(new File(root, "dicts/" + lang))) {
                String id = zip.getName().replaceAll("\\.zip$", "");
                List<String> ids = new ArrayList<>();
                String title = id;
                try (ZipFile file = new ZipFile(zip)) {
                    for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = e.nextElement();
                        String name = new File(entry.getName()).getName();
                        if (name.endsWith(".ifo")) {
                            if (ids.isEmpty()) {
                                title = bookname(file, entry, id);
                            }
                            ids.add(name.substring(0, name.length() - 4));
                        }
                    }
                } catch (IOException e) {
                    // an unreadable zip is still offered under its file name
                }
                dicts.add(map("id", id, "title", title,
                        "download-url", base + "/dicts/" + lang + "/" + zip.getName(), "dict-ids", ids));
            }
            body = dicts;
        } else if (path.endsWith("/dict_packs.json")) {
            List<Object> packs = new ArrayList<>();
            for (File zip : zips(new File(root, "packs/" + lang))) {
                packs.add(map("title", zip.getName().replaceAll("\\.zip$", ""),
                        "url", base + "/packs/" + lang + "/" + zip.getName()));
            }
            body = map("packs", packs);
        } else {
            StandInServer.send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        StandInServer.send(exchange, 200, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static File[] zips(File dir) {
        return Arrays.stream(list(dir)).filter(f -> f.getName().endsWith(".zip")).toArray(File[]::new);
    }

    private static String bookname(ZipFile file, ZipEntry ifo, String fallback) throws IOException {
        Properties info = new Properties();
        try (InputStream in = file.getInputStream(ifo)) {
            info.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return info.getProperty("bookname", fallback).trim();
    }
}
