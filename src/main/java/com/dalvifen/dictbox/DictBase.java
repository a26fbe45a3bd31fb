/*
 * Base for the app's dictionaries on top of StarDict, adding an entry list while order and enable
 * state live in the DictionaryLookup singleton and the app preferences rather than in fields.
 * Sorting compares the positions dictOrder gives, and both constructors run localizeNames right
 * after the StarDict constructor.
 */
package com.dalvifen.dictbox;

import com.googlecode.toolkits.stardict.StarDict;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DictBase extends StarDict implements Comparable  {
    List entries = new ArrayList();
    /**
     * Sorts ascending by dictOrder: positions 2 and 5 give -3, so this dictionary sorts first.
     */
    public int compareWith(DictBase another) {
        int r1 = DictionaryLookup.getInstance().dictOrder(this);
        int r2 = DictionaryLookup.getInstance().dictOrder(another);
        return r1 - r2;
    }

    public List getEntries() {
        return entries;
    }

    public int getPosition()
    {
        return DictionaryLookup.getInstance().dictOrder(this);
    }

    public String getDisplayName()
    {
        // This name is also the preference key setDisplayOrder writes, so a change in what
        // orderKey returns changes where the order is stored.
        return DictionaryLookup.getInstance().orderKey(this.l());
    }

    public boolean isReadOnly()
    {
        return false;
    }
    public DictBase()
    {
        super();
        localizeNames();
    }
    public DictBase(String dictionaryName, boolean isZipMode)
    {
        super(dictionaryName, isZipMode);
        localizeNames();
    }
    public boolean isDisabled(){
        return DictionaryLookup.getInstance().isDictDisabled(l());
    }
    public void setEntries(List entries) {
        this.entries = entries;
    }
    public void setDisplayOrder(Integer order)
    {
        if (order == null) {
            DictBoxApp.putPreference(getDisplayName(), null);
        }
        else {
            DictBoxApp.putPreference(getDisplayName(), order);
        }
    }
    public void setDisabled(boolean disabled){
        DictionaryLookup.getInstance().setDictDisabled(this, disabled);
    }
    /**
     * Runs only when the app language is exactly "vi" and the default locale's language contains
     * "vi"; then each of eight English phrases in k() is replaced and the result handed to y(),
     * one phrase at a time.
     */
    void localizeNames(){
        if (k() == null)
            return;
        String displayLang = Locale.getDefault().getLanguage();
        if (DictBoxApp.getInstance().getAppLanguage().equals("vi") && displayLang.indexOf("vi") >= 0)
        {
            y(k().replace("English Vietnamese Dictionary", "Anh Việt"));
            y(k().replace("Vietnamese English Dictionary", "Việt Anh"));
            y(k().replace("English Dictionary", "Anh Anh"));
            y(k().replace("Vietnamese - Vietnamese", "Việt Việt"));
            y(k().replace("Image Search", "Hình Ảnh"));
            y(k().replace("User Notes", "Ghi Chú"));
            y(k().replace("English to Vietnamese with Synonyms", "AV Tóm Tắt"));
            y(k().replace("Vietnamese to English with Synonyms", "VA Tóm Tắt"));

        }
    }

    @Override
    public int compareTo(Object another) {
        // A non-DictBase argument throws ClassCastException from the cast.
        return compareWith((DictBase) another);
    }
}
