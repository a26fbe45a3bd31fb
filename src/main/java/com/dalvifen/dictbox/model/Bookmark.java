/*
 * Bookmark holds one saved page: its name, url, notes, a count starting at 1 and two creation
 * timestamps. The fields marked @Expose are what Gson reads and writes. Equality, hashing and
 * ordering all use the url alone, so two bookmarks with the same url but different names are
 * equal. SiteList relies on this when it checks for duplicates and removes items.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Bookmark implements SiteItem, Comparable {

    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("notes")
    public String notes;
    @Expose
    @SerializedName("count")
    public int count = 1;
    @Expose
    @SerializedName("creation-date-ext")
    public String creationDateExt;

    @Expose
    @SerializedName("creation-date")
    public String creationDate;
    private boolean hidden;
    public boolean selected = false;


    @Override
    public String toString() {
        return "(title: " + name + " | date: " + creationDate + ")";

    }

    @Override
    public boolean equals(Object obj) {
        // A null or non-Bookmark argument returns false, and a null
        // url throws NullPointerException.
        if (!(obj instanceof Bookmark)) {
            return false;
        }
        Bookmark s = (Bookmark) obj;
        return s.url.equals(this.url);
    }

    @Override
    public int hashCode() {
        // Hashes the url so that hashing agrees with equals; a null url throws here too.
        return this.url.hashCode();
    }

    public int compareUrl(Bookmark b) {
        // Plain String.compareTo on the urls, so the order is by character code and not by locale;
        // a null url on either side throws.
        return this.url.compareTo(b.url);
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not a Bookmark throws ClassCastException.
        return compareUrl((Bookmark) o);
    }

    public Bookmark(String name, String url) {

        hidden = false;
        selected = false;
        count = 1;

        this.name = name;
        this.url = url;

        Date now = new Date();
        // Both stamps come from the same Date, so the second stamp is the first one plus a
        // three-digit millisecond suffix.
        this.creationDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(now);
        this.creationDateExt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(now);


    }

    @Override
    public String getCreationDate() {

        // JSON without "creation-date-ext" leaves that field null, and the second-precision stamp
        // is used instead; if both stamps are null the result is an empty string.
        if (creationDateExt != null && !creationDateExt.equals("")) {
            return creationDateExt;
        }
        if (creationDate != null) {
            return creationDate;
        }

        return "";

    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public String url() {
        return this.url;
    }

}
