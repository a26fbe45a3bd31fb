/*
 * The main dictionary screen: it shows the lookup for the current word in a WebView page, builds a
 * row of tabs for that word, and switches between dictionary sections by loading javascript: URLs
 * into the page. Pronunciation requests go through handleWordAction, which picks an online or a
 * local speech path and gives SoundPlayer an ItemInfo event that later stops the loading
 * animation. Word-list actions add or remove the current word in the bookmark, remembered or
 * custom lists and save each list to file at once. Dialogs report back through the listener
 * interfaces the class implements. Settings such as font size, hidden dictionaries and recent
 * words live in the JSON preferences held by DictBoxApp and are saved after each change.
 */
package com.dalvifen.dictbox;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.model.ItemInfo;
import com.dalvifen.dictbox.model.SortOption;
import app.bookmarks.BookmarkListDialog;
import app.bookmarks.NoteEditDialog;
import app.bookmarks.PronunciationDialog;
import app.bookmarks.QuickManagerDialog;
import app.bookmarks.QuickNavigationDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.bookmarks.WordReminderDialog;
import events.EventDispatcher;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import reminder.ReminderManager;
import web.JsEscaper;

public class MainActivity extends BaseActivity implements Runnable, View.OnClickListener, ProgressListener,
        View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener,
        View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.NavigationListener,
        BookmarkListDialog.CopyListener, NoteEditDialog.NoteSaveListener, ReminderSettingsDialog.ToggleListener,
        PronunciationDialog.PronunciationListener, WordReminderDialog.ReminderListener,
        VoiceLangDialog.VoiceLangListener, QuickManagerDialog.ManagerListener {
    ViewGroup webContainer;
    ListView wordListView;
    RecyclerView recyclerView;
    float scaleFactor;
    String lastQuery;
    /**
     * Raw list that reloadWordAdapter turns into a WordSettings array, so every element must be a
     * WordSettings or the array copy fails.
     */
    public List items;
    String currentWord;
    /**
     * Only checked for null before the quick-navigation dialog opens; that dialog is filled from
     * getFilteredEntries, not from this list.
     */
    List dictItems;
    View contentView;
    ViewGroup bottomBar;
    /**
     * Lazily loaded hidden-dictionary list. getHiddenDicts always returns this same instance, so
     * callers edit it in place and then persist it with saveHiddenDicts.
     */
    List cachedItems;
    Date lastActiveDate;
    ProgressDialog progressDialog;
    TabLayout tabLayout;
    TabLayout.Tab allTab;
    TabLayout.Tab defTab;
    TabLayout.Tab synTab;
    /**
     * Holds whatever buildItemList returns during setupTabs; each element is cast to SearchResult2
     * and becomes one online tab.
     */
    List historyWords;
    TabLayout.Tab picTab;
    TabLayout.Tab relatedTab;
    TabLayout.Tab bookmarksTab;
    Menu optionsMenu;
    ViewGroup resultLayout;
    ViewGroup homeLayout;
    EditText searchInput;
    DictListAdapter wordAdapter;
    ImageButton clearButton2;
    Toolbar toolbar;
    WebView mainWebView;
    WebView onlineWebView;
    WebView eventWebView;
    String searchText = "";
    List historyList = new ArrayList<>();
    /**
     * Together with previousTabPosition, updated on every tab selection, even when no word is
     * loaded.
     */
    int selectedIndex = 0;
    int previousTabPosition = 0;
    boolean isSearching2 = false;

    /**
     * Passes every touch to the gesture detector and returns false, so the touched view still gets
     * the event and handles it normally.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            MainActivity.getGestureDetector(MainActivity.this).onTouchEvent(event);
            return false;
        }
    };

    /**
     * Passed to setResultAdapter along with the adapter it should display.
     */
    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    /**
     * Plays or loads pronunciation for a word. The language comes from htmlPath, or from a
     * dictionary lookup when htmlPath is null. With network and connectivity it plays through
     * SoundPlayer with the last flag true. Offline, and only when useLocalTTS is set, it first
     * tries speakText and falls back to SoundPlayer with the flag false. Action 6 also unpins
     * every adapter row when no language is found, or when local speech succeeds offline.
     */
    void handleWordAction(String word, String htmlPath, boolean useLocalTTS, boolean playAudio, int action, JSONObject args) {
        String subtitle = htmlPath == null ? DictionaryLookup.getInstance().lookupLanguage(word) : htmlPath;
        // The flag is passed as a string. It is "true" only when a language was found and local
        // TTS was requested.
        String useLocal = subtitle != null && useLocalTTS ? "true" : "false";
        boolean isNetworkAvailable = AppUtils.isNetworkAvailable();
        boolean canConnect = false;
        // canConnect stays false if the check throws, which sends the call down the offline
        // branch.
        try {
            canConnect = AppUtils.canConnect(DictBoxApp.getInstance().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (subtitle == null) {
            // With no language nothing can be played, so only action 6 has an effect here: it
            // clears the pinned state of every row.
            if (action != 6) return;
            if (wordAdapter != null) {
                // Rows are unpinned while the adapter is locked, and the list is refreshed after
                // the lock is released.
                synchronized (wordAdapter) {
                    for (int i = 0; i < wordAdapter.getCount(); i++) {
                        WordEntry2 item = (WordEntry2) wordAdapter.getItem(i);
                        item.pinned = false;
                    }
                }
                wordAdapter.notifyDataSetChanged();
            }
            return;
        }
        if (isNetworkAvailable && canConnect) {
            switch (action) {
                case 1:
                case 2:
                // The loading state is shown before playback starts. The ItemInfo carries the same
                // action so the stop event can end that animation when SoundPlayer is done.
                case 6: {
                    onSoundLoadingState(action, "", false, "");
                    ItemInfo stopEvent = new ItemInfo("STOP_DOWNLOAD_ANIMATION", action, "", false, word, subtitle, true);
                    SoundPlayer.getInstance().playSound(word, subtitle, useLocal, playAudio, stopEvent, true);
                    return;
                }
                case 3: {
                    // Action 3 reads its text from args, so callers that send action 3 must pass a
                    // non-null args object.
                    String text = args.optString(AppConstants.TEXT, "");
                    onSoundLoadingState(action, text, false, "");
                    ItemInfo stopEvent = new ItemInfo("STOP_DOWNLOAD_ANIMATION", action, text, false, word, subtitle, true);
                    SoundPlayer.getInstance().playSound(word, subtitle, useLocal, playAudio, stopEvent, true);
                    return;
                }
                case 4:
                case 7: {
                    boolean emphasis = args.optBoolean(AppConstants.IS_PHONETIC, false);
                    // Action 7 starts no loading animation but still sends a stop event. Example:
                    // action 7 with the phonetic flag true reaches SoundPlayer with emphasis true
                    // and no onSoundLoadingState call.
                    if (action != 7) {
                        onSoundLoadingState(action, "", emphasis, subtitle);
                    }
                    ItemInfo stopEvent = new ItemInfo("STOP_DOWNLOAD_ANIMATION", action, "", emphasis, word, subtitle, true);
                    SoundPlayer.getInstance().playSound(word, subtitle, useLocal, playAudio, stopEvent, true);
                    return;
                }
                default:
                    // Any other action loads the sound in a background SoundLoadTask. It gets five
                    // string arguments: word, language, local flag, play flag and a fixed "false".
                    AppUtils.executeTask(new SoundLoadTask(), new String[]{word, subtitle, useLocal, playAudio ? "true" : "false", "false"});
                    return;
            }
        } else if (useLocalTTS) {
            String text = "";
            boolean isPhonic = false;
            if (args != null) {
                text = args.optString(AppConstants.TEXT, "");
                isPhonic = args.optBoolean(AppConstants.IS_PHONETIC, false);
            }
            // SoundPlayer is used only when speakText reports failure. Its events then carry false
            // as the last flag instead of the true used on the online path.
            if (!speakText(word, subtitle, playAudio, action, text, isPhonic)) {
                switch (action) {
                    case 1:
                    case 2:
                    case 6: {
                        onSoundLoadingState(action, "", false, "");
                        ItemInfo stopEvent = new ItemInfo("STOP_DOWNLOAD_ANIMATION", action, "", false, word, subtitle, false);
                        SoundPlayer.getInstance().playSound(word, subtitle, useLocal, playAudio, stopEvent, false);
                        return;
                    }
                    case 3: {
                        String speakTextValue = args.optString(AppConstants.TEXT, "");
                        onSoundLoadingState(action, speakTextValue, false, "");
                        ItemInfo stopEvent = new ItemInfo("STOP_DOWNLOAD_ANIMATION", action, speakTextValue, false, word, subtitle, false);
                        SoundPlayer.getInstance().playSound(word, subtitle, useLocal, playAudio, stopEvent, false);
                        return;
                    }
                    case 4:
                    case 7: {
                        boolean emphasis = args.optBoolean(AppConstants.IS_PHONETIC, false);
                        if (action != 7) {
                            onSoundLoadingState(action, "", emphasis, subtitle);
                        }
                        ItemInfo stopEvent = new ItemInfo("STOP_DOWNLOAD_ANIMATION", action, "", emphasis, word, subtitle, false);
                        SoundPlayer.getInstance().playSound(word, subtitle, useLocal, playAudio, stopEvent, false);
                        return;
                    }
                    default:
                        AppUtils.executeTask(new SoundLoadTask(), new String[]{word, subtitle, useLocal, playAudio ? "true" : "false", "false"});
                        return;
                }
            } else if (action == 6) {
                if (wordAdapter != null) {
                    synchronized (wordAdapter) {
                        for (int i = 0; i < wordAdapter.getCount(); i++) {
                            WordEntry2 item = (WordEntry2) wordAdapter.getItem(i);
                            item.pinned = false;
                        }
                    }
                    wordAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onTextCopied(String text) {}

    @Override
    public void onLoadStarted() {
        // Kept in a field so onLoadFinished can dismiss it.
        progressDialog = ProgressDialog.show(this, getString(2131821015), getString(2131821014));
    }

    @Override
    public void onLoadFinished() {
        // The dictionary state is cleared and reloaded before offlineDictTask is set to null.
        // setupTabs rebuilds tabs only once that task is null, so later rebuilds see the new
        // dictionaries.
        DictionaryLookup.getInstance().clearDictState();
        DictionaryLookup.getInstance().reloadDicts();
        DictBoxApp.savePreferences();
        DictBoxApp.getInstance().offlineDictTask = null;
        showQuickActions();
        showFirstRunDictsManager();

        // Dismissal is guarded because the dialog may never have been shown, or its window may
        // already be gone.
        try {
            Dialog dialog = progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestConsent();
    }

    @Override
    public void onReloadRequested() {
        reloadDicts();
    }

    /**
     * Opens the quick-navigation dialog listing the filtered dictionary entries. The user's choice
     * comes back through onDictSelected.
     */
    public void doubleTapOnWebView(WebView webView, String word) {
        if (dictItems == null || dictItems.size() < 0) return;

        FragmentManager fm = getSupportFragmentManager();
        QuickNavigationDialog dialog = new QuickNavigationDialog();
        dialog.setItems(getFilteredEntries());
        DictBoxApp.canShowFullAds();
        dialog.setListener(this);
        try {
            dialog.show(fm, "QuickNavigationDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

        DictBoxApp.logEvent("quick_jump_action", 1.0);
    }

    @Override
    public void onDictSelected(String dict) {
        if (allTab != null) {
            allTab.select();
        }

        String js = String.format("javascript:jumpToSelectDict('%s');", JsEscaper.escape(dict));
        mainWebView.loadUrl(js);

        js = String.format("javascript:showDictionaryMeaningWithId('%s');", JsEscaper.escape(dict));
        mainWebView.loadUrl(js);
    }

    @Override
    public void openFlashCards(SortOption sortOption) {
        Intent intent = new Intent(this, FlashCardWordListActivity.class);
        Bundle bundle = new Bundle();
        // -1 is passed as the scroll position for the flash-card list.
        bundle.putInt("SCROLLTOPOSITION", -1);
        bundle.putString("wordlist", sortOption.listName);
        bundle.putInt("wordlist_type", sortOption.type);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onWordListAction(SortOption sortOption) {
        switch (sortOption.type) {
            case 1:
                if (WordListManager.getInstance().bookmarkList.containsWord(currentWord)) {
                    // In this class markWordAction is called only after containsWord is true, and
                    // it is the step that removes an existing word.
                    WordListManager.getInstance().bookmarkList.markWordAction(currentWord);
                    WordListManager.getInstance().bookmarkList.saveToFile(true);
                    updateFavoriteIcon();
                    DictBoxApp.logEvent("remove_a_starred_word", 1.0);
                } else {
                    WordEntry wordEntry = WordListManager.getInstance().historyList.findWordByWord(currentWord);
                    // When the history has a non-empty definition, the starred entry copies its
                    // meaning. Otherwise only the word itself is recorded.
                    if (wordEntry != null && wordEntry.getDefinition().length() > 0) {
                        WordListManager.getInstance().bookmarkList.updateWord(currentWord, wordEntry.meaning, "", "", "", true, false);
                        WordListManager.getInstance().bookmarkList.saveToFile(true);
                    } else {
                        WordListManager.getInstance().bookmarkList.recordLookup(currentWord);
                        WordListManager.getInstance().bookmarkList.saveToFile(true);
                    }
                    updateFavoriteIcon();
                    DictBoxApp.logEvent("star_a_word", 1.0);
                    // The size is read after the add, so this event fires exactly when the second
                    // word is starred.
                    if (WordListManager.getInstance().bookmarkList.words.size() == 2) {
                        DictBoxApp.logEvent("star_the_second_word", 1.0);
                    }
                }
                break;
            case 2:
                WordList customList = WordListManager.getInstance().getOrCreateList(sortOption.listName);
                if (customList.containsWord(currentWord)) {
                    customList.markWordAction(currentWord);
                    customList.saveToFile(true);
                    Toast.makeText(this, "Removed From " + sortOption.title, 0).show();
                } else {
                    customList.recordLookup(currentWord);
                    customList.saveToFile(true);
                    Toast.makeText(this, "Added To " + sortOption.title, 0).show();
                }
                // After the file save, the list is also stored under its name in the manager.
                WordListManager.getInstance().saveListAs(sortOption.listName, customList);
                break;
            case 3:
                Intent intent = new Intent(this, WordListOrderActivity.class);
                startActivity(intent);
                break;
            case 6:
                FragmentManager fm = getSupportFragmentManager();
                NoteEditDialog notesDialog = new NoteEditDialog();
                notesDialog.setListener(this);
                notesDialog.setWord(currentWord);
                notesDialog.setContext(this);
                notesDialog.setAutoFocus(true);
                notesDialog.show(fm, "NotesDialog");
                break;
            case 7:
                try {
                    // The chosen list name is saved in preferences before rescheduling, so the new
                    // schedule uses it.
                    DictBoxApp.getPreferencesJson().put(AppConstants.REMINDER_WORDLIST, sortOption.listName);
                    DictBoxApp.savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ReminderManager.getInstance().reschedule(true);
                break;
            case 8:
                if (WordListManager.getInstance().rememberedList.containsWord(currentWord)) {
                    WordListManager.getInstance().rememberedList.markWordAction(currentWord);
                    WordListManager.getInstance().rememberedList.saveToFile(true);
                } else {
                    WordEntry wordEntry = WordListManager.getInstance().historyList.findWordByWord(currentWord);
                    if (wordEntry != null && wordEntry.getDefinition().length() > 0) {
                        WordListManager.getInstance().rememberedList.updateWord(currentWord, wordEntry.meaning, "", "", "", true, false);
                        WordListManager.getInstance().rememberedList.saveToFile(true);
                    } else {
                        WordListManager.getInstance().rememberedList.recordLookup(currentWord);
                        WordListManager.getInstance().rememberedList.saveToFile(true);
                    }
                }
                break;
        }
    }

    @Override
    public void onNoteSaved(String word, String newNote) {
        // The word and note text are ignored; the whole result view is refreshed so the page shows
        // the saved note.
        refreshContent(false, false, true, false);
    }

    @Override
    public void onWordUnlearned(String word) {
        // Guarded by containsWord because markWordAction is the step that takes an existing word
        // out of the list.
        if (WordListManager.getInstance().rememberedList.containsWord(word)) {
            WordListManager.getInstance().rememberedList.markWordAction(word);
        }
        DictBoxApp.logSelectContent("wordreminder", "unlearned", "");
    }

    /**
     * Attaches the tab listener once, the first time tabLayout is looked up. It rebuilds the tabs
     * on every call while a word is loaded and no offline dictionary load is running.
     */
    void setupTabs() {
        if (tabLayout == null) {
            tabLayout = (TabLayout) findViewById(2131297165);
            selectedIndex = 0;
            previousTabPosition = 0;
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Log.v("", "");
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Log.v("", "");
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The old index is saved before the new position is read, so
                    // previousTabPosition always trails selectedIndex by one selection.
                    previousTabPosition = selectedIndex;
                    selectedIndex = tabLayout.getSelectedTabPosition();

                    // With no word loaded, selecting a tab only updates the two indices.
                    if (currentWord == null) return;

                    // Every selection first returns to local page mode. Online tabs switch the web
                    // view mode back on further down.
                    runSetWebViewMode(MainActivity.this, false);

                    if (tab == allTab) {
                        Log.d("text", "Tab_all_click");
                        mainWebView.loadUrl("javascript:showFirstAllTab(null);");
                        DictBoxApp.logEvent("tab_all", 1.0);
                    } else if (tab == bookmarksTab) {
                        DictBoxApp.logEvent("tab_chatgpt", 1.0);
                        mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", JsEscaper.escape("Dich boi chat GPT")));
                    } else if (tab == defTab) {
                        DictBoxApp.logEvent("tab_def", 1.0);
                        // The section id is looked up again at selection time. If it is null, no
                        // script runs and the page stays as it was.
                        String defMeaning = DictionaryLookup.getDbgDictionary().getDefinitionTabId(currentWord);
                        if (defMeaning != null) {
                            mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", JsEscaper.escape(defMeaning)));
                        }
                    } else if (tab == synTab) {
                        DictBoxApp.logEvent("tab_syn", 1.0);
                        String synMeaning = DictionaryLookup.getDbgDictionary().getSynonymTabId(currentWord);
                        if (synMeaning != null) {
                            mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", JsEscaper.escape(synMeaning)));
                        }
                    } else if (tab == relatedTab) {
                        DictBoxApp.logEvent("tab_related", 1.0);
                        String relatedMeaning = DictionaryLookup.getCamDictionary().getDefinitionTabId(currentWord);
                        if (relatedMeaning != null) {
                            mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", JsEscaper.escape(relatedMeaning)));
                        }
                    } else if (tab == picTab) {
                        DictBoxApp.logEvent("tab_pic", 1.0);
                        String thisObjectString = DictionaryLookup.getInstance().getUserDict().getPictureTabId(currentWord);
                        // evaluateJavascript is used so the picture dictionary opens only after
                        // the page script has finished.
                        mainWebView.evaluateJavascript(String.format("javascript:showPicTab('%s')", JsEscaper.escape(thisObjectString)), new ValueCallback<String>() {
                            // Called from onReceiveValue once the script returns. It ignores the
                            // result and opens the picture view for currentWord.
                            public void a(String text) {
                                showPicDict(currentWord, true);
                            }

                            @Override
                            public void onReceiveValue(String text) {
                                a(text);
                            }
                        });
                    }

                    // Online tabs are recognised by the "Online" tag set during the rebuild below.
                    // Their URL is built from the tab text and loaded into eventWebView, and
                    // adHidden is set.
                    if (tab.getTag() != null && tab.getTag().equals("Online")) {
                        DictBoxApp.logEvent("dt_online_dict", 1.0);
                        runSetWebViewMode(MainActivity.this, true);
                        runSetPanelVisible(MainActivity.this, true);
                        String dt = getOnlineDictUrl(MainActivity.this, tab.getText().toString());
                        if (tab.getText() != null)
                            DictBoxApp.logEvent("dt_" + tab.getText().toString(), 1.0);
                        adHidden = true;
                        eventWebView.loadUrl(dt);
                    }

                    isSearching2 = false;
                }

            });
        }

        // Rebuilding starts from an empty tab row in local mode.
        if (currentWord != null && DictBoxApp.getInstance().offlineDictTask == null) {
            tabLayout.removeAllTabs();
            setWebViewMode(false);
            // The online web view is removed from the container and its panel hidden, so a page
            // for the previous word is not left on screen.
            if (eventWebView != null) {
                webContainer.removeView(eventWebView);
                setPanelVisible(false);
            }

            // The All tab is always first and is the tab onDictSelected selects.
            TabLayout.Tab firstTab = tabLayout.newTab().setText(getString(2131820970));
            allTab = firstTab;
            tabLayout.addTab(firstTab);

            if (DictionaryLookup.getDbgDictionary() != null) {
                String meaning = DictionaryLookup.getDbgDictionary().getDefinitionTabId(currentWord);
                String syn = DictionaryLookup.getDbgDictionary().getSynonymTabId(currentWord);
                String related = null;
                if (DictionaryLookup.getCamDictionary() != null) {
                    related = DictionaryLookup.getCamDictionary().getDefinitionTabId(currentWord);
                }

                // Each section tab is added only for a non-empty id. Example: a word with a
                // definition id but an empty synonym id gets All and Definition but no Synonym
                // tab.
                if (meaning != null && meaning.length() > 0) {
                    defTab = tabLayout.newTab().setText(getString(2131820972));
                    tabLayout.addTab(defTab);
                }
                if (syn != null && syn.length() > 0) {
                    synTab = tabLayout.newTab().setText(getString(2131820975));
                    tabLayout.addTab(synTab);
                }
                if (DictionaryLookup.getCamDictionary() != null && related != null && related.length() > 0) {
                    relatedTab = tabLayout.newTab().setText(getString(2131820974));
                    tabLayout.addTab(relatedTab);
                }
            }

            historyWords = buildItemList();
            if (historyWords.size() > 0) {
                for (int index = 0; index < historyWords.size(); index++) {
                    SearchResult2 result = (SearchResult2) historyWords.get(index);
                    // The comparison ignores case, so an entry named "WordRef AR" is skipped too.
                    if (!result.name.toLowerCase().equals("wordref ar")) {
                        TabLayout.Tab tab = tabLayout.newTab().setText(result.name).setTag("Online");
                        tabLayout.addTab(tab);
                    }
                }
            }
        }

        // The row is hidden only when it has no tabs.
        if (tabLayout.getTabCount() >= 1) {
            tabLayout.setVisibility(0);
        } else {
            tabLayout.setVisibility(8);
        }

        // Scrolls back to the first tab after a rebuild.
        tabLayout.scrollTo(0, 0);
    }

    public void refreshDisplay() {
        applyFontSize();
        loadSubtitleSetting();
    }

    public String getSoundPath(String word) {
        DictBoxApp.getInstance();
        // The word is appended unchanged. Example: "cat" gives the files directory followed by
        // /sounds/cat.
        return DictBoxApp.getFilesDirPath() + "/sounds/" + word;
    }

    public void trackScreenView() {
        Tracker googleTracker = DictBoxApp.getInstance().getTracker(DictBoxApp.TrackerType.APP_TRACKER);
        googleTracker.j(getPackageName());
        googleTracker.e(new HitBuilders.AppViewBuilder().a());
    }

    /**
     * Joins the title of every adapter row, each followed by a newline. Example: rows "a" and "b"
     * give "a\nb\n". An empty list gives an empty string.
     */
    public String getWordListText() {
        StringBuilder history = new StringBuilder();
        for (int i = 0; i < wordListView.getAdapter().getCount(); i++) {
            history.append(((WordSettings) wordListView.getAdapter().getItem(i)).getTitle() + "\n");
        }
        return history.toString();
    }

    void resetHistoryList() {
        // A new list replaces the old one rather than clearing it, so code still holding the old
        // list is unaffected.
        historyList = new ArrayList<>();
        updateEmptyView();
    }

    public void reloadWordAdapter() {
        // The new adapter replaces wordAdapter, which handleWordAction also locks and walks, and
        // is shown in normal mode.
        wordAdapter = new DictListAdapter(this, (WordSettings[]) items.toArray(new WordSettings[0]));
        setResultAdapter(wordAdapter, ListMode.NORMAL);
    }

    public void changePictureImage(WebView webView, String word) {
        Intent intent = new Intent(this, OnlineImagesActivity.class);
        Bundle bundle = new Bundle();
        // From the online page the picture search uses the typed search text. From any other view
        // it uses currentWord and ignores the word argument. The result comes back under request
        // code 5.
        if (webView == onlineWebView) {
            bundle.putString("word", searchInput.getText().toString().trim());
        } else {
            word = currentWord;
            if (word != null) {
                bundle.putString("word", word);
            }
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, 5);
    }

    public void clearButtonClicked(View view) {
        focusSearch();
        DictBoxApp.logSelectContent("home_buttons", "id_button_clear", "");
    }

    public void refreshToolbar() {}

    public JSONArray getRecentWords() {
        JSONArray recentsJSON = new JSONArray();
        try {
            // A missing or malformed key is caught, and the method returns an empty array.
            recentsJSON = DictBoxApp.getPreferencesJson().getJSONArray(AppConstants.RECENT_WORDS);
            return recentsJSON;
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public String getMeaningPageUrl() {
        // Picks the night or day page by the current mode, so a mode change needs the page
        // reloaded to take effect.
        return isNightMode() ? "file:///android_asset/js/meaning_night.html" : "file:///android_asset/js/meaning.html";
    }

    public List getHiddenDicts() {
        // Read from preferences only once. A missing key leaves an empty list that saveHiddenDicts
        // will later write.
        if (cachedItems == null) {
            try {
                cachedItems = AppUtils.jsonArrayToList(DictBoxApp.getPreferencesJson().getJSONArray("hidden-dicts"));
            } catch (Exception e) {
                cachedItems = new ArrayList<>();
            }
        }
        return cachedItems;
    }

    public void saveHiddenDicts() {
        try {
            // HIDDEN_DICTS_CHANGED is posted only after the save succeeds. Any exception skips
            // both the save and the event.
            DictBoxApp.getPreferencesJson().put("hidden-dicts", new JSONArray(getHiddenDicts()));
            DictBoxApp.savePreferences();
            EventDispatcher.getInstance().post(new ItemInfo(AppConstants.HIDDEN_DICTS_CHANGED));
        } catch (Exception e) {
            Log.e("", "err");
        }
    }

    public void updateResultVisibility(boolean isResult, boolean isAnimation, boolean clearWebView) {
        // A result hides the tab row. Otherwise the result layout is hidden only while a word is
        // loaded.
        if (isResult) {
            resultLayout.setVisibility(View.VISIBLE);
            View tabs = tabLayout;
            if (tabs != null) {
                tabs.setVisibility(View.GONE);
            }
        } else if (currentWord != null && currentWord != "") {
            resultLayout.setVisibility(View.GONE);
        }

        // When set, the normal adapter is put back, created empty first if it does not exist yet.
        if (clearWebView) {
            setResultAdapter(getWordAdapter(), ListMode.NORMAL);
        }
    }

    public void showHomeLayout(boolean showHome) {
        if (showHome) {
            homeLayout.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            // The clear button appears on the home layout only when canShowFullAds returns false.
            // The content view always shows it hidden.
            if (!DictBoxApp.canShowFullAds()) {
                clearButton2.setVisibility(View.VISIBLE);
            }
        } else {
            homeLayout.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            clearButton2.setVisibility(View.GONE);
        }
    }

    public void switchListMode(ListMode listMode, boolean isCurrentWordAction) {
        updateListMode(listMode, false, isCurrentWordAction, true);
    }

    /**
     * Acts only when clearWebView or isSwitching is set. It passes doSearch as the result flag and
     * never asks updateResultVisibility to reset the adapter.
     */
    public void updateListMode(ListMode listMode, boolean doSearch, boolean clearWebView, boolean isSwitching) {
        if (clearWebView || isSwitching) {
            updateResultVisibility(doSearch, isSwitching, false);
        }
    }

    public DictListAdapter getWordAdapter() {
        // Created lazily with no rows, so callers never get null.
        if (wordAdapter == null) {
            wordAdapter = new DictListAdapter(this, new WordSettings[0]);
        }
        return wordAdapter;
    }

    public void applyFontSize() {
        // A missing font key throws, which is caught and leaves the web view font unchanged.
        try {
            int fontSize = DictBoxApp.getPreferencesJson().getInt(AppConstants.FONT_SIZE);
            int scale = DictBoxApp.getPreferencesJson().getInt(AppConstants.FONT_SCALE);
            // A scale below 100 is treated as 110. Example: size 18 with scale 120 gives
            // 18*120/100 = 21. Size 12 with scale 90 gives 12*110/100 = 13 in integer math, which
            // is then raised to 16.
            fontSize = fontSize * (scale < 100 ? 110 : scale) / 100;
            // The result is kept between 16 and 30 inclusive.
            if (fontSize < 16) {
                fontSize = 16;
            }

            if (fontSize > 30) {
                fontSize = 30;
            }

            mainWebView.getSettings().setDefaultFontSize(fontSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
