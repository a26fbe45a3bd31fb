package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.SortOption;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.List;

import app.bookmarks.InputDialog;
import org.apache.commons.io.FileUtils;

/**
 * Reorders the user's word lists (the "wordlist-info" entries) by dragging a row, renames the list
 * of a tapped row and deletes a list flung away after a confirmation. Every change stores the list
 * info at once and flags the lists as changed, so the bookmark screen reloads its tabs.
 */
public class WordListOrderActivity extends BaseActivity implements InputDialog.InputListener {
    private List<SortOption> lists;
    private ArrayAdapter<SortOption> adapter;
    private SortOption renaming;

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
        controller.setRemoveEnabled(true);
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
                storeLists();
            }
        });
        listView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                final SortOption option = lists.get(which);
                new AlertDialog.Builder(WordListOrderActivity.this)
                        .setMessage("This action can't be undone. Are you sure to delete '" + option.title + "'?")
                        .setPositiveButton(getString(com.dalvifen.dictbox.R.string.yes), (dialog, id) -> {
                            WordListManager.getInstance().deleteListNamed(option.listName);
                            WordListManager.getInstance().removeWordListInfo(option.listName);
                            storeLists();
                        })
                        .setNegativeButton(getString(com.dalvifen.dictbox.R.string.no), null)
                        .setOnDismissListener(dialog -> adapter.notifyDataSetChanged())
                        .show();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                renaming = lists.get(position);
                InputDialog dialog = new InputDialog();
                dialog.setMode(2);
                dialog.setText2(renaming.title);
                dialog.setListener(WordListOrderActivity.this);
                dialog.show(getSupportFragmentManager(), "RenameWordListDialog");
            }
        });
    }

    private void storeLists() {
        adapter.notifyDataSetChanged();
        WordListManager.getInstance().storeWordListInfo(lists);
        DictBoxApp.getInstance().wordListsChanged = true;
    }

    /**
     * Renames the tapped list: an invalid name or the name of another list is refused as on the
     * bookmark screen. The words move to a list of the new name at the old place, and the old
     * file is deleted.
     */
    @Override
    public void onRenamed(String name, boolean isGroup, List excluded) {
        WordListManager manager = WordListManager.getInstance();
        if (!AppUtils.isValidName(name) || manager.findList(name) != null) {
            Toast.makeText(this, "Can't create " + name + ". Please try another name.", 0).show();
            return;
        }
        int position = lists.indexOf(renaming);
        WordList renamed = manager.moveList(manager.getOrCreateList(renaming.listName), name);
        manager.allLists.add(renamed);
        lists.add(position, new SortOption(name, name, 2));
        FileUtils.deleteQuietly(new File(WordListManager.getListFilePath(renaming.listName + ".json")));
        storeLists();
    }

    @Override
    public void onGroupAdded(String name) {
    }

    @Override
    public void onWordAdded(String name) {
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
