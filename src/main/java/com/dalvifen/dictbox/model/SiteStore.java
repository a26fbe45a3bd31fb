/*
 * A single shared store for the History and Bookmarks SiteLists. It loads them from
 * sites/History.json and sites/Bookmarks.json under the app files dir on the first getInstance
 * call, and save writes them back. getSite turns a name into an asset list under pre_sites/, an
 * existing list found by matchesName, or a new empty list added to sites. Only history and
 * bookmarks are written by save.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.DictBoxApp;

import util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SiteStore {
    public SiteList history;
    public SiteList bookmarks;
    /**
     * Starts with history and bookmarks, then any lists getSite creates; getSite searches it in
     * insertion order.
     */
    public ArrayList sites;

    static SiteStore instance;

    public static SiteStore getInstance() {

        // Locking on the class makes concurrent first calls build the store only once.
        synchronized (SiteStore.class) {
            if (SiteStore.instance == null) {
                SiteStore.instance = new SiteStore();
            }
            return instance;
        }
    }

    public static String getSitesPath(String name) {
        // An empty name returns the directory itself; "History.json" gives
        // <filesDir>/sites/History.json.
        if (name.length() > 0) {
            return DictBoxApp.getFilesDirPath() + "/sites/" + name;
        }
        return DictBoxApp.getFilesDirPath() + "/sites";
    }

    private SiteStore() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        SiteList list;
        // A missing or unreadable file prints the exception and leaves the field null, and Gson
        // returns null for an empty file. Either way the null is replaced by an empty list below.
        try (BufferedReader reader = new BufferedReader(new FileReader(getSitesPath("History.json")))) {
            list = gson.fromJson(reader, SiteList.class);
            history = list;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(getSitesPath("Bookmarks.json")))) {
            list = gson.fromJson(reader, SiteList.class);
            bookmarks = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (history == null) {
            history = new SiteList();
        }
        if (bookmarks == null) {
            bookmarks = new SiteList();
        }
        // Runs after loading and overwrites the stored names, so matchesName always finds these
        // lists as "History" and "Bookmarks".
        initDefaults();

        sites = new ArrayList();
        sites.add(history);
        sites.add(bookmarks);

    }

    /**
     * Reads <nm>.json from the assets afresh on every call. The result is neither cached nor added
     * to sites, and a failure returns an empty list.
     */
    private SiteList loadAsset(String nm) {
        SiteList list = null;
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // Read the JSON file from assets folder
        try (InputStream inputStream = DictBoxApp.getInstance().getAssets().open(nm + ".json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            list = gson.fromJson(reader, SiteList.class);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (list == null) {
            list = new SiteList();
        }

        return list;
    }

    public String toSiteName(String n) {
        // Removes every ".json" in the name: "Bookmarks.json" becomes "Bookmarks".
        String nm = n.replace(".json", "");

        return nm;
    }

    public SiteList getSite(String n) {

        // A name such as "pre_sites/news" reads the asset pre_sites/news.json.
        if (n.startsWith("pre_sites/")) {
            return loadAsset(n);
        }

        for (Object obj : this.sites) {
            SiteList siteList = (SiteList) obj;
            if (siteList.matchesName(n)) {
                return siteList;
            }
        }
        // An unknown name creates a list whose name and fileName are both n. It stays in memory
        // only, because save writes just two files.
        SiteList siteList = new SiteList(n);
        this.sites.add(siteList);


        return siteList;
    }

    void initDefaults() {
        history.fileName = "History";
        history.name = "History";
        bookmarks.name = "Bookmarks";
        bookmarks.fileName = "Bookmarks";

    }

    public void save() {
        try{
            String rawPath = SiteStore.getSitesPath("");
            // Creates the sites directory first. If writing History throws, the catch skips the
            // Bookmarks write.
            new File(rawPath).mkdirs();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            String filePath = rawPath + "/History.json";
            String json = gson.toJson(history);
            File file = new File(filePath);
            FileUtils.writeFile(file,json);

            filePath = rawPath + "/Bookmarks.json";
            json = gson.toJson(bookmarks);
            file = new File(filePath);
            FileUtils.writeFile(file,json);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
