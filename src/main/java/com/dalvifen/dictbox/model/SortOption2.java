package com.dalvifen.dictbox.model;

/**
 * A sort choice for the bookmark screen's spinner: the shown label and the stored value
 * ("By Date", "By Word", "By Count").
 */
public class SortOption2 {
    public String label;
    public String value;

    public SortOption2(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
