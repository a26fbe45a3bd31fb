/*
 * Holds one list row: title, url, notes, date, sort order, starred and bookmarked flags, and
 * optional links to a word list, a search result and an extras map. The constructors set different
 * fields, and the rest keep Java defaults: null, 0 or false.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.SearchResult;
import com.dalvifen.dictbox.WordList;

import java.util.Map;

public class ItemInfo {
    public String title, url, notes, date;
    public long sortOrder;
    public WordList group;
    public SearchResult site;
    public boolean starred;
    public boolean bookmarked;
    public Map extras;
    public String name;
    public int type;

    /**
     * Every string other than title is set to empty; name stays null and type stays 0.
     */
    public ItemInfo(String t) {
        super();
        url = "";
        notes = "";
        date = "";
        starred = false;
        bookmarked = false;
        title = t;
    }

    /**
     * The argument order is title, order, date, starred, url, notes, bookmarked; the int order is
     * widened to long.
     */
    public ItemInfo(String t, int order, String d, boolean s, String u, String n, boolean v) {
        super();
        title = t;
        sortOrder = order;

        url = u;
        notes = n;
        date = d;
        starred = s;
        bookmarked = v;
    }

    /**
     * Builds a word-list tab: its shown title, list name and list type.
     */
    public ItemInfo(String t, String n, int listType) {
        this(t);
        name = n;
        type = listType;
    }

    /**
     * All strings are set to empty and only sortOrder carries a value.
     */
    public ItemInfo(long order) {
        super();
        title = "";
        url = "";
        notes = "";
        date = "";
        starred = false;
        bookmarked = false;
        sortOrder = order;
    }
}
