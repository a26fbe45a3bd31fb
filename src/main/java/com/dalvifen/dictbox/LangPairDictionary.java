package com.dalvifen.dictbox;

/**
 * Online encyclopedia entry for a word in one language, looked up through OnlineLookup; from and to
 * name the language pair it was set up for.
 */
public class LangPairDictionary extends DictionaryBase {
    public String from;
    public String to;

    public LangPairDictionary(String lang, String from, String to) {
        y("Wikipedia");
        C = lang;
        D = lang;
        this.from = from;
        this.to = to;
    }

    @Override
    public String getDictionaryName() {
        return "wikipedia";
    }

    @Override
    public void lookupAsync(String word, DictionaryListener listener) {
        OnlineLookup.getInstance().lookupWikipedia(listener, this, word);
    }
}
