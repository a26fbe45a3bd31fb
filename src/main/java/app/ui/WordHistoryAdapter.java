/*
 * Backs a list of words from one WordList, showing each word with its cached thumbnail and a check
 * mark when it is in the remembered list. load must run before the list is shown: it picks the
 * source list, takes a shallow copy of its words and sorts the copy by the SORTBY preference, so
 * sorting and reorder never change the WordList's own order, though both lists share the same
 * WordEntry objects. selectedPosition highlights one row, and getTitle reports the source list's
 * name.
 */
package app.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.ItemCountComparator;
import com.dalvifen.dictbox.model.ItemDateComparator;
import com.dalvifen.dictbox.model.TitleComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class WordHistoryAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    private String query;
    /**
     * Row drawn with the selected highlight; it starts at 0, and the list must be redrawn after it
     * changes.
     */
    public int selectedPosition;
    /**
     * Sorted shallow copy of the source list's words; stays null until load runs, and getCount
     * then returns 0.
     */
    ArrayList words;
    WordList wordList;

    public WordHistoryAdapter() {
        this.selectedPosition = 0;
        this.context = DictBoxApp.getInstance().getApplicationContext();
        this.inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
    }

    /**
     * Applies swaps in index order, with each swap seeing the ones before it: for words A, B, C
     * and newOrder 2, 0, 1, step 0 gives C, B, A, step 1 gives B, C, A and step 2 gives B, A, C.
     * An array whose length differs from the word count is ignored.
     */
    public void reorder(int[] newOrder) {
        if (newOrder != null && newOrder.length == this.words.size()) {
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
     * Reads SORTBY from the shared preferences JSON; if the key is missing, it writes By Date into
     * that object and returns By Date, so later calls find the key.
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
     * Falls back to a fixed title until load has chosen a list.
     */
    public String getTitle() {
        if (this.wordList != null) {
            return this.wordList.name;
        }
        return "Word List";
    }

    public void load(String _query, int _listType) {
        this.query = _query;
        this.wordList = null;
        // List types 10 and 7 always use the list named by the query; other types prefer
        // settingsHelper whenever it is set.
        if (_listType == 10 || _listType == 7) {
            this.wordList = WordListManager.getInstance().getOrCreateList(_query);
        } else if (DictBoxApp.getInstance().settingsHelper != null) {
            this.wordList = DictBoxApp.getInstance().settingsHelper;
        } else {
            this.wordList = WordListManager.getInstance().getOrCreateList(this.query);
        }
        // ArrayList.clone copies only the list, so the WordEntry objects remain shared with the
        // source list.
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

    @Override
    public int getCount() {
        if (this.words == null) {
            return 0;
        }
        return this.words.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the word string rather than the WordEntry, for callers that need only the text.
        return ((WordEntry) this.words.get(position)).getWord();
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.row_word_history, parent, false);
        }
        // Both branches set a background, so a recycled row never keeps a stale highlight.
        if (position == this.selectedPosition) {
            view.setBackgroundColor(this.context.getResources().getColor(R.color.wallet_holo_blue_light_selected));
        } else {
            view.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
        }
        TextView textWord = (TextView) view.findViewById(R.id.title);
        ImageView image = (ImageView) view.findViewById(R.id.icon);
        String word = ((WordEntry) this.words.get(position)).getWord();
        textWord.setText(word);
        DictionaryLookup.getInstance().prepare();
        String imagePath = ImageSearch.getThumbPath(word);
        File imgFile = new File(imagePath);
        // An existing thumbnail is decoded synchronously at full size on every bind.
        if (imgFile.exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
            image.setVisibility(View.VISIBLE);
        } else {
            // Without a thumbnail file, the loading drawable is shown in the icon.
            image.setImageDrawable(this.context.getResources().getDrawable(R.drawable.img_loading));
        }
        ImageView checkImageView = (ImageView) view.findViewById(R.id.check);
        // Visibility is set in both branches, because recycled rows may still show another word's
        // check mark.
        if (WordListManager.getInstance().rememberedList.containsWord(word)) {
            checkImageView.setVisibility(View.VISIBLE);
        } else {
            checkImageView.setVisibility(View.GONE);
        }
        return view;
    }
}
