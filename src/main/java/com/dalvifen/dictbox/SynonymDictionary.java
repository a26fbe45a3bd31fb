/*
 * Reshapes a word's stored HTML into synonym markup with Jsoup: each method takes the first block
 * of one class and joins the class items inside each synonym group with commas. The result is that
 * block's HTML, or an empty string when d(word) gives null or the block is missing.
 */
package com.dalvifen.dictbox;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SynonymDictionary extends DictBase{

    public SynonymDictionary(String dictionaryName, boolean isZipMode) {
        super(dictionaryName, isZipMode);
    }
    public String getSynonymHtml(String word){
        String html = d(word);
        String outHtml = "";
        if (html != null){
            Document doc = Jsoup.parse(html);
            Element dpBody = doc.select(".gt-cd-mmd").first();
            if (dpBody != null){
                Elements spanSyns = dpBody.select(".gt-def-synonym");
                for (Element spanSyn:spanSyns) {
                    Elements clss = spanSyn.select(".gt-cd-cl");
                    int count = 0;
                    for (Element cls: clss){
                        // Every item after the first gets ", " before its trimmed HTML: items
                        // "big", "large", "huge" become "big", ", large", ", huge", which read as
                        // one list.
                        if (count > 0){
                            cls.html(", " + cls.html().trim());
                        }
                        count ++;
                    }
                }
                // Returned even when no .gt-def-synonym group was found, unlike getSynonymSpans.
                outHtml = dpBody.toString();
            }
        }
        return outHtml;

    }
    public String getSynonymSpans(String word){
        String html = d(word);
        String outHtml = "";
        if (html != null){
            Document doc = Jsoup.parse(html);
            Element dpBody = doc.select(".gt-cd-mss").first();
            if (dpBody != null){
                Elements spanSyns = dpBody.select(".gt-syn-span");
                int counter  = spanSyns.size();
                for (Element span1:spanSyns){
                    Elements clss = span1.select(".gt-cd-cl");
                    int count = 0;
                    for (Element cls: clss){
                        if (count > 0){
                            cls.html(", " + cls.html().trim());
                        } else {
                            // The first item of each group gets the class "bold" instead of a
                            // comma.
                            cls.addClass("bold");
                        }
                        count ++;
                    }
                }
                // With no .gt-syn-span group the result stays empty.
                if (counter > 0){
                    outHtml = dpBody.toString();
                }
            }
        }
        return outHtml;

    }
}
