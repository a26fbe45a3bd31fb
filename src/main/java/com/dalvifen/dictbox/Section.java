package com.dalvifen.dictbox;

import java.util.List;

/**
 * One dictionary's answer for a word: its meaning, the dictionary it came from and the meanings of
 * related words.
 */
public class Section {
    public String title;
    public String body;
    public DictBase source;
    public List subSections;
    public String searchKey;

    /**
     * The body followed by each related word's title and meaning.
     */
    public String buildHtml() {
        StringBuilder html = new StringBuilder(body == null ? "" : body);
        if (subSections != null) {
            for (Object o : subSections) {
                Section sub = (Section) o;
                html.append("<div class='sub'><b>").append(sub.title).append("</b><br>").append(sub.body).append("</div>");
            }
        }
        return html.toString();
    }
}
