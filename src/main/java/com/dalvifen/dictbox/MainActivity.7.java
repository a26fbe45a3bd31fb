/*
 * Runs the main dictionary screen: it takes words from the search fields, list rows, history
 * navigation, shared text and restored state, and passes them through setCurrentWord or
 * currentWord into refreshContent or loadWord to render meanings in the WebViews. Callbacks from
 * those WebViews report when a dictionary section is loaded, hidden, shown or moved, and the
 * activity updates the hidden-dictionary set and the dictionary order from them. EventBus
 * messages, menu items, drawer entries and several dialog listeners all end in the same lookup and
 * refresh calls. The activity registers with EventBus in onStart and unregisters in onStop, so
 * events arrive only while it is started. Lifecycle methods also keep an offline-time counter, a
 * launch counter for review prompts, and the storage-permission flow that loads dictionaries.
 */
package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import com.dalvifen.dictbox.model.DictMenuAction;
import com.dalvifen.dictbox.model.MessageEvent;
import com.dalvifen.dictbox.service.ServiceFloating;
import app.bookmarks.BookmarkListDialog;
import app.bookmarks.NoteEditDialog;
import app.bookmarks.PronunciationDialog;
import app.bookmarks.QuickManagerDialog;
import app.bookmarks.QuickNavigationDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.bookmarks.WordReminderDialog;
import java.util.Date;
import java.util.List;
import reminder.ReminderManager;
import util.JsEscaper;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity
        implements Runnable, View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.NavigationListener, BookmarkListDialog.CopyListener, NoteEditDialog.NoteSaveListener, ReminderSettingsDialog.ToggleListener, PronunciationDialog.PronunciationListener, WordReminderDialog.ReminderListener, VoiceLangDialog.VoiceLangListener, QuickManagerDialog.ManagerListener {
    /**
     * Static, so it outlives this instance; onStart sets it when a review prompt came due while
     * the activity was not resumed, and that forces a new attempt on the next start whatever the
     * launch count is.
     */
    static boolean hasShownStartupNotice;
    /*package private*/ Date lastUpdated;
    /*package private*/ boolean dictsLoaded;
    /*package private*/ List historyWords;
    /*package private*/ List dictItems;
    /**
     * Starts at zero and nothing in this class changes it.
     */
    private int checkTtsRequestCode = 0;
    private Boolean isNetworkAvailable;
    /**
     * Despite the name, this flag is true only while an offline period is being timed: onResume
     * sets it when AppUtils.isOnline() returns false, and onPause reads it to log the elapsed
     * seconds.
     */
    private Boolean isWifiConnected = Boolean.FALSE;
    /*package private*/ EditText searchInput;
    /*package private*/ EditText searchInput2;
    /*package private*/ com.google.android.material.bottomsheet.a_2 bottomSheet;
    /*package private*/ boolean dictsManagerShown = false;
    /*package private*/ WebView mainWebView;
    /*package private*/ RecyclerView recyclerView;
    /**
     * Set in onRestoreInstanceState; nothing in this class clears it.
     */
    boolean isRestoring = false;
    /*package private*/ int pendingTab;
    /*package private*/ ViewGroup bottomBar;
    /*package private*/ View contentView;
    /*package private*/ ViewGroup contentPanel;
    /**
     * Lets onMeaningLoaded call showOptionContent() through loadUrl only once for the life of this
     * activity, whichever WebView loads first.
     */
    boolean optionContentShown = false;
    /*package private*/ WebView onlineWebView;
    /*package private*/ ViewGroup resultLayout;
    /*package private*/ ViewGroup homeLayout;
    /*package private*/ TabLayout.g_2 defTab;
    /*package private*/ TabLayout.g_2 bookmarksTab;
    /*package private*/ MenuItem favoriteMenuItem;
    /*package private*/ ListView wordListView;
    /*package private*/ String currentWord;
    /*package private*/ boolean fromExternalQuery = false;
    /**
     * Created on the thread that builds the activity, so the tasks posted through it, such as
     * delayedHideTask, run on the UI thread.
     */
    Handler uiHandler = new Handler();
    /*package private*/ String lastQuery;
    /*package private*/ List cachedItems;
    /**
     * Public, so code outside this class can read or replace it directly.
     */
    public List items;
    /**
     * Position in the history list, used by the previous and next buttons; it is changed through
     * setHistoryIndex before each history read.
     */
    int currentIndex;
    /*package private*/ SoundPool soundPool;
    private GoogleNavigationDrawer navigationDrawer;
    /*package private*/ ImageButton backButton2;
    /*package private*/ Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Drawer item clicks go to a separate listener object that holds this activity.
     */
    GoogleNavigationDrawer.b_2 drawerListener = new NavigationItemListener(this);
    /**
     * Posted with a one-second delay each time a kRefreshDicts event arrives; onMessageEvent
     * removes any pending copy first, so a burst of events leads to one refresh one second after
     * the last of them.
     */
    private Runnable delayedHideTask = new Runnable() {
        @Override
        public void run() {
            MainActivity.runDelayedRefresh(MainActivity.this);
        }
    };
    /**
     * Passes every touch to the gesture detector and returns false so the view's own touch
     * handling still runs.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            MainActivity.getGestureDetector(MainActivity.this).a(event);
            return false;
        }
    };

    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        // Runs after the activity's own onCreate has finished, so the drawer toggle icon matches
        // the drawer's restored open or closed state.
        this.drawerToggle.syncState();
    }

    @Override
    public void onItemClick(final AdapterView adapterView, final View view, final int a, final long n) {
        if (adapterView == this.wordListView) {
            final ListItem listItem = (ListItem) adapterView.getItemAtPosition(a);
            if (listItem.getSize() == 1 || listItem.getSize() == 4) {
                this.currentWord = listItem.getWord();
                // Passes whether the row came from the word adapter as the first flag; the last
                // flag is the inverse of the kExpandAll setting, which defaults to true, so by
                // default it is false.
                this.refreshContent(adapterView.getAdapter() == this.getWordAdapter(), false, true, !DictBoxApp.getSettings().optBoolean(AppConstants.kExpandAll, true));
            }
            if (listItem.getSize() == 3) {
                // Ids 4, 9, 22, 10 and 1 are handled in this switch; every other id goes to the
                // inner switch, which handles 24 and 17 and otherwise only hides the keyboard.
                switch (listItem.getId()) {
                    default: {
                        switch (listItem.getId()) {
                            default: {
                                this.hideKeyboard();
                                break;
                            }
                            case 24: {
                                this.startActivity(new Intent(this, WebBrowserActivity.class));
                                this.hideKeyboard();
                                break;
                            }
                            case 17: {
                                DictBoxApp.logEvent("home_camera_lookup", 1.0);
                                this.refreshItems();
                                this.hideKeyboard();
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        // From API 23 the floating window needs the overlay permission; without it
                        // the dialog sends the user to the system overlay settings for this
                        // package, and the result comes back with request code 106. Older versions
                        // start the service at once.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (!OverlayPermission.canDrawOverlays(this)) {
                                new AlertDialog.Builder(this).setMessage(this.getString(2131820986)).setTitle("").setPositiveButton(this.getString(2131821016), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int n) {
                                        // The dialog has only a positive button, so this check
                                        // only filters out other dismissal codes; cancelling the
                                        // dialog does nothing.
                                        if (n == -1) {
                                            MainActivity.this.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + MainActivity.this.getPackageName())), 106);
                                        }
                                    }
                                }).setCancelable(true).show();
                            } else {
                                this.startFloatingService();
                            }
                        } else {
                            this.startFloatingService();
                        }
                        DictBoxApp.logEvent("home_popup_window", 1.0);
                        this.hideKeyboard();
                        break;
                    }
                    case 9: {
                        DictBoxApp.logEvent("home_flashcard", 1.0);
                        this.openFlashCards();
                        this.hideKeyboard();
                        break;
                    }
                    case 22: {
                        DictBoxApp.logEvent("home_voice_translator", 1.0);
                        this.launchVoiceTranslator();
                        this.hideKeyboard();
                        break;
                    }
                    case 10: {
                        DictBoxApp.logEvent("home_word_reminder", 1.0);
                        // An exception from the reminder screen is sent to Crashlytics instead of
                        // crashing, and the keyboard is still hidden afterwards.
                        try {
                            this.openWordReminder();
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        this.hideKeyboard();
                        break;
                    }
                    case 1: {
                        // Request code 2 is also used by the wordbook menu item, so both return to
                        // the same result handling.
                        this.startActivityForResult(new Intent(this, BookmarkActivity.class), 2);
                        DictBoxApp.logEvent("home_word_list", 1.0);
                        this.hideKeyboard();
                        break;
                    }
                }
            }
        }
        // Runs for clicks on any list, not only wordListView, so the suggestion list is always
        // hidden and the current search text is kept in lastQuery.
        this.recyclerView.setVisibility(View.GONE);
        if (this.searchInput2 != null) {
            this.lastQuery = this.searchInput2.getText().toString().trim();
        }
    }

    @Override
    public boolean onKey(final View view, final int n, final KeyEvent keyEvent) {
        // Only one key code on key-down is handled; everything else, including key-up, returns
        // false so the system handles it normally.
        if (keyEvent.getAction() != 0 || n != 66) {
            return false;
        }
        if (view == this.searchInput2) {
            // Repeats the check from the guard above, so it is always true at this point.
            if (keyEvent.getAction() == 0 && n == 66) {
                Log.d("text", "onKeyDown_search");
                final String string = this.searchInput2.getText().toString();
                // Hidden code that hides the ad bar
                if (string.equals("qpmzad")) {
                    final LinearLayout linearLayout = this.findViewById(R.id.adMobToolbar);
                    if (linearLayout != null) {
                        linearLayout.setVisibility(View.GONE);
                    }
                    DictBoxApp.getInstance().adsHidden = true;
                    // Setting adsHidden on the application object keeps ads hidden when the
                    // activity is restored, as onRestoreInstanceState checks this same flag.
                    return false;
                }
                this.setCurrentWord(string);
                this.refreshContent(true, false, true, !DictBoxApp.getSettings().optBoolean(AppConstants.kExpandAll, true));
                return true;
            }
        } else {
            // The first search field runs search directly and hides the keyboard; it does not
            // change currentWord itself.
            if (view == this.searchInput) {
                this.search(!DictBoxApp.getSettings().optBoolean(AppConstants.kExpandAll, true));
                this.hideKeyboard();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        return super.onKeyDown(n, keyEvent);
    }

    /**
     * Records a dictionary id the user collapsed; the set is written out by saveHiddenDicts in
     * onStop.
     */
    public void onMeaningHidden(final WebView webView, final String s) {
        this.getHiddenDicts().add(s);
    }

    /**
     * Called when a dictionary section finishes loading; it hides the loading indicator and
     * scrolls the page to the top every time.
     */
    public void onMeaningLoaded(final WebView webView, final String s) {
        this.hideLoading();
        if (!this.optionContentShown) {
            webView.loadUrl(String.format("javascript:showOptionContent();"));
            this.optionContentShown = true;
        }
        final WebView online = this.onlineWebView;
        // The online WebView gets showOptionContent() every time it loads, unlike the other
        // WebViews, which get it only once through optionContentShown.
        if (webView == online) {
            online.evaluateJavascript("showOptionContent();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(final String value) {
                    // The script result is not used
                }
            });
        }
        webView.loadUrl(String.format("javascript:scrollToTopPage();"));
    }

    /**
     * Reverses onMeaningHidden; removing an id that was never hidden changes nothing in a set.
     */
    public void onMeaningShown(final WebView webView, final String s) {
        this.getHiddenDicts().remove(s);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        if (event.message.equals("REMOVE_ADS")) {
            this.removeAds();
        }
        if (event.message.equals(AppConstants.kRefreshDicts)) {
            this.uiHandler.removeCallbacks(this.delayedHideTask);
            this.uiHandler.postDelayed(this.delayedHideTask, 1000L);
        }
        if (event.message.equals("STOP_DOWNLOAD_ANIMATION")) {
            Log.d("text", "onMessageEvent_stop_download:" + event.word);
            // The event's position is narrowed to int before it is passed on; when playAudio is
            // set, the word is spoken only after the download animation has been stopped.
            this.stopDownloadAnimation((int) event.position, event.dictId, event.success, event.language);
            if (event.playAudio) {
                this.playWordAudio(event.word, event.language, false, -1, "", false);
            }
        }
    }

    /**
     * Searches dictItems in order for the entry whose dictionary id equals s; index stays -1 when
     * none matches.
     */
    public void onMoveUpButtonClicked(final WebView webView, final String s) {
        int index = 0;
        while (true) {
            if (index >= this.dictItems.size()) {
                index = -1;
                break;
            }
            if (((DictEntry) this.dictItems.get(index)).dict.getId().equals(s)) {
                break;
            }
            index++;
        }
        // Index 0 means the dictionary is already first and -1 means it was not found; both do
        // nothing. For example, with dictItems [A, B, C] and s equal to C's id, index is 2 and C
        // is moved before B.
        if (index > 0) {
            final DictEntry previous = (DictEntry) this.dictItems.get(index - 1);
            DictionaryManager.getInstance().moveDictBefore(s, previous.dict);
            this.loadWord(false, false);
            // After reloading, the page is scrolled so the moved dictionary's element, whose DOM
            // id is the dictionary id, is at the top.
            final String script = String.format("javascript:document.getElementById('%s').scrollIntoView(true);", s);
            this.mainWebView.loadUrl(script);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Replaces the stored intent so that handleIntent and the next onResume read the new
            // intent and not the one that first launched the activity.
            this.setIntent(intent);
        }
        this.handleIntent(2);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Restoring from the bundle only happens when no word was already set: the saved
        // selectedWord is then loaded, and it is looked up again when the result layout is
        // visible.
        this.isRestoring = true;
        if (this.currentWord.length() == 0) {
            this.currentWord = bundle.getString("selectedWord");
            Log.d("text", "onRestore ");
            if (!this.currentWord.equals("")) {
                this.loadWord(false, true);
            }
            if (this.resultLayout.getVisibility() == View.VISIBLE && this.currentWord != null) {
                this.lookupWord(this.currentWord, false);
            }
        }
        // Checks the application-wide flag again because the restored views show the ad bar by
        // default.
        if (DictBoxApp.getInstance().adsHidden) {
            final LinearLayout linearLayout = this.findViewById(R.id.adMobToolbar);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The offline timer starts only when the device is offline on resume: recordTimestamp
        // marks the start and the flag tells onPause to log the elapsed time.
        this.unmuteAudioStream();
        this.isWifiConnected = Boolean.FALSE;
        this.isNetworkAvailable = AppUtils.isOnline();
        if (!this.isNetworkAvailable) {
            this.recordTimestamp();
            this.isWifiConnected = Boolean.TRUE;
        }
        final Intent intent = this.getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();
        // Plain-text content shared from another app is handled on every resume while this intent
        // stays the current one; onNewIntent replaces it.
        if ("android.intent.action.SEND".equals(action) && type != null && "text/plain".equals(type)) {
            this.handleSharedText(intent);
        }
        if (DictBoxApp.getInstance().pendingClear) {
            this.clearFlag();
        }
        if (FirebaseManager.getInstance().pendingSync) {
            this.loadMoreApps();
        }
        this.refreshDisplay();
        // The clipboard is checked for a word only when this resume did not follow an external
        // query, and the flag is then cleared so the next resume checks again.
        if (!this.fromExternalQuery) {
            this.pasteClipboardWord();
        }
        this.fromExternalQuery = false;
        // Text-to-speech is set up again only when the application object has flagged it as
        // pending.
        if (DictBoxApp.getInstance().pendingTtsInit) {
            this.initTextToSpeech(true);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under the same key that onRestoreInstanceState reads.
        bundle.putString("selectedWord", this.currentWord);
    }

    public void onSearchButtonClick(final View view) {
        // Clearing currentWord before showing the search results keeps the previous word from
        // being shown with them.
        this.currentWord = "";
        this.showSearchResults();
    }

    public void onShowHideOnlineDictsButtonClicked(final View view) {
        Log.v("", "show hide on dicts");
        // Flips the bottom bar between visible and gone; any state other than visible, such as
        // invisible, becomes visible.
        if (this.bottomBar.getVisibility() == View.VISIBLE) {
            this.bottomBar.setVisibility(View.GONE);
        } else {
            this.bottomBar.setVisibility(View.VISIBLE);
        }
    }

    public void onShowOnlineActivityButtonClicked(final View view) {
        this.showOnlineActivity(this.mainWebView);
    }

    public void onSpeakerButtonClicked(final View view) {
        DictBoxApp.logAction("home_buttons", "id_button_main_speaker", "");
        // Does nothing when no word is selected. The word's language comes from the dictionary
        // manager first, then from detectLanguage; when neither finds one, a dialog asks the user,
        // and the result comes back through the PronunciationListener callbacks.
        if (this.currentWord.length() > 0) {
            String language = DictionaryManager.getInstance().getWordLanguage(this.currentWord);
            if (language == null) {
                language = this.detectLanguage(this.currentWord);
            }
            if (language == null) {
                final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
                final PronunciationDialog dialog = new PronunciationDialog();
                dialog.word = this.currentWord;
                dialog.setListener(this);
                dialog.show(supportFragmentManager, "PronunciationDialog");
            } else {
                // English words use the voice code from AppUtils.getEnglishVoiceCode, and other
                // languages pass the language code through unchanged.
                final String voice = language.equals("en") ? AppUtils.getEnglishVoiceCode() : language;
                this.speakWord(this.currentWord, voice, true, false, 1, null);
            }
        }
    }

    public void onNextButtonClicked(final View view) {
        DictBoxApp.logEvent("button_next", 1.0);
        final WordList history = WordListManager.getInstance().historyList;
        // An empty history returns before setHistoryIndex, so the word list is never read at an
        // invalid index.
        if (history.getWordCount() <= 0) {
            return;
        }
        // The index is changed through setHistoryIndex before the list is read, so that method
        // decides what happens at the end of the history.
        this.setHistoryIndex(this.currentIndex + 1);
        this.setCurrentWord(history.words.get(this.currentIndex).word);
        this.refreshContent(false, false, true, !DictBoxApp.getSettings().optBoolean(AppConstants.kExpandAll, true));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                Log.d("Text", "home click");
                if (this.navigationDrawer != null) {
                    // The drawer's state check chooses which of its two calls runs, so the home
                    // button toggles the drawer.
                    if (this.navigationDrawer.l0()) {
                        this.navigationDrawer.i0();
                    } else {
                        this.navigationDrawer.o0();
                    }
                }
                return true;
            }
            case 2131296308: {
                this.toggleOption();
                return true;
            }
            case 2131296312: {
                this.shareApp();
                return true;
            }
            case 2131296321: {
                this.openHomePage();
                return true;
            }
            case 2131296326: {
                // Request code 1 is used for the dictionaries manager; results come back to the
                // activity's result handling.
                this.startActivityForResult(new Intent(this, DictsManagerActivity.class), 1);
                return true;
            }
            case 2131296330: {
                // Speech recognition uses the stored kSpeakLanguage setting, with "en" when it is
                // not set.
                this.startSpeechRecognition(DictBoxApp.getSettings().optString(AppConstants.kSpeakLanguage, "en"));
                return true;
            }
            case 2131296331: {
                this.updateListMode(ListMode.HISTORY, true, true, true);
                return true;
            }
            case 2131296344: {
                this.startActivity(new Intent(this, ReOrderActivity.class));
                return true;
            }
            case 2131296350: {
                this.onNextButtonClicked(null);
                return true;
            }
            case 2131296351: {
                this.refreshItems();
                return true;
            }
            case 2131296355: {
                DictBoxApp.countUserAction();
                this.onSpeakerButtonClicked(null);
                return true;
            }
            case 2131296356: {
                this.startActivity(new Intent(this, PreferenceActivity.class));
                return true;
            }
            case 2131296357: {
                this.onPrevButtonClicked(null);
                return true;
            }
            case 2131296358: {
                DictBoxApp.countUserAction();
                // The floating translation service starts only through onDownloadRequested, after
                // the interstitial ad step; onDictsChanged is left empty.
                DictBoxApp.getInstance().showInterstitialAd(false, false, new DictActionListener() {
                    @Override
                    public void onDownloadRequested() {
                        MainActivity.runPrepareTranslation(MainActivity.this);
                        MainActivity.this.startService(new Intent(MainActivity.this, ServiceFloating.class));
                    }

                    @Override
                    public void onDictsChanged() {
                    }
                }, this);
                return true;
            }
            case 2131296363: {
                this.currentWord = "";
                this.showSearchResults();
                DictBoxApp.logAction("home_buttons", "id_button_search", "");
                return true;
            }
            case 2131296368: {
                this.showBookmarkDialog();
                return true;
            }
            case 2131296372: {
                this.startActivityForResult(new Intent(this, BookmarkActivity.class), 2);
                DictBoxApp.logAction("home_buttons", "id_button_wordbook", "");
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    public void onPrevButtonClicked(final View view) {
        DictBoxApp.logEvent("button_previous", 1.0);
        final WordList history = WordListManager.getInstance().historyList;
        if (history.getWordCount() <= 0) {
            return;
        }
        // Same as the next button but one step back; the same empty-history guard applies.
        this.setHistoryIndex(this.currentIndex - 1);
        this.setCurrentWord(history.words.get(this.currentIndex).word);
        this.refreshContent(false, false, true, !DictBoxApp.getSettings().optBoolean(AppConstants.kExpandAll, true));
    }

    @Override
    protected void onPause() {
        // Logs the offline time only when onResume started the timer, then clears the flag so the
        // same period is not logged twice.
        if (this.isWifiConnected) {
            this.logOfflineTime(this.elapsedSeconds());
        }
        this.isWifiConnected = Boolean.FALSE;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        // Only request code 105 for storage permission is handled; every other result is ignored.
        if (n == 105) {
            if (DictBoxApp.getInstance().hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                DictionaryManager.getInstance().reloadDicts();
                DictBoxApp.getInstance().cleanUp();
                // When a load task is running, this activity becomes its progress listener.
                // Otherwise a user with no dictionaries is sent to the dictionaries manager with
                // ads hidden, and an English-language app with dictionaries sees the first-run
                // manager.
                if (DictBoxApp.getInstance().loadTask != null) {
                    this.onStarted();
                    DictBoxApp.getInstance().loadTask.listener = this;
                } else if (DictionaryManager.getInstance().countUserDicts() == 0) {
                    final Intent intent = new Intent(this, DictsManagerActivity.class);
                    final Bundle extras = new Bundle();
                    extras.putInt("SHOW_AS", 2);
                    extras.putBoolean("hide_ads", true);
                    intent.putExtras(extras);
                    this.startActivity(intent);
                    this.dictsManagerShown = true;
                } else if (DictBoxApp.getInstance().getAppLanguage().equals("en")) {
                    this.showFirstRunDictsManager();
                    this.dictsManagerShown = true;
                }
            } else if (Build.VERSION.SDK_INT >= 23) {
                if (PermissionRationale.shouldShowRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    new AlertDialog.Builder(this).setMessage(this.getString(2131820978)).setPositiveButton(this.getString(2131820893), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            // The negative and positive button codes both request the permission
                            // again, and this dialog cannot be cancelled, so the user can only
                            // leave it by being asked again.
                            if (n != -2) {
                                if (n == -1) {
                                    MainActivity.requestPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 105);
                                }
                            } else {
                                MainActivity.requestPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 105);
                            }
                        }
                    }).setCancelable(false).show();
                } else {
                    new AlertDialog.Builder(this).setMessage(this.getString(2131820978)).setPositiveButton(this.getString(2131821016), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            if (n == -1) {
                                final Intent intent = new Intent();
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                                MainActivity.this.startActivity(intent);
                                MainActivity.this.finish();
                            }
                        }
                    }).setCancelable(false).show();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("text", "on Restart");
        // Brings the favorite icon up to date, as the bookmarks may have changed while the
        // activity was stopped.
        this.updateFavoriteIcon();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop; registering the same subscriber twice would
        // throw, so each start must be matched by a stop.
        EventBus.getDefault().register(this);
        this.registerEventBus();
        // The launch count is increased and stored on every start.
        final int n = DictBoxApp.getSettings().optInt("start-count", 0) + 1;
        DictBoxApp.putSetting("start-count", n);
        int n3;
        if (DictBoxApp.isPremium()) {
            n3 = 45;
        } else {
            n3 = 15;
        }
        // Ask for a review every n3 starts, or when a previous request could not be shown
        if ((n + (n3 - 5)) % n3 == 0 || MainActivity.hasShownStartupNotice) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // One second later the prompt runs only if the activity is resumed; if not,
                    // the static flag is set so the next onStart tries again, and the flag is
                    // cleared once a request is made.
                    if (MainActivity.this.resumed) {
                        MainActivity.hasShownStartupNotice = false;
                        DictBoxApp.logEvent("rateapp_before_request", 1.0);
                        try {
                            MainActivity.runRequestReview(MainActivity.this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        MainActivity.hasShownStartupNotice = true;
                    }
                }
            }, 1000L);
        }
        DictBoxApp.getInstance().isLaunching = false;
    }

    @Override
    protected void onStop() {
        this.isWifiConnected = Boolean.FALSE;
        // The hidden dictionaries collected by onMeaningHidden and onMeaningShown are saved here,
        // before the listeners are removed and the EventBus subscription ends.
        this.saveHiddenDicts();
        this.unregisterListeners();
        Log.d("text", "on Stop");
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onSwitchButtonClicked(final View view) {
        // Reads the old visibility before making the bar visible, then hides it again if it had
        // been visible, which toggles it the same way as the show/hide button.
        final int visibility = this.bottomBar.getVisibility();
        this.bottomBar.setVisibility(View.VISIBLE);
        if (visibility == View.VISIBLE) {
            this.bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Stores the touch's x position, cut to whole pixels, and returns false so the touch still
        // goes to the view.
        this.pendingTab = (int) motionEvent.getX();
        return false;
    }

    public void openTranslatorApp(final WebView webView, final String s) {
        // When the translator app is installed, it is launched with the URL-decoded text in the
        // "sentences" extra; a missing launch intent does nothing.
        if (DictBoxApp.isAppInstalled(this.getTranslatorPackage(), this)) {
            final Intent launchIntentForPackage = this.getPackageManager().getLaunchIntentForPackage(this.getTranslatorPackage());
            if (launchIntentForPackage != null) {
                this.hideKeyboard();
                launchIntentForPackage.addFlags(268468224);
                final Bundle extras = new Bundle();
                extras.putString("sentences", Uri.decode(s));
                launchIntentForPackage.putExtras(extras);
                this.startActivity(launchIntentForPackage);
            }
        } else {
            // One listener is shared by both dialog buttons, so it checks the button code, and
            // only the positive button opens the translator's store page.
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    if (n == -1) {
                        final Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("market://details?id=" + MainActivity.this.getTranslatorPackage()));
                        MainActivity.this.startActivity(intent);
                    }
                }
            };
            new AlertDialog.Builder(this).setMessage(this.getString(2131820982)).setPositiveButton("Yes", onClickListener).setNegativeButton("No", onClickListener).show();
        }
    }

    @Override
    public void onToggled(final boolean b) {
        // Turning the toggle off disables reminders in ReminderManager; turning it on does not
        // enable them here and only stops any speech that is playing.
        if (!b) {
            ReminderManager.getInstance().setEnabled(false);
        } else {
            this.stopSpeechIfNeeded();
        }
    }

    public void shareDictMeaning(final String s) {
        // The page function's return value arrives as a JSON-encoded string, so it is unescaped
        // and all newlines are removed before sharing. A null result or an empty currentWord
        // shares nothing.
        this.mainWebView.evaluateJavascript(String.format("getDictMeaningAsText('%s');", s), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String b) {
                if (b != null) {
                    final String word = MainActivity.this.currentWord;
                    if (word != null && word.length() > 0) {
                        final Intent intent = new Intent();
                        intent.setAction("android.intent.action.SEND");
                        String text = "";
                        try {
                            // If unescaping throws, text stays the empty string set above, and the
                            // chooser still opens with empty text.
                            text = JsEscaper.unescape(b);
                            text = text.replaceAll("\n", "");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        intent.putExtra("android.intent.extra.TEXT", text);
                        intent.setType("text/plain");
                        MainActivity.this.startActivity(Intent.createChooser(intent, "Send to"));
                    }
                }
            }
        });
    }

    public boolean isBottomPanelVisible() {
        // Reports the home layout's visibility; it returns true only when that layout is exactly
        // visible.
        return this.homeLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDictOptionSelected(final DictMenuAction action) {
        // Actions 1 to 3 change the dictionary order and refresh with every flag except the third
        // off; 4 expands or collapses all meanings, 5 opens the dictionaries manager, 6 shares the
        // chosen dictionary's meaning, and other values are ignored.
        switch (action.action) {
            case 1:
                DictBoxApp.logAction("dict_title", "id_item_move_to_first", "");
                DictionaryManager.getInstance().moveToFirst(action.dictId);
                this.refreshContent(false, false, true, false);
                break;
            case 2:
                DictBoxApp.logAction("dict_title", "id_item_move_up", "");
                // The move-up and move-down calls get the current dictItems list, unlike
                // move-to-first, which only needs the dictionary id.
                DictionaryManager.getInstance().moveUp(action.dictId, this.dictItems);
                this.refreshContent(false, false, true, false);
                break;
            case 3:
                DictBoxApp.logAction("dict_title", "id_item_move_down", "");
                DictionaryManager.getInstance().moveDown(action.dictId, this.dictItems);
                this.refreshContent(false, false, true, false);
                break;
            case 4:
                this.toggleAllMeanings();
                break;
            case 5:
                // A failure to start the dictionaries manager is only printed, so the menu action
                // fails without a crash.
                try {
                    final Intent intent = new Intent(this, DictsManagerActivity.class);
                    final Bundle extras = new Bundle();
                    extras.putInt("SHOW_AS", 2);
                    intent.putExtras(extras);
                    this.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 6:
                this.shareDictMeaning(action.dictId);
                break;
            default:
                break;
        }
    }

    public void hideKeyboard() {
        final InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService("input_method");
        // Each field is checked for null on its own, so the keyboard is hidden from whichever
        // search fields have views.
        if (this.searchInput2 != null) {
            inputMethodManager.hideSoftInputFromWindow(this.searchInput2.getWindowToken(), 0);
        }
        if (this.searchInput != null) {
            inputMethodManager.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        }
    }

    /**
     * Tells updateListMode which list to show; the history menu item passes HISTORY.
     */
    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }
}
