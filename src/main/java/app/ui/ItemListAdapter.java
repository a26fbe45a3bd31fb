/*
 * Binds a list of strings to RecyclerView rows, each a single title view taken from a simple item
 * layout. Holders are built in onCreateViewHolder and filled through bindItem. A click on a title
 * goes to the listener set by setListener, with the row's current adapter position. Without a
 * listener, clicks do nothing.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.R;

import java.util.List;

/**
 * Simple RecyclerView adapter showing a list of strings.
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemHolder> {

    private Context context;
    private List items;
    private OnItemClickListener listener;

    public ItemListAdapter(Context ctx, List list) {
        this.context = ctx;
        this.items = list;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Positions at or past the end of the list return an empty string rather than an element.
     */
    public String getItem(int position) {
        if (position < items.size()) {
            return (String) items.get(position);
        }
        return "";
    }

    public void bindItem(ItemHolder holder, int position) {
        // Elements are cast to CharSequence here, so each must be a string or another char
        // sequence.
        holder.titleView.setText((CharSequence) items.get(position));
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.simple_item2, parent, false);
        return new ItemHolder(v);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public ItemHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(2131297319);
            titleView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at click time, so it follows later moves. During a
                        // pending removal, RecyclerView reports NO_POSITION (-1).
                        listener.onItemClick(v, getBindingAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(View view, int position);
    }
}
