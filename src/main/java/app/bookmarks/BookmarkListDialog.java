/*
 * Lists the Bookmarks and Remembered entries plus every word list stored under wordlist-info in
 * the shared preferences, and reports the chosen row through CopyListener. onCreateView builds the
 * items list and gives that same list to MixedContentAdapter, so a row position in onItemClick
 * indexes straight into items. Callers set the query, the word-list mode, copyMode, bookmarksFirst
 * and the listener before the dialog is shown, because onCreateView reads them only when it builds
 * the view.
 */
package app.bookmarks;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ui.MixedContentAdapter;

import com.google.android.gms.ads.nativead.NativeAd;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SortOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkListDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    MixedContentAdapter adapter;
    private NativeAd nativeAd;

    /**
     * When true, a click reports the row together with the query instead of as a plain selection.
     */
    public boolean copyMode = false;
    protected String query = "";
    protected boolean includeWordLists = false;
    protected String wordListName = "";
    protected CopyListener listener;
    protected List items;
    public boolean bookmarksFirst = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(this.query);

        int pad = (int) AppUtils.dpToPx(16);

        TextView title = (TextView) getDialog().findViewById(android.R.id.title);
        if (title != null) {
            title.setPadding(pad,pad,pad,pad);
            title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }


        View view = inflater.inflate(R.layout.contextlistdialog_layout, container, false);

        ListView listView = view.findViewById(R.id.listView1);
        listView.setOnItemClickListener(this);

        // Rebuilt on every onCreateView, so the rows show the word lists that are in preferences
        // at that time.
        this.items = new ArrayList();
        // When word lists are included, bookmarksFirst only sets the order of Bookmarks and
        // Remembered, and no ad, create or edit rows are added. Otherwise the order is Bookmarks,
        // Remembered, an optional ad row, the word lists, then the rows of type 6 and 3.
        if (includeWordLists) {
            if (bookmarksFirst) {
                items.add(new SortOption(getString(R.string.Bookmarks), "Bookmarks", 1));
                items.add(new SortOption(getString(R.string.Remembered), "Remembered", 8));
            } else {
                items.add(new SortOption(getString(R.string.Remembered), "Remembered", 8));
                items.add(new SortOption(getString(R.string.Bookmarks), "Bookmarks", 1));
            }
            items.addAll(loadWordLists());
        } else {
            items.add(new SortOption(getString(R.string.Bookmarks), "Bookmarks", 1));
            items.add(new SortOption(getString(R.string.Remembered), "Remembered", 8));

            // add ad
            if (nativeAd != null) {
                SortOption adOption = new SortOption("", "", 11);
                items.add(adOption);
            }
            items.addAll(loadWordLists());
            items.add(new SortOption(getString(R.string.CreateList), "", 6));
            items.add(new SortOption(getString(R.string.edit_word_lists), "", 3));
        }
        adapter = new MixedContentAdapter(this.items);

        adapter.query = query;


        if (nativeAd != null) {
            adapter.setNativeAd(nativeAd);
        }

        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including the dismiss at the end of onItemClick, and always
        // passes the fixed source name BookmarkDialog.
        if (listener != null) {
            listener.onDismissed("BookmarkDialog");
        }
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

        SortOption bark = (SortOption)items.get(position);
        // ad rows are not selectable
        if (bark != null && bark.type == 11) {
            // Returning before dismiss keeps the dialog open and sends nothing to the listener.
            return;
        }

        DictBoxApp.logSelectContent("bookmarklist", bark.title,"");


        if (listener != null) {
            if (copyMode) {
                // In copy mode a null or empty query reports nothing, but the dialog is still
                // dismissed below.
                if (query != null && query.length() > 0) {
                    listener.onItemQueried( (SortOption)items.get(position), this.query);
                }
            } else {
                listener.onItemSelected((SortOption) items.get(position));
            }
        }
        dismiss();
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // When deviceType is 0 the width is -1, which window layout params treat as MATCH_PARENT;
        // otherwise the width is a fixed 400dp.
        float margin =  (AppUtils.deviceType == 0) ? -1 : AppUtils.dpToPx(400);

        window.setLayout((int) margin, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    public void setListener(CopyListener listener) {
        this.listener = listener;
    }

    public JSONArray getWordListInfo() {
        JSONArray json = new JSONArray();
        // If the wordlist-info key is missing or is not an array, the empty array stays, so
        // loadWordLists returns an empty list.
        try {
            json = DictBoxApp.getPreferencesJson().getJSONArray("wordlist-info") ;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public List loadWordLists() {
        List lists = new ArrayList();
        JSONArray arr = this.getWordListInfo();
        for (int i=0;i<arr.length();i++) {
            // Each JSON entry becomes a SortOption built from that object and is then set to type
            // 2, whatever type the stored object holds.
            JSONObject obj = (JSONObject)arr.opt(i);
            SortOption bark = new SortOption(obj);
            bark.type = 2;
            lists.add(bark);
        }
        return lists;
    }

    public void setIncludeWordLists(boolean include) {
        this.includeWordLists = include;
    }
    public void setQuery(String q) {
        this.query = q;
    }
    public void setWordList(String name) {
        // Naming a word list also turns on includeWordLists, so onCreateView builds the word-list
        // layout.
        this.includeWordLists = true;
        this.wordListName = name;
    }

    public interface CopyListener {
        void onItemCopied(SortOption bark) ;
        void onItemQueried(SortOption bark, String query);
        void onItemSelected(SortOption bark) ;
        void onDismissed(String source);
    }
}
