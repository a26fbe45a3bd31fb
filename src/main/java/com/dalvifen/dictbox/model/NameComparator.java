/*
 * Sorts SiteItems by name() with the default-locale Collator, so the order follows locale rules
 * rather than character codes.
 */
package com.dalvifen.dictbox.model;

import java.text.Collator;
import java.util.Comparator;

public class NameComparator implements Comparator {

    public int compareByName(SiteItem a, SiteItem b) {
        Collator collator = Collator.getInstance();
        return collator.compare(a.name(), b.name());
    }
    @Override
    public int compare(Object o1, Object o2) {
        return compareByName((SiteItem) o1, (SiteItem) o2);
    }
}
