/*
 * Shows two word lists, history and bookmarks, as pages of a ViewPager, and returns a chosen word
 * to the caller. Each page is a BookmarkListFragment built by the inner pager adapter. currentTab
 * is shared by the action-bar radio buttons, the pager callbacks and the clear dialog. It is read
 * from the JSON preferences in onCreate and written back in onStop. Editing state is toggled from
 * the menu or the Done button and pushed to the current fragment through updateEditUi. onItemClick
 * and returnWord put the word and its metadata in a RESULT_OK intent and finish the activity.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import app.bookmarks.BookmarkListFragment;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordSettings;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.SortOption2;
import com.dalvifen.dictbox.model.SortOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BookmarkTranslatorActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ViewPager.OnPageChangeListener {

    /**
     * Both radios live in the custom action-bar view and stay null when there is no action bar,
     * which onPageSelected checks before using them.
     */
    RadioButton historyRadio, bookmarkRadio;
    ListView listView;
    /**
     * Only "By History" and "By Bookmark" are compared against, in onItemSelected. Any other value
     * makes it do nothing.
     */
    String filterMode = "By History";

    /**
     * Fetched from WordListManager under "dbsHistory" and "dbsBookmark". The same names are passed
     * to the fragments as "wordlist" and are used again by saveData.
     */
    WordList historyList;
    WordList bookmarkList;
    /**
     * While true, the pager adapter passes EDITING only to the fragment at currentTab.
     */
    boolean editing = false;
    /**
     * Set by fragments through setCurrentFragment and cast to BookmarkListFragment in
     * updateEditUi, so only that fragment type may be stored here.
     */
    Fragment currentFragment;
    PagerSlidingTabStrip tabStrip;
    ViewPager viewPager;
    FragmentStatePagerAdapter pagerAdapter;

    /**
     * Comes from the "hide_favourite" intent extra. When true the adapter holds only the history
     * page, so getCount is 1.
     */
    boolean hideFavourite;
    /**
     * 0 is history and 1 is bookmarks, matching the adapter positions and the radio buttons.
     */
    int currentTab = 0;

    /**
     * Null until onCreateOptionsMenu runs.
     */
    MenuItem editMenuItem;

    /**
     * Asks for confirmation, then empties only the list of the current tab and saves both lists.
     * The "No" button shares the listener but is ignored because only BUTTON_POSITIVE acts.
     */
    public void showClearDialog() {
        DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (currentTab == 0) {
                        // The list is emptied in place. refreshPages then rebuilds every fragment
                        // so the pages show the emptied list.
                        historyList.words.clear();
                    }
                    if (currentTab == 1) {
                        bookmarkList.words.clear();
                    }
                    refreshPages();
                    // Both lists are written back even though only one was cleared.
                    saveData();
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This action can't be undone. Are you sure to delete all ?")
                .setPositiveButton("Yes", dl)
                .setNegativeButton("No", dl).show();


    }


    public void loadData() {
        Log.d("text", "load Data3");


        // getOrCreateList gives a list even on first launch, so saveData and the fragments always
        // have one for each name.
        historyList = WordListManager.getInstance().getOrCreateList("dbsHistory");
        bookmarkList = WordListManager.getInstance().getOrCreateList("dbsBookmark");

        refreshPages();

    }

    public void startEditing() {
        editing = true;
        updateEditUi();
    }

    /**
     * Builds a new adapter rather than notifying the old one, so every page fragment is recreated
     * from the current lists and editing flag. The tab strip is re-bound and the activity
     * re-registered as page listener. setCurrentItem restores the tab the user was on. Nothing
     * happens before onCreate has found viewPager.
     */
    public void refreshPages() {
        if (viewPager != null) {
            pagerAdapter = new BookmarkPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(currentTab);
        }
    }

    /**
     * The menu title flips between done and edit. The current fragment, if any, is told the same
     * state.
     */
    public void updateEditUi() {
        if (editMenuItem != null) {
            if (editing) {
                editMenuItem.setTitle(getString(R.string.done_title));
            } else {
                editMenuItem.setTitle(getString(R.string.edit_title));
            }
        }

        if (currentFragment != null)
            ((BookmarkListFragment) currentFragment).setEditing(editing);

    }

    public void reloadPages(boolean forceReload) {
        if (viewPager != null) {
            // Editing ends before any rebuild, so getItem marks no page as editing.
            editing = false;
            updateEditUi();
            if (forceReload) {
                pagerAdapter = new BookmarkPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);
                viewPager.setCurrentItem(currentTab);
            }


        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * currentTab changes only if the clicked radio ended up checked. The pages are rebuilt either
     * way.
     */
    View.OnClickListener radioClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Is the button now checked?
            boolean checked = ((RadioButton) v).isChecked();

            Log.d("text","on_click_radio_button");
            // Check which radio button was clicked
            switch (v.getId()) {
                case R.id.radio_history:
                    if (checked)
                        currentTab = 0;
                    refreshPages();
                    break;
                case R.id.radio_bookmark:
                    if (checked)
                        currentTab = 1;
                    refreshPages();
                    break;
            }
        }
    };


    public void saveData() {


        WordListManager.getInstance().saveListAs("dbsHistory", historyList);
        WordListManager.getInstance().saveListAs("dbsBookmark", bookmarkList);
    }

    /**
     * Resets PREF_FILTER_MODE to 0, then returns the same extras as onItemClick: "notes" carries
     * updatedAt, "from" pos and "to" category.
     */
    public void returnWord(String word, String updatedAt, String pos, String category, int mode) {
        try {
            // A JSONException is only logged; the word is still returned.
            DictBoxApp.getPreferencesJson().put(AppConstants.PREF_FILTER_MODE, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent data = new Intent();
        data.putExtra("word", word);
        data.putExtra("notes", updatedAt);
        data.putExtra("from", pos);
        data.putExtra("to", category);

        setResult(RESULT_OK, data);
        finish();
    }


    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    /**
     * Dereferences editMenuItem, so it needs onCreateOptionsMenu to have run first. Showing the
     * empty view hides the edit item, and hiding it shows the item again.
     */
    public void setEmptyState(boolean show) {
        View emptyView = findViewById(R.id.empty_view);
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            editMenuItem.setVisible(false);
        } else {
            emptyView.setVisibility(View.GONE);

            editMenuItem.setVisible(true);
        }
    }

    /**
     * Runs on swipes and tab taps. Example: a swipe from page 0 to 1 while editing sets currentTab
     * to 1, resets the filter preference, ends editing and rebuilds the pages on tab 1, then
     * checks the bookmark radio.
     */
    @Override
    public void onPageSelected(int i) {

        if (currentTab != i) {
            currentTab = i;
            try {
                DictBoxApp.getPreferencesJson().put(AppConstants.PREF_FILTER_MODE, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (editing)
                reloadPages(true);

        }
        // setChecked does not fire the radios' OnClickListener, so syncing them here does not
        // cause another refreshPages.
        if (historyRadio != null) {
            if (i == 0) {
                historyRadio.setChecked(true);
            } else {
                bookmarkRadio.setChecked(true);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bookmark_translator);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // getInt throws when the key is missing or is not a number, as on first launch, so the
            // fallback is tab 0.
            currentTab = DictBoxApp.getPreferencesJson().getInt(AppConstants.PREF_SELECTED_TAB);
        } catch (JSONException e) {
            e.printStackTrace();
            currentTab = 0;
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            hideFavourite = getIntent().getExtras().getBoolean("hide_favourite", false);
        }

        if (hideFavourite) {
            setTitle("Recents");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            View v = getLayoutInflater().inflate(R.layout.radio_history_bookmark_nav, null);
            historyRadio = (RadioButton) v.findViewById(R.id.radio_history);
            bookmarkRadio = (RadioButton) v.findViewById(R.id.radio_bookmark);
            // Pre-checks the radio for the restored tab so the action bar matches the page shown
            // by refreshPages.
            if (currentTab == 0)
                historyRadio.setChecked(true);
            else
                bookmarkRadio.setChecked(true);
            historyRadio.setOnClickListener(radioClickListener);
            bookmarkRadio.setOnClickListener(radioClickListener);

            actionBar.setCustomView(v, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT));
        }


        tabStrip = findViewById(R.id.tabStrip);
        tabStrip.setIndicatorColor(0xFF3498DB);
        // The tab strip is always hidden; switching pages is left to the radios and swiping.
        tabStrip.setVisibility(View.GONE);
        if (hideFavourite) {
            tabStrip.setVisibility(View.GONE);
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        listView = (ListView) findViewById(R.id.list);

        // Done leaves editing, rebuilds the pages, restores the menu title and hides the empty
        // view.
        Button btnDone = findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editing = false;
                refreshPages();
                updateEditUi();
                setEmptyState(false);
            }
        });

        Button btnClear = findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDialog();
            }
        });
        // Must come after viewPager and tabStrip are assigned, because refreshPages needs both.
        loadData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_bookmark_translator, menu);

        // Kept so updateEditUi and setEmptyState can change this item later.
        editMenuItem = menu.findItem(R.id.action_edit);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        // The adapter item must be a WordSettings. Its updatedAt, subtitle and source go out as
        // "notes", "from" and "to".
        WordSettings item = (WordSettings) parent.getAdapter().getItem(position);
        Intent data = new Intent();
        data.putExtra("word", item.getWord());
        data.putExtra("notes", item.getUpdatedAt());
        data.putExtra("from", item.getSubtitle());
        data.putExtra("to", item.getSource());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Each tap toggles editing and relabels the item through updateEditUi.
                editing = !editing;
                updateEditUi();
                return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }


    /**
     * Position 0 is always the history list. Position 1, the bookmark list, exists only when
     * hideFavourite is false.
     */
    public class BookmarkPagerAdapter extends FragmentStatePagerAdapter {
        public List items;

        public BookmarkPagerAdapter(FragmentManager fm) {
            super(fm);

            items = new ArrayList<SortOption>();
            items.add(new SortOption(getString(R.string.by_history), "dbsHistory", 1));
            if (!hideFavourite)
                items.add(new SortOption(getString(R.string.by_bookmark), "dbsBookmark", 1));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ((SortOption) items.get(position)).title;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh fragment is made on each call. It gets a back-reference to this activity,
            // and its arguments name the list it shows.
            BookmarkListFragment fragment = new BookmarkListFragment();
            fragment.translatorActivity = BookmarkTranslatorActivity.this;
            if (hideFavourite)
                fragment.setHideHeader(true);
            Bundle args = new Bundle();
            args.putString("wordlist", ((SortOption) items.get(position)).listName);
            args.putString("HEADER_TITLE", ((SortOption) items.get(position)).title);

            // Only the page for currentTab opens in editing mode.
            if (editing && position == currentTab)
                args.putBoolean("EDITING", true);
            fragment.setArguments(args);
            return fragment;
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Read back by onCreate, so the next launch opens on the same tab.
            DictBoxApp.getPreferencesJson().put(AppConstants.PREF_SELECTED_TAB, currentTab);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        // The selected item must be a SortOption2. Either known value rebuilds the pages;
        // filterMode keeps the last value.
        SortOption2 option = (SortOption2) parent.getItemAtPosition(pos);
        filterMode = option.value;
        if (filterMode.equals("By History")) {
            refreshPages();
        }
        if (option.value.equals("By Bookmark")) {
            refreshPages();
        }

    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

}
