package com.dalvifen.dictbox.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.SortOption;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

/**
 * Reorders the user's word lists (the "wordlist-info" entries) by dragging a row. Every drop
 * stores the new order at once and flags the lists as changed, so the bookmark screen reloads its
 * tabs.
 */
public class WordListOrderActivity extends BaseActivity {
    private List<SortOption> lists;
    private ArrayAdapter<SortOption> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar);
        DragSortListView listView = new DragSortListView(this, null);
        // Without XML attributes the list has no controller, so dragging is wired here.
        DragSortController controller = new DragSortController(listView);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lists = WordListManager.getInstance().getWordListInfo();
        adapter = new ArrayAdapter<SortOption>(this, android.R.layout.simple_list_item_1, lists) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).title);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (from == to) {
                    return;
                }
                lists.add(to, lists.remove(from));
                adapter.notifyDataSetChanged();
                WordListManager.getInstance().storeWordListInfo(lists);
                DictBoxApp.getInstance().wordListsChanged = true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
