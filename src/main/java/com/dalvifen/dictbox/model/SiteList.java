/*
 * A named list of Bookmarks that is saved as JSON. addItem and removeItem lock on the list and
 * rely on Bookmark.equals, which compares urls only, so each url appears once and removal ignores
 * the title. SiteStore uses matchesName to find lists case-insensitively. The date formats, lock
 * keys and entries have no @Expose, so Gson skips them.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SiteList {
    @Expose
    @SerializedName("list")
    public List<Bookmark> items;
    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("file-name")
    public String fileName;

    SimpleDateFormat fileDateFormat;
    SimpleDateFormat extDateFormat;

    String lockKey = "lock";
    String lockGroupKey = "lock_group_action_list";

    public List entries;

    public SiteList() {
        items = new ArrayList<Bookmark>();
        entries = new ArrayList<Bookmark>();
        this.name = "";
        this.fileName = "";
        this.fileDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        this.extDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

    }

    /**
     * An empty url is ignored, and a null url throws. A duplicate url keeps the existing item:
     * add("A","u") then add("B","u") leaves one item named A.
     */
    public void addItem(String title, String url) {
        synchronized (this) {
            if (url.length() > 0) {
                Bookmark s = new Bookmark(title, url);
                if (!(items.indexOf(s) >= 0)) {
                    items.add(s);
                }
            }
        }

    }

    boolean matchesName(String s) {
        if (s == null) {
            return false;
        }
        // Case-insensitive, so "history" matches a list named "History".
        if (this.name.toUpperCase().equals(s.toUpperCase())) {
            return true;
        }

        // "starred" in any case resolves to the list named exactly "Bookmarks".
        if (s.toUpperCase().equals("STARRED") && this.name.equals("Bookmarks")) {
            return true;
        }

        return false;
    }

    public void removeItem(String title, String url) {
        synchronized (this) {
            Bookmark s = new Bookmark(title, url);
            // Matches by url only and removes the first match.
            items.remove(s);

        }

    }

    public int size() {
        return items.size();
    }

    /**
     * The given name is used as both the display name and the file name.
     */
    public SiteList(String nm) {
        items = new ArrayList<Bookmark>();
        entries = new ArrayList<Bookmark>();
        this.name = nm;
        this.fileName = nm;
        this.fileDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        this.extDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
    }


}
