/*
 * The item list is filled through add and clear, neither of which notifies observers, so callers
 * must call notifyDataSetChanged after changing it. Each view made here is tagged with a marker
 * naming its layout, and a recycled view carrying the other marker is inflated again rather than
 * reused. Labels come from each SortOption2's label field.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SortOption2;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter over SortOption2 labels, with separate layouts for the closed view and the
 * dropdown.
 */
public class StringDropdownAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Starts empty; items are only added through add, not through the constructor.
     */
    private List items = new ArrayList();

    public StringDropdownAdapter() {
        inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
    }

    /**
     * Returns an empty label for any position outside the list instead of throwing.
     */
    private String getLabel(int position) {
        if (position < 0 || position >= items.size()) {
            return "";
        }
        return ((SortOption2) items.get(position)).label;
    }

    public void add(SortOption2 item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reads a recycled view's tag with toString, so it expects every recycled view to carry a
        // tag, as each view made here does; a view holding the dropdown marker is replaced by the
        // closed-view layout.
        if (view == null || !view.getTag().toString().equals("NON_DROPDOWN")) {
            view = inflater.inflate(R.layout.row_normal, parent, false);
            view.setTag("NON_DROPDOWN");
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getLabel(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Mirrors getView, using the DROPDOWN marker and the dropdown row layout.
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            convertView = inflater.inflate(R.layout.row_normal_spinner_dropdown, parent, false);
            convertView.setTag("DROPDOWN");
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getLabel(position));
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }
}
