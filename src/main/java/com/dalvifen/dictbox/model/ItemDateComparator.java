/*
 * Sorts WordSettings by getTitle in reverse string order, and compares equal titles by word
 * through TitleComparator.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordSettings;

import java.util.Comparator;

public class ItemDateComparator  implements Comparator {

    public int compareByDate(WordSettings a, WordSettings b) {
        // Comparing b to a reverses the order, so "B" sorts before "A"; a null title throws.
        int what = b.getTitle().compareTo(a.getTitle());
        if (what ==0){
            TitleComparator titleComparator = new TitleComparator();
            return titleComparator.compareByTitle(a,b);
        }
        return what;
    }
    @Override
    public int compare(Object o1, Object o2) {
        return compareByDate((WordSettings) o1, (WordSettings) o2);
    }
}
