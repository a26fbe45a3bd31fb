/*
 * Keeps BookmarkListDialog's click handling and listener but builds its own list of copy targets:
 * History, Bookmarks, Remembered and every stored word list, each left out when it matches
 * sourceList, followed by a row for a new list. Because items is replaced here, the parent's
 * onItemClick indexes into this filtered list, shown with SimpleWordListAdapter.
 */
package app.bookmarks;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.SimpleWordListAdapter;

import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SortOption;

import java.util.ArrayList;
import java.util.List;

public class CopyToWordListDialog extends BookmarkListDialog {
    String logTag = "CopyToWordListDialog";
    /**
     * Set by the caller before the dialog is shown, and compared by exact, case-sensitive match
     * against the fixed list names and each word list's name.
     */
    public String sourceList = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(getString(R.string.copy_to));

        TextView title = (TextView) getDialog().findViewById(android.R.id.title);
        if (title != null) {
            title.setPadding(15,15,15,15);
            title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        View view = inflater.inflate(R.layout.contextlistdialog_layout, container, false);

        ListView listView = view.findViewById(R.id.listView1);
        listView.setOnItemClickListener(this);
        items = new ArrayList();

        if (!this.sourceList.equals("History")) {
            items.add(new SortOption(getString(R.string.dbsHistory), "History", 4));
        }
        if (!this.sourceList.equals("Bookmarks")) {
            items.add(new SortOption(getString(R.string.Bookmarks), "Bookmarks", 1));
        }
        if (!this.sourceList.equals("Remembered")) {
            items.add(new SortOption(getString(R.string.Remembered), "Remembered", 8));
        }
        List wordLists = loadWordLists();
        for (int i=0;i<wordLists.size(); i++) {
            // Drops the word list whose name equals sourceList; e.g. copying from a list named
            // Verbs leaves out Verbs but keeps all the others.
            if (!((SortOption)wordLists.get(i)).listName.equals(this.sourceList)) {
                items.add((SortOption)wordLists.get(i));
            }
        }
        items.add(new SortOption(getString(R.string.NewWordList), "NewList", 9));

        SimpleWordListAdapter adapter = new SimpleWordListAdapter(this.items);
        listView.setAdapter(adapter);
        return view;
    }

}
