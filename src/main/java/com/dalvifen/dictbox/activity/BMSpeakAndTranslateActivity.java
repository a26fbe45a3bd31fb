/*
 * Gives the bookmark translator screen its own tab pager, whose pages are WordListFragment2 lists.
 * The adapter builds a history tab and, unless hideFavourite is set, a bookmarks tab. It passes
 * each fragment its word list name, title and editing flag as arguments. refreshPages and
 * reloadPages rebuild the adapter, re-bind the tab strip and keep currentTab. The inherited
 * editing state is reflected in the edit menu title and in the current fragment's selection mode.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.bookmarks.WordListFragment2;

import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SortOption;

import java.util.ArrayList;
import java.util.List;

public class BMSpeakAndTranslateActivity extends BookmarkTranslatorActivity {

    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        public List<SortOption> tabs;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            tabs = new ArrayList<SortOption>();
            // Tab order is fixed: history is at index 0 and bookmarks is at index 1 when present.
            // With hideFavourite set, getCount returns 1.
            tabs.add(new SortOption(getString(R.string.history_words), "dbsHistory", 1));
            if (!hideFavourite)
                tabs.add(new SortOption(getString(R.string.bookmarks), "dbsBookmark", 1));
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            WordListFragment2 f = new WordListFragment2();
            // Each new fragment is handed this activity directly and, when favourites are hidden,
            // starts out editing.
            f.activity = BMSpeakAndTranslateActivity.this;
            if (hideFavourite)
                f.setEditing(true);
            Bundle bundle = new Bundle();
            bundle.putString("wordlist", tabs.get(position).listName);
            bundle.putString("HEADER_TITLE", tabs.get(position).title);
            // Only the page at currentTab receives the EDITING argument, and only while editing
            // is true.
            if (editing && position == currentTab)
                bundle.putBoolean("EDITING", true);
            f.setArguments(bundle);
            return f;
        }

    }

    @Override
    public void refreshPages() {
        if (viewPager != null) {
            // A fresh adapter rereads hideFavourite; the tab strip is re-bound to the pager and
            // currentTab is re-selected after the new adapter is installed.
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(currentTab);
        }
    }

    @Override
    public void updateEditUi() {
        if (editMenuItem != null) {
            if (editing)
                editMenuItem.setTitle(getString(R.string.done));
            else
                editMenuItem.setTitle(getString(R.string.edit));

        }
        // currentFragment is cast to WordListFragment2, the only fragment type getItem creates.
        if (currentFragment != null) {
            ((WordListFragment2) currentFragment).setSelectionMode(editing);
        }
    }

    @Override
    public void reloadPages(boolean needUpdate) {
        if (viewPager != null) {
            // Edit mode is left even when needUpdate is false; only the adapter rebuild depends on
            // that flag.
            editing = false;
            updateEditUi();
            if (needUpdate) {
                pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);
                viewPager.setCurrentItem(currentTab);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
