/*
 * Shows the elements of a caller-owned list through String.valueOf, so any element type works. A
 * tap stores the row's position, rebinds every row so the bold moves, then reports the word.
 * Because the list is held as given, a caller that changes it must call refresh.
 */
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.AppUtils;

import java.util.ArrayList;

/**
 * The row of words read by the camera. The word at `selectedIndex` is drawn bold; tapping a word
 * selects it and reports it to the listener.
 */
public class WordListAdapter extends RecyclerView.Adapter<WordListAdapter.WordHolder> {

    public interface OnWordSelectedListener {
        void onWordSelected(String word);
    }

    private final ArrayList words;
    private final Context context;
    private OnWordSelectedListener listener;
    /**
     * -1 means no row is bold. It is not reset when the list changes, so after a refresh whichever
     * word now sits at that index is bold.
     */
    public int selectedIndex = -1;

    public WordListAdapter(ArrayList words, Context context) {
        this.words = words;
        this.context = context;
    }

    public void setOnWordSelectedListener(OnWordSelectedListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    @Override
    public WordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // Rows are built in code: padding is 8 dp converted to pixels and text is 18 sp.
        int padding = (int) AppUtils.dpToPx(8);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return new WordHolder(view);
    }

    @Override
    public void onBindViewHolder(WordHolder holder, int position) {
        holder.wordView.setText(String.valueOf(words.get(position)));
        // The typeface is set on every bind, both ways, because a recycled view keeps the bold of
        // its earlier row.
        holder.wordView.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
    }

    public class WordHolder extends RecyclerView.ViewHolder {
        final TextView wordView;

        WordHolder(TextView view) {
            super(view);
            wordView = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the row's current position; NO_POSITION means the data changed since
                    // layout, so the tap is ignored.
                    int position = getBindingAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectedIndex = position;
                    // A full refresh is needed so that the previously bold row is rebound as
                    // normal.
                    refresh();
                    if (listener != null) {
                        // The word is read again from the list at the tapped position.
                        listener.onWordSelected(String.valueOf(words.get(position)));
                    }
                }
            });
        }
    }
}
