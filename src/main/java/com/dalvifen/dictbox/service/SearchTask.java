/*
 * Runs the suggestion search for the trimmed query on the worker thread that searchWord starts,
 * then posts a SearchResultUpdater to the main looper because views may only be touched there.
 */
package com.dalvifen.dictbox.service;

import android.os.Handler;
import android.os.Looper;

import com.dalvifen.dictbox.DictionaryLookup;

import java.util.List;

class SearchTask implements Runnable {
    final ServiceFloating owner;
    final String query;

    SearchTask(ServiceFloating parent, String text) {
        this.owner = parent;
        this.query = text;
    }

    public void run() {
        List searchResults = DictionaryLookup.getInstance().searchSuggestions(this.query.trim(), null);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new SearchResultUpdater(SearchTask.this, searchResults));
    }
}
