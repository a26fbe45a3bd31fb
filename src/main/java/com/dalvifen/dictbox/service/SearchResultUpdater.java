/*
 * Runs on the main thread after SearchTask's background search and fills the popup's suggestion
 * list. It does so only while the search box still holds the searched text, so results for older
 * keystrokes are dropped.
 */
package com.dalvifen.dictbox.service;

import android.view.View;

import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry2;
import com.dalvifen.dictbox.WordSettings;

import java.util.List;

class SearchResultUpdater implements Runnable {
    final SearchTask task;
    final List results;


    SearchResultUpdater(SearchTask task, List searchResults) {
        this.task = task;
        this.results = searchResults;
    }

    public void run() {
        SearchTask task = this.task;
        ServiceFloating owner = task.owner;
        // Only show suggestions if the input still matches the searched text
        if (task.query.equals(owner.searchInput.getText().toString())) {
            List list = this.results;
            // An empty list gets one placeholder row carrying the query and a hint from a string
            // resource.
            if (list != null && list.size() == 0) {
                // No suggestions: show a single placeholder row
                WordEntry2 placeholder = new WordEntry2(task.query, null);
                placeholder.hint = owner.getString(2131821097);
                placeholder.checked = true;
                placeholder.detail = "";
                this.results.add(placeholder);
            }
            // The rows must be WordSettings for the array copy to succeed.
            ServiceFloating.WordListAdapter adapter = owner.new WordListAdapter(owner.getApplicationContext(),
                    R.layout.menu_cell, (WordSettings[]) this.results.toArray(new WordSettings[0]));
            owner.suggestionList.setAdapter(adapter);
            // Text equal to lastQuery was already committed by Enter or by a pick, so its
            // suggestions stay hidden.
            if (task.query.equals(owner.lastQuery)) {
                owner.suggestionList.setVisibility(View.GONE);
            } else {
                owner.suggestionList.setVisibility(View.VISIBLE);
            }
        }
    }
}
