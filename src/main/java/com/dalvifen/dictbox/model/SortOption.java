package com.dalvifen.dictbox.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One word-list row: the shown title, the list (file) name, the row type and, for lists, the word
 * count. json is the form kept under "wordlist-info" in preferences.
 */
public class SortOption {
    public String title;
    public String listName;
    public int type;
    public int wordCount;
    public JSONObject json;

    public SortOption(String title, String listName, int type) {
        this(title, listName, type, 0);
    }

    public SortOption(String title, String listName, int type, int wordCount) {
        this.title = title;
        this.listName = listName;
        this.type = type;
        this.wordCount = wordCount;
        json = new JSONObject();
        try {
            json.put("title", title);
            json.put("name", listName);
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SortOption(JSONObject json) {
        this.json = json;
        listName = json.optString("name");
        title = json.optString("title", listName);
        type = json.optInt("type", 2);
    }
}
