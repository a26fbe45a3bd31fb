package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordSettings;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts by word using the default-locale Collator.
 */
public class TitleComparator implements Comparator {

    public int compareByTitle(WordSettings a, WordSettings b) {
        Collator collator = Collator.getInstance();
        // Null entries and entries with a null word sort first and compare equal to each other.
        boolean aNull = a == null || a.getWord() == null;
        boolean bNull = b == null || b.getWord() == null;
        if (aNull || bNull){
            return aNull == bNull ? 0 : (aNull ? -1 : 1);
        }
        return collator.compare(a.getWord(), b.getWord());
    }
    @Override
    public int compare(Object o1, Object o2) {
        return compareByTitle((WordSettings) o1, (WordSettings) o2);
    }
}
