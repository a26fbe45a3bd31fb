package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.AppUtils;

/**
 * A language row: its code, the name shown (by default the English display name of the code),
 * and the row's download status text. Sorted by name.
 */
public class LanguageItem implements Comparable<LanguageItem> {
    public String code;
    public String name;
    public String label;
    public String statusText = "";

    public LanguageItem(String code) {
        this(code, AppUtils.getLanguageName(code));
    }

    public LanguageItem(String code, String name) {
        this.code = code;
        this.name = name;
        this.label = name;
    }

    @Override
    public int compareTo(LanguageItem other) {
        return name.compareToIgnoreCase(other.name);
    }
}
