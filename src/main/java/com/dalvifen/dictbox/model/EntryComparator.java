package com.dalvifen.dictbox.model;

import java.util.Comparator;

/**
 * Orders site items by creation date, newest first.
 */
public class EntryComparator implements Comparator {

    public int compareByDate(SiteItem a, SiteItem b) {
        return b.getCreationDate().compareTo(a.getCreationDate());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDate((SiteItem) o1, (SiteItem) o2);
    }
}
