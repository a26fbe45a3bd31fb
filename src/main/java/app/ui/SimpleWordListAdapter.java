/*
 * Variant of MixedContentAdapter that ignores item types, ads and the query, drawing every
 * SortOption as a plain row_simple2 title.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SortOption;

import java.util.List;

public class SimpleWordListAdapter extends MixedContentAdapter {

    public SimpleWordListAdapter(List _list) {
        super(_list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only one layout is used here, so a recycled view is reused without checking its tag.
            convertView = inflater.inflate(R.layout.row_simple2, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(((SortOption) items.get(position)).title);
        return convertView;
    }
}
