/*
 * Sorts WordSettings by count, highest first, and breaks equal counts by word through
 * TitleComparator's locale collation.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordSettings;

import java.util.Comparator;

public class ItemCountComparator  implements Comparator {

    public int compareByCount(WordSettings a, WordSettings b) {
        // b minus a puts larger counts first; counts 5 and 2 give -3, so the entry with 5 sorts
        // ahead.
        int what = b.getCount()-a.getCount();
        if (what ==0){
            TitleComparator titleComparator = new TitleComparator();
            return titleComparator.compareByTitle(a,b);
        }
        return what;
    }
    @Override
    public int compare(Object o1, Object o2) {
        return compareByCount((WordSettings) o1, (WordSettings) o2);
    }
}
