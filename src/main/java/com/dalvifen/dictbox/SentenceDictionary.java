/*
 * Sentence-example dictionary: for a word it collects up to six stored keys that contain the word
 * as a whole word and renders each key with its value as HTML list items, the value's list items
 * colored dark green.
 */
package com.dalvifen.dictbox;

import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SentenceDictionary extends DictBase{

    public SentenceDictionary(String dictionaryName, boolean isZipMode) {
        super(dictionaryName, isZipMode);
    }
    private String buildSentenceHtml(String sentence){

        // Falls back to "en" for the lang attribute when C is null.
        String lang = "en";
        if (C != null)
        {
            lang = C;
        }
        String result = String.format("<div class='sents'><div class='sent' lang='%s'>\u2022&nbsp; %s<input class='b-sspk'/></div></div>", lang, sentence);
        return result;
    }

    public String colorizeListItems(String html){
        Document doc = Jsoup.parse(html);
        Elements divs = doc.select("li");
        for (Element div:divs){
            div.attr("style", "color:#006400");
        }
        // Jsoup wraps parsed fragments in html and body, so body().html() returns just the
        // content.
        html = doc.body().html();
        return html;
    }

    @Override
    public String f(String word) {
        String html = "";
        List<String> list = super.j(word, true);
        int count = 0;
        for (String key:list){
            // The word is quoted so that its characters are matched literally in the regex, and
            // it must not stand next to a letter, digit or underscore.
            String pattern = String.format(".*(?<![\\p{L}\\p{N}_])%s(?![\\p{L}\\p{N}_]).*", Pattern.quote(word.toLowerCase()));
            try {
                // A key passes if it holds the word as a whole word, ignoring case, or equals it:
                // for "run", "i run fast" and "re-run it" match, "he runs" does not.
                if (key.toLowerCase().matches(pattern) || key.equalsIgnoreCase(word)){
                    String value = super.f(key);
                    if (value == null)
                        continue;
                    html += String.format("<ul><li>%s %s </li></ul>", buildSentenceHtml(key), colorizeListItems(value));
                    count++;
                    // Stops after six matches; with no match the method returns null rather than
                    // an empty string.
                    if (count >= 6)
                        break;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        if (html.length() == 0)
            return null;

        return html;
    }
}
