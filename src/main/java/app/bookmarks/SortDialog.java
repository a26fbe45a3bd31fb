/*
 * Shows three sort choices in a single list, reusing the items list, query and click listener
 * inherited from BookmarkListDialog. The options are added as Word, Date and Count, so positions 0
 * to 2 map to them in that order.
 */
package app.bookmarks;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.MixedContentAdapter;
import app.ui.SortOptionAdapter;

import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SortOption;

import java.util.ArrayList;

public class SortDialog extends BookmarkListDialog {

	String tag = "SortDialog";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setTitle("Sort By");
		final TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
		if (tv != null) {
			tv.setPadding(15, 15, 15, 15);
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}

		View view = inflater.inflate(R.layout.dialog_single_listview, container, false);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		// A new list is created each time the view is built, so the options never accumulate
		// across recreations.
		this.items = new ArrayList();
		items.add(new SortOption("By Word", "", 5));
		items.add(new SortOption("By Date", "", 5));
		items.add(new SortOption("By Count", "", 5));
		MixedContentAdapter adapter = new SortOptionAdapter(this.items);
		// Copies the inherited query into the adapter before the list is attached.
		adapter.query = this.query;
		listView.setAdapter(adapter);
		return view;
	}
}
