package com.dalvifen.dictbox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A plain data object representing a single vocabulary word entry.
 */
public class WordEntry implements Comparable, WordSettings {

    @Expose
    @SerializedName("word")
    public String word;

    @Expose
    @SerializedName("meaning")
    public String meaning;

    @Expose
    @SerializedName("count")
    public int count = 1;

    @Expose
    @SerializedName("source-lang")
    public String sourceLang;

    @Expose
    @SerializedName("bing-trans")
    public String bingTrans;

    @Expose
    @SerializedName("dest-lang")
    public String destLang;

    @Expose
    @SerializedName("creation-date")
    public String creationDate;

    @Expose
    @SerializedName("creation-date-ext")
    public String creationDateExt;

    @Expose
    @SerializedName("notes")
    public String notes;

    private boolean checked = false;
    public boolean starred = false;

    /**
     * Parses a creation-date string formatted as {@code "yyyy-MM-dd-HH-mm-ss"} into a {@link Date}.
     *
     * @param dateStr the creation date string to parse
     * @return the parsed {@link Date}, or {@code null} if parsing fails
     */
    public static Date parseCreationDate(String dateStr) {
        // A new formatter is built per call because SimpleDateFormat keeps mutable parse state and
        // is not shared between threads here.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        try {
            return dateFormat.parse(dateStr);
        } catch (ParseException e) {
            // Callers must treat null as "unparseable"; a string without the seconds field such as
            // "2020-01-02-03-04" does not parse.
            return null;
        }
    }

    /**
     * Initializes a new {@code WordEntry} with the given word and the current timestamp
     * as both {@link #creationDate} and {@link #creationDateExt}.
     *
     * @param word the word string to store in this entry
     */
    public WordEntry(String word) {
        this.word = word;
        if (word == null) {
            this.word = "";
        }
        // Both stamps come from one Date so creationDate is always the prefix of creationDateExt,
        // e.g. "…-12-30-45" and "…-12-30-45-120".
        Date date = new Date();
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        creationDate = dateFormat1.format(date);

        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        creationDateExt = dateFormat2.format(date);
    }

    // =========================================================================
    // WordSettings Access Methods Conform
    // =========================================================================
    @Override
    public String getTitle() {
        // The millisecond stamp is preferred so two entries added within the same second still get
        // distinct titles; removeMatchingWord matches a path against this value.
        if (creationDateExt != null && !creationDateExt.equals("")) {
            return creationDateExt;
        }

        if (creationDate != null) {
            return creationDate;
        }

        return "";
    }

    @Override
    public String getSubtitle() {
        return sourceLang == null ? "" : sourceLang;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getSource() {
        return destLang == null ? "" : destLang;
    }

    @Override
    public String getWord() {
        return word == null ? "" : word;
    }

    @Override
    public String getDefinition() {
        return meaning == null ? "" : meaning;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public String getUpdatedAt() {
        // Returns the notes text, or "" when notes are null or empty; getNotesHtml and updateWord
        // test for "" through this method.
        if (notes != null && !notes.equals("")) {
            return notes;
        }
        return "";
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String getLanguage() {
        // Falls back to meaning when there are no notes, and to "" when both are null.
        if (notes != null && notes.length() > 0) {
            return notes;
        }

        if (meaning != null) {
            return meaning;
        }

        return "";
    }

    // =========================================================================

    @Override
    public void setEnabled(boolean bChecked) {
        checked = bChecked;
    }

    @Override
    public boolean isSelected() {
        return starred;
    }

    @Override
    public boolean isEnabled() {
        return checked;
    }

    @Override
    public boolean isFavorite() {
        return checked;
    }

    @Override
    public int compareTo(Object obj) {
        int ret;
        WordEntry fi = (WordEntry) obj;
        ret = compareWord(fi);
        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        // Casts without a type check, so comparing with a non-WordEntry throws ClassCastException;
        // null languages compare equal to "" through getSubtitle and getSource.
        WordEntry w = (WordEntry) obj;
        if (w.word != null && word != null) {
            if (w.word.equals(word)) {
                if (w.getSubtitle().equals(getSubtitle()) && w.getSource().equals(getSource())) {
                    r = true;
                }
            }
        }
        return r;
    }

    @Override
    public int hashCode() {
        // Hashes on word only, which stays consistent with equals because equal entries always
        // have equal words; the constructor turns a null word into "".
        return word.hashCode();
    }

    /**
     * Compares this entry's word with another entry's word using lexicographic ordering.
     *
     * @param entry the other {@link WordEntry} to compare against
     * @return a negative integer, zero, or a positive integer as this word sorts before,
     *         equal to, or after the other; returns {@code -1} if either word is {@code null}
     */
    public int compareWord(WordEntry entry) {
        if (word != null && entry.word != null) {
            return word.compareTo(entry.word);
        }

        // With a null word neither order is consistent, since both a.compareWord(b) and
        // b.compareWord(a) give -1.
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("(word: ").append(word).append(" | date: ").append(creationDate).append(")");

        return builder.toString();
    }

    /**
     * Returns the notes content formatted as an HTML snippet suitable for embedding in a web view.
     *
     * @return an HTML-formatted notes string, or {@code ""} if no notes are present
     */
    public String getNotesHtml() {
        if (getUpdatedAt().equals("")) {
            return "";
        }

        // notes is known to be non-empty here because getUpdatedAt returned something other than
        // "".
        String html = "\t" + notes.replace("\n", "<br/>");

        return html;
    }

    /**
     * Returns a serializable {@link java.util.Map} representation of this entry,
     * containing the word, count, creation date, and notes (if present).
     *
     * @return the entry as a Map
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("word", word);
        map.put("count", count);
        // Only word, count, creation date and notes are carried; language fields and meaning are
        // left out of remove events.
        map.put("creation-date", creationDate);

        if (notes != null && notes.length() > 0) {
            map.put("notes", notes);
        }

        return map;
    }
}
