/*
 * Takes the HTML that d(word) gives, picks its first .pos-body element with Jsoup and inserts a
 * <br> after each .runon element inside it, returning that element's HTML.
 */
package com.dalvifen.dictbox;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DefinitionDictionary extends DictBase{

    public DefinitionDictionary(String dictionaryName, boolean isZipMode) {
        super(dictionaryName, isZipMode);
    }
    public String getDefinitionHtml(String word){
        String html = d(word);
        String outHtml = "";
        if (html != null){
            Document doc = Jsoup.parse(html);
            Element dpBody = doc.select(".pos-body").first();
            if (dpBody != null){
                Elements spans = dpBody.select(".runon");
                int counter  = spans.size();
                for (int  i = 0;i< spans.size();i++){
                    Element span1 =  spans.get(i);
                    span1.after("<br>");
                }
                // The result stays empty when d(word) gives null, no .pos-body exists, or it holds
                // no .runon element: a body with two .runon elements comes back with two breaks,
                // one with none gives "".
                if (counter > 0){
                    outHtml = dpBody.toString();
                }
            }
        }
        return outHtml;

    }
}
