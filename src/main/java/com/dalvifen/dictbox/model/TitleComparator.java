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
        // Any null returns -1 whichever side it is on, so the order is not symmetric and sorts may
        // behave unpredictably.
        if (a == null || b == null || a.getWord() == null || b.getWord() == null){
            return -1;
        }
        return collator.compare(a.getWord(), b.getWord());
    }
    @Override
    public int compare(Object o1, Object o2) {
        return compareByTitle((WordSettings) o1, (WordSettings) o2);
    }
}
