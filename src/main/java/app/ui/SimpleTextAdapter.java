/*
 * Shows a list of DictionaryItem objects as one text row per item, each showing the item's name.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.DictionaryItem;

import java.util.List;

public class SimpleTextAdapter extends BaseAdapter {
	List items;
	LayoutInflater inflater;

	/**
	 * The list may be null, in which case getCount reports no rows. The inflater comes from the
	 * application context.
	 */
	public SimpleTextAdapter(List items) {

		this.items = items;
		inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextHolder viewHolder = null;
		// A recycled row is reused only when its tag is a TextHolder. A null or foreign view gets
		// a fresh list_item_text layout, and both of those branches build the same holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_text, parent, false);
			viewHolder = new TextHolder();
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.listitem_title);
			convertView.setTag(viewHolder);
		} else if (!(convertView.getTag() instanceof TextHolder)) {
			convertView = inflater.inflate(R.layout.list_item_text, parent, false);
			viewHolder = new TextHolder();
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.listitem_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TextHolder) convertView.getTag();
		}

		// Each element must be a DictionaryItem, or the cast throws.
		viewHolder.titleView.setText(((DictionaryItem) items.get(position)).name);
		return convertView;
	}

	private class TextHolder {
		TextView titleView;
	}
}
