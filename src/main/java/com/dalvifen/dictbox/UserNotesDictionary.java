/*
 * Serves lookups from WordListManager's notes list: both d and f return the matching entry's
 * getUpdatedAt() value or null, and the name falls back to "User Notes" when B is null.
 */
package com.dalvifen.dictbox;

public class UserNotesDictionary extends DictBase{
    @Override
    public String d(String text){
        WordEntry entry = WordListManager.getInstance().notesList.findWordByWord(text);
        if (entry != null)
        {
            return entry.getUpdatedAt();
        }
        return null;
    }
    @Override
    public String f(String text){
        return d(text);
    }
    @Override
    public String k(){
        if (B != null){
            return B;
        }
        return "User Notes";
    }
    @Override
    public String getDictionaryName(){
        return "notedict";
    }
}
