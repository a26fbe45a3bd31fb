package com.dalvifen.dictbox.model;

/**
 * One option of the dictionary title menu: the label shown, the action number handled by the
 * caller, and the id of the dictionary it applies to.
 */
public class DictionaryItem {
    public String name;
    public int action;
    public String dictId;

    public DictionaryItem(String name, int action, String dictId) {
        this.name = name;
        this.action = action;
        this.dictId = dictId;
    }
}
