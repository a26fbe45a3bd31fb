package com.dalvifen.dictbox.model;

/**
 * A saved web page row (history or bookmark) as the site lists show it.
 */
public interface SiteItem {
    String name();

    String url();

    String getCreationDate();
}
