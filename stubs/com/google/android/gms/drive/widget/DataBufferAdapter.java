// Stand-in for com.google.android.gms.drive.widget.DataBufferAdapter (play-services-drive, not
// served here): a list adapter over the items of a Drive query result; subclasses supply getView.
package com.google.android.gms.drive.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBufferAdapter<T> extends BaseAdapter {
    private final List<T> items = new ArrayList<>();

    public DataBufferAdapter(Context context, int resource) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
