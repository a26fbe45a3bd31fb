package com.dalvifen.dictbox;

/**
 * A language of the dictionary catalogues: `name` is its id, `code` its English name and
 * `label` its native name.
 */
public class LanguageInfo {
    public String name;
    public String code;
    public String label;
}
