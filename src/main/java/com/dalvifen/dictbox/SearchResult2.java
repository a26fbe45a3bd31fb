package com.dalvifen.dictbox;

import org.json.JSONObject;

/**
 * A web dictionary or search engine entry; url holds __WORD__ where the word goes.
 */
public class SearchResult2 {
    public String name;
    public String title;
    public String url;
    public String key;
    public JSONObject json;
    public boolean selected;
    public boolean fromJson;

    public SearchResult2() {
    }

    public SearchResult2(JSONObject json) {
        this.json = json;
        this.fromJson = true;
        this.title = json.optString("title");
        this.name = json.optString("name", this.title);
        this.url = json.optString("url");
        this.key = json.optString("key", this.name);
    }
}
