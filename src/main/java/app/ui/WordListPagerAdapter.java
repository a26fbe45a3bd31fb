/*
 * Pager form of the word-history list: load picks a WordList, copies and sorts its words by the
 * SORTBY preference, and each page is a new FlashCardFragment for one word. reorder acts only when
 * the adapter was built as reorderable. highlightPending is a one-shot flag that the next fragment
 * created takes as skipReload before it is cleared.
 */
package app.ui;

import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.bookmarks.FlashCardFragment;
import app.bookmarks.SafePagerAdapter;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.ItemCountComparator;
import com.dalvifen.dictbox.model.ItemDateComparator;
import com.dalvifen.dictbox.model.TitleComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class WordListPagerAdapter extends SafePagerAdapter {
    public boolean autoSelect;
    /**
     * Set by callers; getItem passes it to the next fragment it builds and then resets it to
     * false.
     */
    public boolean highlightPending;
    LayoutInflater inflater;
    /**
     * Fixed at construction; when false, reorder never changes the word order.
     */
    boolean reorderable;
    private String query;
    ArrayList words;
    WordList wordList;

    public WordListPagerAdapter(FragmentManager fm, boolean reorderable) {
        super(fm);
        autoSelect = false;
        this.highlightPending = false;
        this.reorderable = false;
        this.reorderable = reorderable;
        this.inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
    }

    @Override
    public int getCount() {
        if (this.words == null) {
            return 0;
        }
        return this.words.size();
    }

    @Override
    public Fragment getItem(int position) {
        FlashCardFragment frag = new FlashCardFragment();
        // The flag is consumed by whichever fragment getItem builds next, so every later fragment
        // gets false until a caller sets it again.
        frag.skipReload = this.highlightPending;
        this.highlightPending = false;
        frag.dictIndex = position;
        frag.word = ((WordEntry) this.words.get(position)).getWord();
        // A null word becomes an empty string, so the fragment never gets null.
        if (frag.word == null) {
            frag.word = "";
        }
        return frag;
    }

    public void reorder(int[] newOrder) {
        // Same swap sequence as in the history list: words A, B, C with newOrder 2, 0, 1 end up as
        // B, A, C. Nothing happens when the adapter is not reorderable or the lengths differ.
        if (newOrder != null && this.reorderable && newOrder.length == this.words.size()) {
            int count = this.words.size();
            for (int i = 0; i < count; i++) {
                if (newOrder[i] < count && newOrder[i] != i) {
                    WordEntry temp = (WordEntry) this.words.get(newOrder[i]);
                    this.words.set(newOrder[i], (WordEntry) this.words.get(i));
                    this.words.set(i, temp);
                }
            }
        }
    }

    /**
     * Returns the stored SORTBY value; when it is missing, writes By Date into the preferences
     * JSON and returns that.
     */
    public String getSortOrder() {
        if (DictBoxApp.getPreferencesJson().has("SORTBY")) {
            return DictBoxApp.getPreferencesJson().optString("SORTBY");
        }
        try {
            DictBoxApp.getPreferencesJson().put("SORTBY", "By Date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "By Date";
    }

    /**
     * Returns an empty string past the end instead of throwing; load must have run first so that
     * words is non-null.
     */
    public String getWordAt(int i) {
        if (this.words.size() > i) {
            return ((WordEntry) this.words.get(i)).getWord();
        }
        return "";
    }

    /**
     * Returns the adapter's own sorted list rather than a copy, so changes a caller makes also
     * change the pages.
     */
    public ArrayList getWords() {
        return this.words;
    }

    public void load(String _query, int _listType) {
        this.query = _query;
        this.wordList = null;
        // Only type 10 picks the list named by the query outright; every other type prefers
        // settingsHelper when it is set.
        if (_listType == 10) {
            this.wordList = WordListManager.getInstance().getOrCreateList(_query);
        } else if (DictBoxApp.getInstance().settingsHelper != null) {
            this.wordList = DictBoxApp.getInstance().settingsHelper;
        } else {
            this.wordList = WordListManager.getInstance().getOrCreateList(this.query);
        }
        // Shallow copy: sorting and reordering leave the source list's order alone, but the
        // WordEntry objects are shared.
        this.words = (ArrayList) ((ArrayList) this.wordList.words).clone();
        // Any SORTBY value other than By Count or By Word keeps the date comparator.
        Comparator comparator = new ItemDateComparator();
        if (getSortOrder().equals("By Count")) {
            comparator = new ItemCountComparator();
        }
        if (getSortOrder().equals("By Word")) {
            comparator = new TitleComparator();
        }
        Collections.sort(this.words, comparator);
    }
}
