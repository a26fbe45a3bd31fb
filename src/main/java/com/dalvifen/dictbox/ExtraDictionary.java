package com.dalvifen.dictbox;

/**
 * Online slang dictionary: meanings come from Urban Dictionary through OnlineLookup.
 */
public class ExtraDictionary extends DictionaryBase {
    public ExtraDictionary() {
        y("Urban Dictionary");
        C = "en";
        D = "en";
    }

    @Override
    public String getDictionaryName() {
        return "urbandict";
    }

    @Override
    public void lookupAsync(String word, DictionaryListener listener) {
        OnlineLookup.getInstance().lookupUrban(listener, this, word);
    }
}
