/*
 * Cuts the parent dialog's list down to the dbsHistory and dbsBookmark rows, leaves out whichever
 * one sourceList names, and shows them with SimpleWordListAdapter. Clicks still go through
 * BookmarkListDialog.onItemClick, which indexes into the items list built here.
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

public class CopyToTranslatorWordListDialog extends BookmarkListDialog {
    String logTag = "CopyToWordListTranslatorDialog";
    /**
     * Matched against the names dbsHistory and dbsBookmark, not the History and Bookmarks names
     * that CopyToWordListDialog uses.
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

        // With sourceList set to dbsBookmark only the history row remains; with any other name
        // both rows are shown.
        if (!this.sourceList.equals("dbsHistory")) {
            items.add(new SortOption(getString(R.string.dbsHistory), "dbsHistory", 4));
        }
        if (!this.sourceList.equals("dbsBookmark")) {
            items.add(new SortOption(getString(R.string.Bookmarks), "dbsBookmark", 1));
        }

        SimpleWordListAdapter adapter = new SimpleWordListAdapter(this.items);
        listView.setAdapter(adapter);
        return view;
    }

}
