package com.dalvifen.dictbox.model;

/**
 * A promoted app row: its title, icon url, package id and store link.
 */
public class ImageItem {
    public String title;
    public String iconUrl;
    public String bundleId;
    public String targetUrl;
}
