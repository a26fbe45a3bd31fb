package com.dalvifen.dictbox.model;

/**
 * A row of the quick navigation list: its row type, the shown text and, for dictionary rows, the
 * value handed back when it is picked.
 */
public class ListItem {
    public int type;
    public String text;
    public String title;

    public ListItem(int type, String text) {
        this(type, text, "");
    }

    public ListItem(int type, String text, String title) {
        this.type = type;
        this.text = text;
        this.title = title;
    }
}
