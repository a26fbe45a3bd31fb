/*
 * Builds the full set of word lists: four fixed lists (Remembered, Bookmarks, History, Notes)
 * followed by the entries that WordListManager reports. Each list is loaded by its listName and
 * then renamed from its SortOption.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;

import java.util.ArrayList;
import java.util.List;

public class DefaultLists {
    @Expose
    @SerializedName("lists")
    public List<WordList> lists;

    public DefaultLists(boolean excludeEmptyLocalFiles) {

        this.lists = new ArrayList<WordList>();
        List<SortOption> list = new ArrayList<SortOption>();
        list.add(new SortOption("Remembered", "Remembered", 8));
        list.add(new SortOption("Bookmarks", "Bookmarks", 1));
        list.add(new SortOption("History", "History", 4));
        list.add(new SortOption("Notes", "Notes", 6));
        list.addAll(WordListManager.getInstance().getWordListInfo());

        for (SortOption entry: list){
            // Each loaded list has its fileName and name overwritten from the option, so whatever
            // names the stored list carries are replaced; a null list from loadList would throw
            // here.
            WordList word = WordListManager.getInstance().loadList(entry.listName);
            word.fileName = entry.listName;
            word.name = entry.title;
            this.lists.add(word);

        }




    }
}
