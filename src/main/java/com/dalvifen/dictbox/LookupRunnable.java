package com.dalvifen.dictbox;

import java.util.List;

/**
 * Finds the dictionary words that start with the typed text off the UI thread, then shows them as
 * the activity's result list.
 */
public class LookupRunnable implements Runnable {
    final MainActivity activity;
    final String word;

    public LookupRunnable(MainActivity activity, String word) {
        this.activity = activity;
        this.word = word;
    }

    @Override
    public void run() {
        final List words = DictionaryLookup.getInstance().searchSuggestions(word.trim(), null);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.items = words;
                activity.reloadWordAdapter();
            }
        });
    }
}
