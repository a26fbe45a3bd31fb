/*
 * Lets the user reorder and remove the web dictionaries stored as a JSON array under
 * WEB_DICTS_ORDER_KEY in the app preferences. onResume reads that array into SearchResult2 items,
 * which WordAdapter shows in a DragSortListView. Every drop, removal or bulk delete writes the
 * adapter's current order back into the array and sets webDictsChanged. Checkboxes mark items for
 * bulk deletion, and onStop saves the preferences to storage.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SearchResult2;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onClick acts only on the view whose id is R.id.delete.
 */
public class ReOrderActivity extends BaseActivity implements View.OnClickListener {
    DragSortListView listView;
    /**
     * Holds the array last read by reloadAdapter. Saving always rebuilds a new array from the
     * adapter instead of editing this one.
     */
    JSONArray savedItems;
    ReOrderActivity.WordAdapter adapter;
    TextView clearSelectionButton;
    TextView deleteButton;

    String logTag = "ReOrderActivity";

    boolean dirty = false;

    /**
     * Cached on each row view with setTag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public TextView label;
        public CheckBox checkBox;
    }

    /**
     * Builds rows from row_word2, with ArrayAdapter filling R.id.word. getView then binds the
     * title and a checkbox tied to each item's selected flag.
     */
    private class WordAdapter extends ArrayAdapter<SearchResult2> {

        public WordAdapter(List<SearchResult2> items) {
            super(ReOrderActivity.this, R.layout.row_word2,R.id.word, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // A new holder is made only when super returned a freshly inflated view. A recycled
            // convertView already carries its holder from earlier binding.
            if (view != convertView && view != null) {
                ViewHolder holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.word);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                view.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            final SearchResult2 item = getItem(position);

            holder.label.setText(item.title);

            // The old listener is removed before setChecked. Otherwise, restoring state on a
            // recycled row would fire it and write into the item that row showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean checked) {
                    // Selection lives on the item, not the view, so it survives scrolling and
                    // recycling. The delete button is then recounted.
                    item.selected = checked;
                    updateDeleteButton();
                }
            });

            return view;
        }
    }

    /**
     * The index moves forward only when an item is kept, because remove shifts later items down.
     * For example, with items 1 and 2 selected, item 1 is removed, the old item 2 becomes item 1,
     * and it is checked on the next pass. The new order is then saved and both buttons are hidden.
     */
    public void deleteSelectedItems() {
        for (int i = 0; i < adapter.getCount();) {
            SearchResult2 item = (SearchResult2) adapter.getItem(i);
            if (item.selected) {
                adapter.remove(item);
            } else {
                i++;
            }
        }
        saveItemOrder();
        clearSelectionButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Moves the dragged item from its old position to the drop position in the adapter, then saves
     * the new order right away.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            SearchResult2 item = (SearchResult2) adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);

            saveItemOrder();
        }
    };

    /**
     * Asks for confirmation with the item's title in the message before a removed row leaves the
     * list. Only the Yes button removes it and saves the shortened order right away; No or cancel
     * put the row back.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(final int which) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ReOrderActivity.this);
            final SearchResult2 item = (SearchResult2) adapter.getItem(which);
            builder.setMessage(getString(R.string.confirm_delete) + "'" + item.title + "'?");
            builder.setCancelable(true);
            builder.setOnCancelListener(dialog -> adapter.notifyDataSetChanged());
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    adapter.remove(item);
                    saveItemOrder();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    adapter.notifyDataSetChanged();
                }
            });
            builder.show();
        }
    };
    
    /**
     * A missing key or a non-array value throws, and the exception is caught. The caller then gets
     * an empty array, so the list shows no entries.
     */
    public JSONArray readSavedItems() {
        try {
            return DictBoxApp.getPreferencesJson().getJSONArray(AppConstants.WEB_DICTS_ORDER_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Rebuilds the whole array in adapter order from each item's json, replacing the stored value
     * in memory only. Storage is written in onStop. webDictsChanged is set on every save.
     */
    public void saveItemOrder() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < adapter.getCount(); i++) {
            array.put(adapter.getItem(i).json);
        }

        try {
            DictBoxApp.getPreferencesJson().put(AppConstants.WEB_DICTS_ORDER_KEY, array);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DictBoxApp.getInstance().webDictsChanged = true;

    }

    /**
     * Counts the selected items. The delete button is visible for one or more selections and
     * hidden for zero.
     */
    public void updateDeleteButton() {
        int count = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            SearchResult2 item = (SearchResult2) adapter.getItem(i);
            if (item.selected) {
                count++;
            }
        }

        if (count == 1) {
            deleteButton.setVisibility(View.VISIBLE);
        } else if (count > 1) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.delete) {
            // Selected titles are joined with commas and no spaces. For example, "A" and "B" give
            // the message confirm_delete followed by 'A,B'?.
            String selections = "";
            for (int i = 0; i < adapter.getCount(); i++) {
                SearchResult2 item = (SearchResult2) adapter.getItem(i);
                if (item.selected) {
                    if (!selections.equals("")) {
                        selections += ",";
                    }
                    selections += item.title;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.confirm_delete) + "'" + selections + "'?");
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Deletion runs only after Yes, and it also saves the order and hides the
                    // buttons.
                    deleteSelectedItems();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorder);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        clearSelectionButton = ((TextView) findViewById(R.id.clear_selection));
        deleteButton = ((TextView) findViewById(R.id.delete));
        // Both buttons start hidden. The delete button reappears through updateDeleteButton once
        // something is checked.
        clearSelectionButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        clearSelectionButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        
        TextView textView = ((TextView) findViewById(R.id.heading_2));
        // The second heading in the shared layout is not used on this screen.
        textView.setVisibility(View.GONE);
        listView = (DragSortListView) findViewById(2131296619);
        
        SimpleFloatViewManager dslva = new SimpleFloatViewManager(listView);
        dslva.setBackgroundColor(0);
        listView.setFloatViewManager(dslva);
        // Wires the drop and remove listeners defined above to the list view.
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

    }

    /**
     * Builds new SearchResult2 objects from the stored array each time. The list therefore always
     * matches the preference data, not rows left over from the previous visit.
     */
    private void reloadAdapter() {
        List<SearchResult2> items = new ArrayList<SearchResult2>();
        savedItems = readSavedItems();
        for (int i = 0; i < savedItems.length(); i ++) {
            JSONObject jsonObject = (JSONObject) savedItems.opt(i);
            items.add(new SearchResult2(jsonObject));
        }
        adapter = new WordAdapter(items);

        // The adapter is replaced rather than updated, so every method reading adapter works on
        // the freshly loaded items.
        listView.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.re_order_link_langs_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Opens the screen for choosing web dictionary languages. Its effect shows when onResume
        // reloads the list on return.
        if (id == R.id.action_select_dicts_lang) {
            Intent intent = new Intent(this, WebDictsLangActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reloaded on every resume, so edits made on another screen show up here.
        super.onResume();
        reloadAdapter();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // webDictsChanged is set on every stop, even when nothing was edited, before the
        // preferences are written to storage.
        DictBoxApp.getInstance().webDictsChanged = true;
        DictBoxApp.savePreferences();
    }
}
