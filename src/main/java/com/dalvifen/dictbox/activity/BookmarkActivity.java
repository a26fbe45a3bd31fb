/*
 * Shows the history, bookmarks, notes, remembered words and each user word list as tabs of a
 * ViewPager, and lets the user sort, edit, share, review, copy and back up those lists. Tab data
 * flows from WordListManager into the wordLists field, then into a fresh BookmarkPagerAdapter,
 * which puts four fixed tabs first and makes one WordListFragment per tab. Sort controls write the
 * chosen order into the shared preferences JSON and then rebuild the adapter at currentPage.
 * currentPage and the editing flags are shared by the page, menu and adapter code, and currentPage
 * is persisted. The event bus is registered in onStart, unregistered in onStop, and also
 * unregistered while a word copy runs.
 */
package com.dalvifen.dictbox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.dropbox.core.android.Auth;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.TextToSpeechHelper;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordSettings;
import com.dalvifen.dictbox.model.DropboxClient;
import com.dalvifen.dictbox.model.ItemInfo;
import com.dalvifen.dictbox.model.SortOption;
import com.dalvifen.dictbox.model.SortOption2;

import app.ui.StringDropdownAdapter;
import dropbox.DropboxAuth;
import app.bookmarks.BackupDialog;
import app.bookmarks.BookmarkListDialog;
import app.bookmarks.InputDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.SafePagerAdapter;
import app.bookmarks.SortDialog;
import app.bookmarks.WordListFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class BookmarkActivity extends BaseActivity implements InputDialog.InputListener, ViewPager.OnPageChangeListener, BookmarkListDialog.CopyListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, BackupDialog.BackupDialogListener, TextToSpeech.OnInitListener {

    /**
     * Replaced, never updated, on every reload; the tabs list of the current instance is what
     * currentPage indexes into.
     */
    BookmarkPagerAdapter pagerAdapter;
    /**
     * Index of the selected tab in pagerAdapter.tabs, where 0 is the History tab. It is read from
     * KEY_CURRENT_PAGE in onCreate and reloadTabs, and written back in onPageSelected and onStop.
     */
    int currentPage = 0;
    /**
     * Set once at the end of onCreate from canShowFullAds, so hidePremiumBanner reloads tabs only
     * when ads were dropped after the screen was created.
     */
    boolean adsRemoved;
    /**
     * ItemInfo entries for the user word lists. It must be refreshed before each
     * BookmarkPagerAdapter is built, because the adapter's constructor appends whatever this
     * holds.
     */
    List wordLists;
    /**
     * Set by the Edit menu item and consumed by the next real page change, which rebuilds the
     * pages once and clears it.
     */
    boolean editRequested = false;
    /**
     * True while the list is in edit mode. The adapter passes EDITING only to the fragment at
     * currentPage, and refreshTabs always resets this to false.
     */
    boolean editing = false;
    ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a copy that is still running.
     */
    AsyncTask copyTask;
    /**
     * Input for CopyWordsTask, set by startCopyTask before the task runs and read on the
     * background thread.
     */
    WordList targetWordList;
    List targetWords;
    MenuItem editMenuItem;
    ImageButton floatingButton;
    StringDropdownAdapter sortAdapter;
    com.astuetz.PagerSlidingTabStrip tabStrip;
    ViewPager viewPager;
    /**
     * Used only to debounce list-refresh events through refreshRunnable.
     */
    Handler handler = new Handler();
    RadioGroup sortRadioGroup;
    RadioButton radioByWord;
    RadioButton radioByDate;
    RadioButton radioByCount;
    WordListFragment wordListFragment;
    TextToSpeechHelper speechHelper;
    BackupDialog backupDialog;
    /**
     * Posted with a delay by onMessageEvent and removed in onStop, so a pending reload never fires
     * after the screen stops.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadTabs();
        }
    };
    Spinner sortSpinner;
    /**
     * Set when Dropbox sign-in is started from onConfirm, so onResume can finish the backup after
     * the user returns from the sign-in flow.
     */
    private boolean backupPending;

    /**
     * Static bridge used by CopyWordsTask. Both name arguments are ignored by reloadPagerAdapter.
     */
    static void reloadPagesFor(BookmarkActivity activity, String targetListName, String sourceListName) {
        activity.reloadPagerAdapter(targetListName, sourceListName);
    }

    /**
     * Stores the copy inputs in fields read by CopyWordsTask. It unregisters the bus first so that
     * list-refresh events are not handled while the copy runs; onCopyDone registers it again.
     */
    private void startCopyTask(WordList targetWordList, List words) {
        this.targetWordList = targetWordList;
        targetWords = words;
        unregisterBus();
        copyTask = new CopyWordsTask();
        AppUtils.executeParallel(copyTask, new Void[0]);
    }

    /**
     * Returns the stored "SORTBY" value. When the key is absent, it writes "By Date" into the
     * preferences JSON without saving to disk and returns that value, so later calls see the same
     * default.
     */
    public static String getSortOrder() {
        if (DictBoxApp.getPreferencesJson().has("SORTBY")) {
            return DictBoxApp.getPreferencesJson().optString("SORTBY");
        } else {
            try {
                DictBoxApp.getPreferencesJson().put("SORTBY", "By Date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "By Date";
        }
    }

    /**
     * Rebuilds the pager from the current word lists and jumps to the last tab. For example, four
     * fixed tabs plus two lists give a count of 6, which selects index 5. Any exception is
     * swallowed and leaves the old pager in place.
     */
    private void reloadPagerAdapter(String targetListName, String words) {
        try {
            wordLists = WordListManager.getInstance().getWordListInfo();
            Iterator<SortOption> iterator = wordLists.iterator();
            // Only logs each list name; this loop changes nothing.
            while (iterator.hasNext()) {
                SortOption itemInfo = iterator.next();
                Log.d("text", "CopyNewListTask" + itemInfo.listName);
            }
            pagerAdapter = new BookmarkActivity.BookmarkPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
            currentPage = viewPager.getAdapter().getCount() - 1;
        } catch (Exception ex) {
        }
    }

    /**
     * Syncs the Edit/Done title and the floating button with the editing flag, then pushes the
     * flag to the fragment registered through setCurrentFragment.
     */
    private void updateEditMenu() {
        if (editMenuItem != null) {
            if (editing) {
                editMenuItem.setTitle(getString(R.string.button_done));
                if (floatingButton != null) {
                    floatingButton.setVisibility(View.GONE);
                }
            } else {
                editMenuItem.setTitle(getString(R.string.button_edit));
                // Outside edit mode the floating button comes back only when full ads cannot be
                // shown, which matches onCreate hiding it when they can.
                if (!DictBoxApp.canShowFullAds()) {
                    if (floatingButton != null) {
                        floatingButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // refresh fragment
        WordListFragment fragment = wordListFragment;
        if (fragment != null) {
            fragment.setEditing(editing);
        }
    }

    /**
     * Tab 0 offers Date, Word and Count; every other tab offers only Date and Word. The spinner
     * position is kept when it still fits in the new option list.
     */
    private void updateSortOptions(boolean isWordList) {
        if (sortSpinner == null) return;

        // Read before the adapter is cleared, because clearing it can change the spinner's
        // reported position.
        int selectedIndex = sortSpinner.getSelectedItemPosition();

        if (isWordList) {
            sortAdapter.clear();
            sortAdapter.add(new SortOption2(getString(R.string.date), "By Date"));
            sortAdapter.add(new SortOption2(getString(R.string.word), "By Word"));
            sortAdapter.add(new SortOption2(getString(R.string.count), "By Count"));
            sortAdapter.notifyDataSetChanged();

            if (sortAdapter.getCount() > selectedIndex) {
                sortSpinner.setSelection(selectedIndex);
            } else {
                sortSpinner.setSelection(0);
            }

        } else {
            sortAdapter.clear();
            sortAdapter.add(new SortOption2(getString(R.string.date), "By Date"));
            sortAdapter.add(new SortOption2(getString(R.string.word), "By Word"));
            sortAdapter.notifyDataSetChanged();
            int newCount = sortAdapter.getCount();
            // Leaving tab 0 while "By Count" (index 2) is selected drops to Date (index 0), since
            // the two-item list has no index 2.
            if (selectedIndex == 2) {
                sortSpinner.setSelection(0);
            } else if (newCount > selectedIndex) {
                sortSpinner.setSelection(selectedIndex);
            } else {
                sortSpinner.setSelection(0);
            }
        }

    }

    /**
     * Dismisses any earlier backup dialog first, so at most one is shown. The new dialog's
     * backupEnabled reflects whether Dropbox is already linked.
     */
    private void showBackupDialog() {
        DialogFragment dialog = backupDialog;
        if (dialog != null) {
            dialog.dismiss();
            backupDialog = null;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        backupDialog = new BackupDialog();
        backupDialog.setCancelable(true);
        backupDialog.backupEnabled = DropboxAuth.getInstance().isLinked();
        backupDialog.setListener(this);
        backupDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);
        backupDialog.show(fragmentManager, "BackupDialog");
    }

    @Override
    public void onBackupToggled(boolean enabled) {
        DictBoxApp.putPreference("BACKUP_ENABLED", enabled);
        DictBoxApp.savePreferences();
    }

    /**
     * The dialog's cancel action opens the Dropbox list screen in restore mode rather than just
     * closing.
     */
    @Override
    public void onCancel() {
        Intent intent = new Intent(BookmarkActivity.this, DropboxListActivity.class);
        intent.putExtra("RESTORE_WORDLIST", true);
        startActivity(intent);
    }

    /**
     * When Dropbox is linked, the backup starts at once in the app object. Otherwise OAuth sign-in
     * starts and backupPending defers the backup to onResume.
     */
    @Override
    public void onConfirm() {
        if (DropboxAuth.getInstance().isLinked()) {
            DictBoxApp.getInstance().startBackupTask(DropboxAuth.getInstance().getAppKey(), DropboxAuth.getInstance().getAccessToken());
            Toast.makeText(BookmarkActivity.this, "Backup started in background", 0).show();
        } else {
            Auth.startOAuth2Authentication(BookmarkActivity.this, DropboxAuth.getInstance().getAppKey());
            backupPending = true;
        }
    }

    /**
     * Acts only when full ads can be shown: it hides the premium banner and floating button and
     * marks premium active. It reloads the tabs only if ads had not already been removed when the
     * screen was created. Failures are swallowed.
     */
    @Override
    public void hidePremiumBanner() {
        if (DictBoxApp.getInstance().canShowFullAds()) {
            try {
                final LinearLayout premBanner = (LinearLayout) findViewById(R.id.container_premium_list);
                if (premBanner != null) {
                    premBanner.setVisibility(View.GONE);
                }
                if (floatingButton != null) {
                    floatingButton.setVisibility(View.GONE);
                }
                DictBoxApp.getInstance().premiumActivated = true;
                if (!adsRemoved) {
                    reloadTabs();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the input dialog in mode 2, with names in arrExcluded passed as excluded and the
     * keyboard shown.
     */
    public void showAddWordListDialog(List arrExcluded) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        InputDialog dialog = new InputDialog();

        dialog.setMode(2);
        dialog.setListener(this);
        dialog.setExcluded(arrExcluded);
        dialog.setContext(this);
        dialog.setShowKeyboard(true);
        dialog.show(fragmentManager, "AddNewBookMarkDialog");
    }

    void onFloatingButtonClick() {
        openPremiumPage();
    }

    /**
     * Joins the current tab's words with a trailing newline each, so the words "cat" and "dog"
     * give "cat\ndog\n". getOrCreateList means an unknown list name yields a new empty list and an
     * empty string.
     */
    public String getWordListText() {
        StringBuilder sb = new StringBuilder();

        String wlName = ((ItemInfo) pagerAdapter.tabs.get(currentPage)).name;
        WordList wl = WordListManager.getInstance().getOrCreateList(wlName);
        for (int i = 0; i < wl.getWordCount(); i++) {
            WordSettings ws = (WordSettings) wl.words.get(i);
            sb.append(ws.getWord() + "\n");
        }

        return sb.toString();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    public void enterEditMode() {
        setEditMode(true);
    }

    public void setEditMode(boolean editing) {
        this.editing = editing;
        updateEditMenu();
    }

    /** Rebuilds the tabs after words were copied or deleted, so their lists show the change. */
    public void refreshWordLists() {
        reloadTabs();
    }

    /** The copy dialog's new-list row: asks for the list's name, then onRenamed copies the words into it. */
    public void createFlashcards(List words) {
        showAddWordListDialog(words);
    }

    /**
     * Unregistering first lets this be called when the activity may already be registered, as
     * happens from both onStart and onCopyDone.
     */
    public void registerBus() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Rebuilds the pager and restores the tab saved under KEY_CURRENT_PAGE, falling back to 0 when
     * that key is missing. Unlike reloadPagerAdapter, it keeps the user's saved tab instead of
     * jumping to the last one.
     */
    public void reloadTabs() {
        try {
            wordLists = WordListManager.getInstance().getWordListInfo();
            pagerAdapter = new BookmarkActivity.BookmarkPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            try {
                currentPage = DictBoxApp.getPreferencesJson().getInt(AppConstants.KEY_CURRENT_PAGE);
            } catch (JSONException e) {
                e.printStackTrace();
                currentPage = 0;
            }
            viewPager.setCurrentItem(currentPage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPageSelected(int newPosition) {
        if (newPosition == 0 && currentPage != 0) {
            updateSortOptions(true);
        } else if (currentPage == 0 && newPosition != 0) {
            updateSortOptions(false);
        }

        // Runs only on a real change, so reselecting the same tab does not reset state.
        if (currentPage != newPosition) {
            currentPage = newPosition;
            try {
                // A position saved by finishWithResult is cleared here whenever the user moves to
                // another tab.
                DictBoxApp.getPreferencesJson().put(AppConstants.KEY_LIST_POSITION, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Pages are rebuilt to leave edit mode, because refreshTabs resets editing to false.
            if (editing) {
                refreshTabs(true);
            } else if (editRequested) {
                refreshTabs(true);
                editRequested = false;
            }
        }

        // Saved on every call, including repeated ones for the same tab.
        DictBoxApp.putPreference(AppConstants.KEY_CURRENT_PAGE, newPosition);
    }

    @Override
    public void onWordAdded(String newWordList) {
        onRenamed(newWordList, true, new ArrayList());
        reloadPagerAdapter(newWordList, "");
    }

    /**
     * Always leaves edit mode. With reloadPages set, it also rebuilds the pager from fresh list
     * info and keeps currentPage.
     */
    public void refreshTabs(boolean reloadPages) {
        if (viewPager != null) {
            editing = false;
            updateEditMenu();
            if (reloadPages) {
                wordLists = WordListManager.getInstance().getWordListInfo();
                pagerAdapter = new BookmarkActivity.BookmarkPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);

                viewPager.setCurrentItem(currentPage);
            }
        }
    }

    /**
     * Returns the chosen list name to the caller under EXTRA_WORD_LIST_NAME and stores the
     * position in the preferences JSON before finishing.
     */
    public void finishWithResult(String wordListName, int position) {
        finishWithResult(AppConstants.EXTRA_WORD_LIST_NAME, wordListName, position);
    }

    /**
     * Returns the tapped word to MainActivity under EXTRA_QUERY, which looks it up, and stores the
     * list position in the preferences JSON before finishing.
     */
    public void openWord(String word, int position) {
        finishWithResult(AppConstants.EXTRA_QUERY, word, position);
    }

    private void finishWithResult(String key, String value, int position) {
        Intent localIntent = new Intent();
        localIntent.putExtra(key, value);
        setResult(Activity.RESULT_OK, localIntent);
        try {
            DictBoxApp.getPreferencesJson().put(AppConstants.KEY_LIST_POSITION, position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onItemQueried(SortOption item, String query) {

    }

    public void setRunningTask(AsyncTask task) {
        copyTask = task;
    }

    public void cancelRunningTask() {
        if (copyTask != null) {
            copyTask.cancel(true);
        }
    }

    @Override
    public void onGroupAdded(String name) {
    }

    public void setCurrentFragment(WordListFragment fragment) {
        wordListFragment = fragment;
    }

    @Override
    public void onItemCopied(SortOption item) {
    }

    /**
     * Progressbar methods
     */

    public void showProgress(String msg) {
        // Dismisses an earlier dialog so that two progress dialogs never stack.
        if (progressDialog != null)
            progressDialog.dismiss();

        // No dialog is shown on a finishing activity; progressDialog still points at the dismissed
        // dialog.
        if (isFinishing())
            return;

        progressDialog = ProgressDialog.show(this, msg, getString(R.string.please_wait));
        // Not cancelable, so the user cannot dismiss it while a copy is running.
        progressDialog.setCancelable(false);
    }

    /**
     * The field is cleared even when the activity is finishing and dismiss was skipped.
     */
    public void hideProgress() {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onItemSelected(SortOption item) {
        // An item of type 5 is handled as a sort choice: its title becomes the saved sort order
        // and the pager is rebuilt. Any other item only records its name as the last list used.
        if (item.type == 5) {
            try {
                DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SORT_ORDER, item.title);
                DictBoxApp.savePreferences();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            wordLists = WordListManager.getInstance().getWordListInfo();
            pagerAdapter = new BookmarkActivity.BookmarkPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);

            tabStrip.setOnPageChangeListener(this);
            // set current page
            viewPager.setCurrentItem(currentPage);
        } else {
            try {
                DictBoxApp.getPreferencesJson().put(AppConstants.KEY_LAST_LIST_NAME, item.listName);
                DictBoxApp.savePreferences();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDismissed(String wordListName) {
    }

    /**
     * Copies only when the name is valid, no list has that name, and destructive is true.
     * getOrCreateList then creates the list, and the copy runs only if arrWords is not empty. An
     * existing name or an invalid name shows a toast instead.
     */
    @Override
    public void onRenamed(String newWordList, boolean destructive, List arrWords) {

        if (AppUtils.isValidName(newWordList)) {
            if (WordListManager.getInstance().findList(newWordList) == null) {
                if (destructive) {
                    WordList targetWordList = WordListManager.getInstance().getOrCreateList(newWordList);
                    if (arrWords.size() > 0) {
                        startCopyTask(targetWordList, arrWords);
                    }
                }
            } else {
                Toast.makeText(this, "Can't create " + newWordList + ". Please try another name.", 0).show();
            }
        } else {
            Toast.makeText(this, "Invalid name", 0).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent localIntent) {

        // A failure in the base handling is swallowed so that the result still reaches the speech
        // helper.
        try {
            super.onActivityResult(requestCode, resultCode, localIntent);
        } catch (Exception e) {
        }
        if (speechHelper != null) {
            speechHelper.onActivityResult(requestCode, resultCode, localIntent, this, this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radioByDate:
                try {
                    DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SORT_ORDER, "By Date");
                    DictBoxApp.savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.radioByWord:
                try {
                    DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SORT_ORDER, "By Word");
                    DictBoxApp.savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.radioByCount:
                try {
                    DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SORT_ORDER, "By Count");
                    DictBoxApp.savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        if (viewPager != null) {
            wordLists = WordListManager.getInstance().getWordListInfo();
            pagerAdapter = new BookmarkActivity.BookmarkPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The night case sets nightMode to true and the day case sets it to false; the undefined
        // case leaves it as it was.
        int nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                nightMode = true;
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                nightMode = false;
                break;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        updateNightMode();

        DictBoxApp.logEvent("bookmark_activity_create", 1.0);

        // Read before the sort dropdown is built, because the number of options depends on whether
        // the saved tab is 0.
        try {
            currentPage = DictBoxApp.getPreferencesJson().getInt(AppConstants.KEY_CURRENT_PAGE);
        } catch (JSONException e) {
            e.printStackTrace();
            currentPage = 0;
        }
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // custom actionbar

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            // inflate your custom view
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.actionbar_bookmark, null);

            // custom dropdown
            sortAdapter = new StringDropdownAdapter();
            sortAdapter.clear();
            // Matches updateSortOptions: tabs after 0 get no Count option.
            if (currentPage > 0) {
                sortAdapter.add(new SortOption2(getString(R.string.date), "By Date"));
                sortAdapter.add(new SortOption2(getString(R.string.word), "By Word"));
            } else {
                sortAdapter.add(new SortOption2(getString(R.string.date), "By Date"));
                sortAdapter.add(new SortOption2(getString(R.string.word), "By Word"));
                sortAdapter.add(new SortOption2(getString(R.string.count), "By Count"));
            }
            sortSpinner = (Spinner) v.findViewById(R.id.bookmarkSortSpinner);
            sortSpinner.setAdapter(sortAdapter);
            sortSpinner.setOnItemSelectedListener(this);

            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

            actionBar.setCustomView(v, layout);
        }

        sortRadioGroup = (RadioGroup) findViewById(R.id.groupSortBy);
        sortRadioGroup.setOnCheckedChangeListener(this);
        radioByWord = (RadioButton) findViewById(R.id.radioByWord);
        radioByCount = (RadioButton) findViewById(R.id.radioByCount);
        radioByDate = (RadioButton) findViewById(R.id.radioByDate);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setIndicatorColor(0xFF2196F3);
        tabStrip.setTextColor(ContextCompat.getColor(BookmarkActivity.this, R.color.indicator));
        tabStrip.setTabBackground(R.drawable.orange_tab);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // When the spinner exists, the pager is not built here. Each branch maps the stored order
        // to a spinner index and falls back to 0 when the list is too short; for example, "By
        // Count" with two options selects 0. The adapter is then built by onItemSelected when the
        // spinner reports its selection.
        if (sortSpinner != null) {
            int newCount = sortAdapter.getCount();
            if (BookmarkActivity.getSortOrder().equals("By Date")) {
                if (newCount > 0) {
                    sortSpinner.setSelection(0);
                } else {
                    sortSpinner.setSelection(0);
                }
            }
            if (BookmarkActivity.getSortOrder().equals("By Word")) {
                if (newCount > 1) {
                    sortSpinner.setSelection(1);
                } else {
                    sortSpinner.setSelection(0);
                }
            }
            if (BookmarkActivity.getSortOrder().equals("By Count")) {
                if (newCount > 2) {
                    sortSpinner.setSelection(2);
                } else {
                    sortSpinner.setSelection(0);
                }
            }
        } else {
            wordLists = WordListManager.getInstance().getWordListInfo();
            pagerAdapter = new BookmarkActivity.BookmarkPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(currentPage);
        }

        backupPending = false;
        speechHelper = new TextToSpeechHelper();
        speechHelper.init(true, BookmarkActivity.this, this);

        floatingButton = (ImageButton) findViewById(R.id.floating_button);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookmarkActivity.this.onFloatingButtonClick();
            }
        });
        if (DictBoxApp.canShowFullAds()) {
            floatingButton.setVisibility(View.GONE);
        }
        // Snapshot used by hidePremiumBanner to decide whether a reload is still needed.
        adsRemoved = DictBoxApp.canShowFullAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Decide on our menu resource
        int menuRes = R.menu.activity_bookmark_actions;

        // Inflate the menu resource
        getMenuInflater().inflate(menuRes, menu);
        // Kept so updateEditMenu can switch the title between Edit and Done.
        editMenuItem = menu.findItem(R.id.menu_edit);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed and the copy cancelled before teardown. cancel(true)
        // may interrupt the copy between saving steps.
        hideProgress();
        if (copyTask != null) {
            copyTask.cancel(true);
        }
        if (speechHelper != null) {
            speechHelper.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // TTS init results are forwarded to the helper, which is created in onCreate with this
        // activity as its listener.
        if (speechHelper != null) {
            speechHelper.onInitStatus(status);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        SortOption2 selection = (SortOption2) parentView.getItemAtPosition(position);
        if (selection == null) {
            if (viewPager != null) {
                wordLists = WordListManager.getInstance().getWordListInfo();
                pagerAdapter = new BookmarkActivity.BookmarkPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);
                viewPager.setCurrentItem(currentPage);
            }
            return;
        } else {
            if (selection.value.equals("By Date")) {
                try {
                    DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SORT_ORDER, "By Date");
                    DictBoxApp.savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (selection.value.equals("By Word")) {
                try {
                    DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SORT_ORDER, "By Word");
                    DictBoxApp.savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (selection.value.equals("By Count")) {
                try {
                    DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SORT_ORDER, "By Count");
                    DictBoxApp.savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (viewPager != null) {
                wordLists = WordListManager.getInstance().getWordListInfo();
                pagerAdapter = new BookmarkActivity.BookmarkPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);
                viewPager.setCurrentItem(currentPage);
            }
        }
        Log.d("text", "on selected change :" + position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Delivered on the main thread, so it can touch views and the handler directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemInfo event) {

        if (event.title.equals("TRY_PLAY_OFFLINE")) {
            if (speechHelper != null) {
                speechHelper.speak(event.url, event.notes, true);
            }
        }
        // Debounces refreshes: every event cancels the pending reload and schedules a new one 3000
        // ms later. A burst of events therefore causes one reload, 3 s after the last event.
        if (event.title.equals(AppConstants.EVENT_REFRESH_LISTS)) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 3000L);
        }
        if (event.title.equals("REMOVE_ADS")) {
            hidePremiumBanner();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.menu_new: {
                FragmentManager fragmentManager = getSupportFragmentManager();
                InputDialog dialog = new InputDialog();

                dialog.setMode(0);
                dialog.setListener(this);
                dialog.show(fragmentManager, "WordListActionDialog");
                return true;
            }
            case R.id.menu_send: {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, getWordListText());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, "Send to"));
                return true;
            }
            // Opens flash cards for the current tab only when its list has words; otherwise it
            // shows a message. Both type branches resolve the list the same way.
            case R.id.menu_review: {

                ItemInfo selectedItem = (ItemInfo) pagerAdapter.tabs.get(currentPage);
                WordList wl = null;
                if (selectedItem.type == 10) {
                    wl = WordListManager.getInstance().getOrCreateList(selectedItem.name);
                } else {
                    wl = WordListManager.getInstance().getOrCreateList(selectedItem.name);
                }
                if (wl.getWordCount() > 0) {
                    Intent intent = new Intent(this, FlashCardActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("wordlist", selectedItem.name);
                    bundle.putInt("wordlist_type", selectedItem.type);
                    bundle.putString("HEADER_TITLE", selectedItem.title);
                    if (selectedItem.name.equals("Bookmarks")) {
                        bundle.putBoolean("showBookMarkWordList", true);
                    } else {
                        bundle.putBoolean("showBookMarkWordList", false);
                    }
                    intent.putExtras(bundle); // put the Bundle in the Intent
                    // The loaded list is placed on the app object before the flash card screen
                    // starts.
                    DictBoxApp.getInstance().settingsHelper = WordListManager.getInstance().loadList(selectedItem.name);

                    startActivity(intent);
                } else {

                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.no_flashcard)).setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // no op
                        }
                    });
                    builder.show();
                }

                return true;
            }
            case R.id.menu_order: {
                Intent intent = new Intent(this, WordListOrderActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.menu_reminder: {
                FragmentManager fragmentManager = getSupportFragmentManager();
                ReminderSettingsDialog dialog = new ReminderSettingsDialog();

                dialog.setListener(this);
                dialog.show(fragmentManager, "NotificationDialog");
                return true;
            }
            case R.id.menu_backup: {
                Intent intent = new Intent(this, BackupSyncActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.menu_dropbox_backup: {
                showBackupDialog();
                return true;
            }
            // DropboxListActivity without RESTORE_WORDLIST imports a text file from /exports/.
            case R.id.menu_dropbox_import: {
                startActivity(new Intent(this, DropboxListActivity.class));
                return true;
            }
            case R.id.menu_sort: {

                FragmentManager fragmentManager = getSupportFragmentManager();
                SortDialog dialog = new SortDialog();

                dialog.setListener(this);
                dialog.show(fragmentManager, "SortDialog");

                return true;
            }
            // Toggles edit mode and marks it as requested, so the next page change rebuilds the
            // pages and clears edit mode.
            case R.id.menu_edit: {
                editing = !editing;
                editRequested = true;
                updateEditMenu();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads only when the app flags that the lists changed while this screen was away.
        if (DictBoxApp.getInstance().wordListsChanged) {
            reloadTabs();
        }

        // Dropbox

        String accessToken = Auth.getOAuth2Token();
        // A token returned from Dropbox sign-in is saved to preferences and to DropboxClient. An
        // empty or null token is ignored.
        if (accessToken != null && accessToken.length() > 0) {
            try {
                DictBoxApp.getPreferencesJson().put("DROPBOX_TOKEN_V2", accessToken);
                DictBoxApp.savePreferences();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DropboxClient.setAccessToken(accessToken);
        }

        // Completes a backup deferred by onConfirm. The flag is cleared on both paths, so a failed
        // sign-in shows its toast only once.
        if (backupPending) {
            if (DropboxAuth.getInstance().isLinked()) {
                backupPending = false;
                DictBoxApp.getInstance().startBackupTask(DropboxAuth.getInstance().getAppKey(), DropboxAuth.getInstance().getAccessToken());
            } else {
                Toast.makeText(BookmarkActivity.this, "Backup failed", 0).show();
                backupPending = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerBus();
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterBus();

        // A pending delayed reload is removed, so it cannot run after the screen stops.
        handler.removeCallbacks(refreshRunnable);

        try {
            // Written to the preferences JSON without calling savePreferences.
            DictBoxApp.getPreferencesJson().put(AppConstants.KEY_CURRENT_PAGE, currentPage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the favorite words in targetWords into targetWordList off the main thread, showing a
     * progress dialog for the whole run.
     */
    class CopyWordsTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.copying_words));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return copyWords(params);
        }

        protected Void copyWords(Void[] params) {

            // When the target list or word list is null, nothing is written or saved. Only words
            // with isFavorite set are copied.
            if (targetWordList != null) {
                if (targetWords == null) {
                    return null;
                }
                // The recordLookupSimple calls are bracketed by beginGroup and endGroup, and the
                // file is saved once after the loop rather than once per word.
                targetWordList.beginGroup();
                for (int i = 0; i < targetWords.size(); i++) {
                    WordSettings ws = (WordSettings) targetWords.get(i);
                    if (ws.isFavorite()) {
                        targetWordList.recordLookupSimple(ws.getWord(), ws.getDefinition(), true);
                    }
                }
                targetWordList.endGroup();
                targetWordList.saveToFile(true);
            }

            return null;
        }

        /**
         * Runs on the main thread after the copy. It hides progress, rebuilds the pager on its
         * last tab, and registers the bus again after startCopyTask unregistered it if the screen
         * is still started; otherwise onStart registers it.
         */
        protected void onCopyDone(Void param) {
            super.onPostExecute(param);
            hideProgress();

            reloadPagesFor(BookmarkActivity.this, "", "");

            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                registerBus();
            }
        }

        @Override
        protected void onPostExecute(Void param) {
            onCopyDone(param);
        }
    }

    /**
     * Tabs are four fixed entries (History, Bookmarks, Notes, Remembered) followed by the user
     * lists. Position 0 is always History, which the sort code relies on.
     */
    public class BookmarkPagerAdapter extends SafePagerAdapter {

        public List tabs;

        public BookmarkPagerAdapter(FragmentManager fm) {
            super(fm);

            tabs = new ArrayList<ItemInfo>();
            tabs.add(new ItemInfo(getString(R.string.history1), "History", 4));
            tabs.add(new ItemInfo(getString(R.string.favourites), "Bookmarks", 1));
            tabs.add(new ItemInfo(getString(R.string.notes), "Notes", 6));
            tabs.add(new ItemInfo(getString(R.string.remember), "Remembered", 8));

            // Reads the outer wordLists field, so every caller assigns it just before constructing
            // this adapter. Its rows are list descriptors; a tab is an ItemInfo of the same title,
            // list name and type.
            for (Object o : wordLists) {
                SortOption list = (SortOption) o;
                tabs.add(new ItemInfo(list.title, list.listName, list.type));
            }
        }

        @Override
        public int getCount() {

            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return ((ItemInfo) tabs.get(position)).title;
        }

        /**
         * A new fragment is made for each position, receiving the list name, its title and a back
         * reference to this activity.
         */
        @Override
        public Fragment getItem(int position) {

            WordListFragment frag = new WordListFragment();
            frag.bookmarkActivity = BookmarkActivity.this;
            Bundle b = new Bundle();
            b.putString("wordlist", ((ItemInfo) tabs.get(position)).name);
            b.putString("HEADER_TITLE", ((ItemInfo) tabs.get(position)).title);
            // EDITING is set only for the fragment at currentPage; other pages are built without
            // it.
            if (editing) {
                if (position == currentPage) {
                    b.putBoolean("EDITING", true);
                }
            }
            frag.setArguments(b);
            return frag;
        }
    }
}
