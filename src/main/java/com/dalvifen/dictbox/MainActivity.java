package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.activity.OnlineActivity;
import app.bookmarks.BookmarkListDialog;
import app.bookmarks.NoteEditDialog;
import app.bookmarks.PronunciationDialog;
import app.bookmarks.QuickManagerDialog;
import app.bookmarks.QuickNavigationDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.bookmarks.WordReminderDialog;
import notification.NotificationHelper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import androidx.work.WorkInfo;
import com.google.android.ump.FormError;
import org.apache.commons.io.FileUtils;
import translate.Translator;
import translate.TranslatorFactory;
import translate.TranslatorOptions;
import androidx.activity.result.ActivityResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import android.os.Build;
import android.speech.RecognizerIntent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import drawer.DrawerAdapter;
import drawer.DrawerMenuItem;
import reminder.ReminderManager;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.BreakIterator;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.dalvifen.dictbox.camera.OcrCaptureActivity;
import com.dalvifen.dictbox.service.ServiceFloating;
import org.jsoup.nodes.Entities;
import util.JsEscaper;
import android.content.pm.ResolveInfo;
import android.speech.tts.Voice;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import app.ui.ItemListAdapter;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.activity.WordReminderActivity;
import com.dalvifen.dictbox.model.ImageItem;
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.dictbox.model.SortOption;
import java.util.Locale;
import java.util.Set;
import drawer.AppPromoItem;
import util.FileNameUtils;
import org.jsoup.select.Elements;
import android.app.Dialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.model.ItemInfo;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.widget.AbsListView;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.dalvifen.dictbox.service.OverlayService;
import java.util.Iterator;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import androidx.fragment.app.DialogFragment;
import com.google.android.ads.nativetemplates.TemplateView;
import com.dalvifen.dictbox.model.DictionaryItem;
import app.bookmarks.ListPopupDialog;
import java.util.LinkedHashSet;
import textutils.TextFormatter;

/*
 * Drives the main dictionary screen: the search box, the result list, two definition web views,
 * the navigation drawer, and hand-offs to companion apps, speech recognition, text-to-speech and
 * on-device translation. An empty search shows a fixed list of quick-action entries. Translation
 * results either update an existing order-4 translation row or replace the whole `items` list with
 * a header and an entry. Sound and HTML loading progress arrives as numeric states that toggle
 * progress bars and call JavaScript hooks in both web views. Static helpers give nested listeners
 * and outside code access to private fields and methods, and they share `items`, `wordAdapter`,
 * `currentWord` and the web views.
 */
/*
 * Main lookup screen: it takes a word from the search box, from the launching intent or from
 * selected text, searches the installed dictionaries and shows the results in WebViews by calling
 * page functions such as setMeaningContent, showOnlineDict and hideDictMeaning. refreshContent is
 * the central path: it resets the UI, records history, runs the search and fills the meaning page.
 * Methods share the state currentWord, the items list (guarded by synchronized blocks),
 * historyWords and the WebView fields. Consent, review and ad setup run alongside the lookup flow;
 * initializeAds starts Mobile Ads at most once per activity. Many static call* wrappers only
 * forward to private methods, so other classes in the package can reach them.
 */
/*
 * Runs the main dictionary screen: typed text starts a background lookup and, for single words, a
 * spelling-suggestion request whose results fill a tap-to-search list. Dictionary results become
 * HTML by filling a template once per section. Read-only sections are first emitted hidden, then
 * filled or hidden by JavaScript calls into the web views when each asynchronous lookup answers.
 * currentWord and historyList are shared state that lets those late answers be matched to the word
 * still on screen. The class also speaks words through TextToSpeech, shows download progress, and
 * builds the drawer menu from stored promotion data.
 */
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
/*
 * Runs the app's main dictionary screen: it builds the toolbar, navigation drawer, two search
 * inputs, a word list, a horizontal strip and two WebViews, then routes every lookup through
 * currentWord and refreshContent or loadWord. mainWebView shows the page for currentWord, while
 * onlineWebView is matched against the text of searchInput. Words arrive from typing, shared text,
 * voice recognition and results of launched activities, and onActivityResult sorts those results
 * by request code. onCreate must run first, because every handler reads the views, preferences
 * JSON, text-to-speech engine and SoundPool it sets up, and onDestroy undoes its receiver
 * registration.
 */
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
/**
 * Acts as the listener for its own views, its text-to-speech engine, download progress and many
 * bookmark dialogs, so callbacks from all of them land on this one instance and share its fields.
 */
public class MainActivity extends BaseActivity implements Runnable,
        View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.NavigationListener,
        BookmarkListDialog.CopyListener, NoteEditDialog.NoteSaveListener,
        ReminderSettingsDialog.ToggleListener,
        PronunciationDialog.PronunciationListener, WordReminderDialog.ReminderListener,
        VoiceLangDialog.VoiceLangListener, QuickManagerDialog.ManagerListener {


    /**
     * Static, so it outlives this instance; onStart sets it when a review prompt came due while
     * the activity was not resumed, and that forces a new attempt on the next start whatever the
     * launch count is.
     */
    static boolean hasShownStartupNotice;
    ViewGroup webContainer;
    private ActionBarDrawerToggle drawerToggle;
    ListView listView;
    MenuItem clearMenuItem;
    RecyclerView recyclerView;
    MenuItem favoriteMenuItem;
    DictListAdapter wordAdapter;
    MenuItem menuSound;
    float scaleFactor;
    MenuItem meaningMenuItem;
    /**
     * onCreate stores the screen width in dp here and the height in dp in scaleFactor; this width
     * is later turned back into pixels to size resultLayout.
     */
    float fontScale;
    ImageButton favoriteButton;
    Date lastUpdated;
    ImageButton copyButton;
    /**
     * The search text at the moment a suggestion was tapped. The next showSuggestions call for
     * that same text is swallowed once and this is reset to null, so the list does not pop back up
     * for the word just chosen.
     */
    String lastQuery;
    ImageView clearIcon;
    /**
     * Raw list that reloadWordAdapter turns into a WordSettings array, so every element must be a
     * WordSettings or the array copy fails.
     */
    public List items;
    /**
     * Recomputed by the root view's global layout listener; true while the layout has lost more
     * than 130 dp of height, which is taken as the soft keyboard being up.
     */
    boolean isSearching;
    boolean autoHide;
    /**
     * The word the visible results belong to. Asynchronous lookup callbacks compare against it so
     * that stale answers do not update the pending set, and tapping a suggestion sets it.
     */
    String currentWord;
    /**
     * Only checked for null before the quick-navigation dialog opens; that dialog is filled from
     * getFilteredEntries, not from this list.
     */
    List dictItems;
    View emptyStateView;
    ViewGroup resultLayout;
    private Boolean networkLost;
  BottomSheetDialog bottomSheet;
    ImageButton backButton;
    ImageButton forwardButton;
    /**
     * Lazily loaded hidden-dictionary list. getHiddenDicts always returns this same instance, so
     * callers edit it in place and then persist it with saveHiddenDicts.
     */
    List cachedItems;
    private ConsentManager consentHelper;
    SoundPool soundPool;
    ImageButton speakButton;
    /**
     * Position in the history list, used by the previous and next buttons; it is changed through
     * setHistoryIndex before each history read.
     */
    int currentIndex;
    boolean isOnline;
    Date lastUpdate;
    TextView titleView;
    Date lastResumeDate;
  ReviewManager reviewManager;
    ProgressDialog progressDialog;
    private OnlineSoundViewModel soundViewModel;
    TabLayout tabLayout;
    TabLayout.Tab allTab;
    TabLayout.Tab defTab;
    TabLayout.Tab synTab;
    /**
     * Read-only dictionaries whose asynchronous answer for the main web view is still outstanding.
     * addDict and removeDict keep it free of duplicates and refresh the empty view after every
     * change.
     */
    List historyList;
    TabLayout.Tab relatedTab;
    TabLayout.Tab picTab;
    /**
     * Every touch that `touchListener` sees is forwarded here, through the static accessor
     * `getGestureDetector`.
     */
    private GestureDetectorCompat gestureDetector;
    TabLayout.Tab bookmarksTab;
    Menu optionsMenu;
    ViewGroup headerLayout;
    ViewGroup footerLayout;
    EditText searchInput;
    /**
     * Set to true just before refreshContent whenever the word comes from another activity's
     * result rather than from typing.
     */
    boolean fromExternalQuery;
    String searchQuery;
    /**
     * Together with previousTabPosition, updated on every tab selection, even when no word is
     * loaded.
     */
    int selectedIndex;
    View loadingView;
    ProgressBar loadingWordBar;
    ProgressBar loadingBar;
    ImageButton clearButton;
    Toolbar toolbar;
    TextToSpeech tts;
    CheckBox autoSpeakCheckBox;
    Toast toast;
    WebView mainWebView;
    EditText meaningBox;
    WebView onlineWebView;
    ViewGroup bannerLayout;
    WebView eventWebView;
    private GoogleNavigationDrawer navigationDrawer;
    public boolean autoSpeak = true;
    /**
     * Read and reset to false in onCreateOptionsMenu; when set, the menu re-shows the meaning item
     * and refreshes the favorite icon once.
     */
    boolean isRestoring = false;
    private int retryCount = 0;
    String progressTitle = "";
    String progressMessage = "";
    boolean initialized = false;
    /**
     * In-memory guard for the current instance; showDictsManagerIfNeeded also writes a preference so
     * the check survives restarts.
     */
    boolean dictsManagerShown = false;
    boolean adsLoaded = false;
    /**
     * Created when the activity object is constructed, so it posts to the thread that built the
     * activity.
     */
    Handler handler = new Handler();
    private Long offlineSince = null;
    private Boolean networkConnected = Boolean.FALSE;
    List allHistoryList = new ArrayList<>();
    boolean pendingSearch = false;
    boolean pendingRefresh = false;
    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    View.OnClickListener translateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            DictListAdapter adapter = MainActivity.this.wordAdapter;
            if (adapter == null) {
                return;
            }
            if (position >= adapter.getCount()) {
                return;
            }
            WordEntry2 item = (WordEntry2) MainActivity.this.wordAdapter.getItem(position);
            if (item.getSize() == 4) {
                item.translating = true;
                MainActivity.this.wordAdapter.notifyDataSetChanged();
                String lang = DictionaryLookup.getInstance().lookupLanguage(item.getWord());
                if (lang == null) {
                    lang = MainActivity.this.detectLanguage(item.getWord());
                }
                String fromLang = lang == null ? AppUtils.getDefaultLanguage() : lang;
                MainActivity.this.handleWordAction(item.getWord(), fromLang, true, false, 6, null);
            }
        }
    };
    View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            DictListAdapter adapter = MainActivity.this.wordAdapter;
            if (adapter == null) {
                return;
            }
            if (position >= adapter.getCount()) {
                return;
            }
            WordSettings item = (WordSettings) MainActivity.this.wordAdapter.getItem(position);
            if (WordListManager.getInstance().bookmarkList.containsWord(item.getWord())) {
                WordListManager.getInstance().bookmarkList.removeWord(item.getWord());
                WordListManager.getInstance().bookmarkList.saveToFile(true);
            } else {
                WordEntry historyItem = WordListManager.getInstance().historyList.findWordByWord(item.getWord());
                if (historyItem != null && historyItem.getDefinition().length() > 0) {
                    WordListManager.getInstance().bookmarkList.updateWord(item.getWord(), historyItem.meaning, "", "", "", true, false);
                    WordListManager.getInstance().bookmarkList.saveToFile(true);
                } else {
                    WordListManager.getInstance().bookmarkList.recordLookup(item.getWord());
                    WordListManager.getInstance().bookmarkList.saveToFile(true);
                }
            }
            MainActivity.this.wordAdapter.notifyDataSetChanged();
        }
    };
    GoogleNavigationDrawer.OnNavigationSectionSelected sectionSelectedListener = new NavigationItemListener(this);
    int currentTab = 0;
    int pendingTab = 0;
    boolean tabSelectedByCode = false;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.refreshContent(MainActivity.this);
        }
    };
    /**
     * Every touch goes to the gesture detector first; returning false leaves the event unconsumed,
     * so the view still gets its normal scroll and click handling.
     */
    private View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            MainActivity.getGestureDetector(MainActivity.this).onTouchEvent(event);
            return false;
        }
    };
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            MainActivity.setNetworkAvailable(MainActivity.this, activeNetworkInfo != null && activeNetworkInfo.isConnected());
            if (MainActivity.getNetworkAvailable(MainActivity.this)) {
                if (MainActivity.getWifiConnected(MainActivity.this)) {
                    long offlineTime = MainActivity.getSecondsSinceStart(MainActivity.this);
                    if (offlineTime != 0L) {
                        String.valueOf(offlineTime);
                        MainActivity.callLogOfflineTime(MainActivity.this, offlineTime);
                    }
                    MainActivity.setNetworkAvailable(MainActivity.this, Boolean.TRUE);
                }
                MainActivity.setWifiConnected(MainActivity.this, Boolean.FALSE);
            } else {
                MainActivity.setNetworkAvailable(MainActivity.this, Boolean.FALSE);
                MainActivity.callRecordTimestamp(MainActivity.this);
                MainActivity.setWifiConnected(MainActivity.this, Boolean.TRUE);
            }
        }
    };
    View contentView;
    private Boolean isNetworkAvailable;
    ImageButton backButton2;
    ViewGroup homeLayout;
    ProgressBar loadingBar2;
    EditText searchInput2;
    ViewGroup contentPanel;
    /**
     * Request code 0 is used for the TTS data check; speech recognition uses 4, so each result can
     * be told apart from the other.
     */
    private int checkTtsRequestCode = 0;
    String currentLanguage = "";
    boolean isConnected = false;
    /**
     * Holds a time in whole seconds; it must be set before `getSecondsSinceStart` runs, because
     * unboxing a null `Long` there throws `NullPointerException`.
     */
    private Long startTime = null;
    /**
     * Despite the name, this flag is true only while an offline period is being timed: onResume
     * sets it when AppUtils.isOnline() returns false, and onPause reads it to log the elapsed
     * seconds.
     */
    private Boolean isWifiConnected = Boolean.FALSE;
    /**
     * Set to true by `buildDrawerMenu` when `DictBoxApp.canShowFullAds()` returns true; that
     * method never sets it back to false.
     */
    boolean isAdFree = false;
    /**
     * Shared touch handler that feeds each event to the gesture detector without consuming it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            MainActivity.getGestureDetector(MainActivity.this).onTouchEvent(event);
            // Returning false leaves the touch unconsumed, so the view still runs its own
            // scrolling and clicking after the gesture detector has seen the event.
            return false;
        }
    };
  ListView wordListView;
  /**
   * refreshContent reads this flag: when true the meaning is pushed into the already loaded page
   * with showWebMeaning; otherwise the meaning page URL is loaded from scratch.
   */
  boolean isPaused;
  private OnlineSoundViewModel reminderDialog;
  /**
   * Holds SearchResult2 entries; findOnlineDictUrl looks them up by key.
   */
  List historyWords;
  /**
   * Created while the activity is constructed, so it posts to the main thread; delayedHideTask
   * runs through it.
   */
  Handler uiHandler = new Handler();
  private Long pendingSoundId = null;
  /**
   * Flipped once by initializeAds; after the first getAndSet(true), later calls return early.
   */
  private final AtomicBoolean isBusy = new AtomicBoolean(false);
  /**
   * Drawer item clicks go to a separate listener object that holds this activity.
   */
  GoogleNavigationDrawer.OnNavigationSectionSelected drawerListener = new NavigationItemListener(this);
  int previousTabPosition = 0;
  boolean isSearching2 = false;
  /**
   * Posted on uiHandler; unregisterListeners removes any pending run, so it cannot fire after
   * listeners are dropped.
   */
  private Runnable delayedHideTask =
      new Runnable() {
        @Override
        public void run() {
          MainActivity.this.refreshContent(false, false, true, false);
        }
      };
    /**
     * Mirrors canShowFullAds() each time hidePremiumBanner runs.
     */
    boolean dictsLoaded;
    Date lastDoubleTapTime;

    CheckBox checkBox;
    ItemListAdapter resultAdapter;
    ViewGroup bottomBar;

    /**
     * Per-section HTML containing the placeholders __DICT_ID__, __DISPLAY__, __DICT_NAME__,
     * __DICT_WORD__ and __DICT_MEANING__, which buildMeaningHtml replaces.
     */
    String htmlTemplate;
    Date lastActiveDate;
    ImageButton clearButton2;
    String searchText = "";
    TabLayout.Tab selectedTab;
    ViewGroup contentPanel2;
    ViewGroup contentPanel1;
    /**
     * Lets onMeaningLoaded call showOptionContent() through loadUrl only once for the life of this
     * activity, whichever WebView loads first.
     */
    boolean optionContentShown = false;
    View headerView;
    String emptyText = "";

    static boolean launched;
    ItemListAdapter resultAdapter1;

    static void playStoredSound(MainActivity activity, int soundId, String filePath, boolean playWhenReady, String lang) {
        activity.onSoundLoadedState(soundId, filePath, playWhenReady, lang);
    }

    private void observeSoundRequests() {
        soundViewModel = ViewModelProviders.of(this).get(OnlineSoundViewModel.class);

        soundViewModel.getOutputData().observe(this, new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> workInfos) {
                handleWorkInfos(workInfos);
            }

            public void handleWorkInfos(List<WorkInfo> list) {
                if (list == null || list.isEmpty()) {
                    return;
                }
                WorkInfo info = list.get(0);
                if (info.getState().isFinished() && info.getOutputData() != null) {
                    String audioPath = info.getOutputData().getString("SOUND_FILEPATH_KEY");
                    info.getOutputData().getBoolean("SOUND_FILE_EXISTING_KEY", false);
                    if (audioPath != null) {
                        long soundId = info.getOutputData().getLong("SOUND_SOUNDID_KEY", -1L);
                        String dict = info.getOutputData().getString("SOUND_DICTID_KEY");
                        if (dict == null) dict = "";
                        boolean extSound = info.getOutputData().getBoolean("SOUND_EXTSOUND_KEY", false);
                        String lang = info.getOutputData().getString("SOUND_LANG_KEY");
                        if (lang == null) lang = "";
                        String word = info.getOutputData().getString("SOUND_WORD_KEY");
                        if (word == null) word = "";
                        boolean retry = info.getOutputData().getBoolean("SOUND_RETRY_OFFLINE_KEY", false);
                        boolean playWhenReady = info.getOutputData().getBoolean("SOUND_PLAY_AFTER_KEY", false);
                        boolean showToast = info.getOutputData().getBoolean("SOUND_SHOW_LANG_TOAST_KEY", false);
                        playStoredSound(MainActivity.this, (int) soundId, dict, extSound, lang);
                        SoundPlayer.getInstance().playSound(word, lang, audioPath, playWhenReady, showToast, retry);
                    }
                }
            }
        });
    }

    private void openOnlineActivity(WebView webView) {
        int index = 0;
        try {
            index = DictBoxApp.getPreferencesJson().getInt(PrefKeys.ONLINE_DICT_INDEX);
        } catch (JSONException e) {
        }

        Intent intent = new Intent(this, OnlineActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);

        if (webView == mainWebView) {
            bundle.putString("word", currentWord);
        }

        String query = "";
        if (webView == onlineWebView) {
            query = searchInput.getText() != null ? searchInput.getText().toString() : "";
            bundle.putString("word", query);
        }
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    static void openWordTab(MainActivity activity, String query, String word, String sourceLang) {
        activity.addTranslation(query, word, sourceLang);
    }

    private void registerEventBus() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    static void refreshLayout(MainActivity activity) {
        activity.translateQuery();
    }

    static void refreshContent(MainActivity activity) {
        activity.updateFavoriteIcon();
    }

    private List buildItemList() {
        List list = new ArrayList<>();
        JSONArray history = getRecentWords();
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = (JSONObject) history.opt(i);
            list.add(new SearchResult2(entry));
        }
        return list;
    }

    static void updateItem(MainActivity activity, int position, WordEntry2 entry) {
        activity.showItemStatus(position, entry);
    }

    private void saveThemeSetting() {
        int theme = AppUtils.getThemeMode(this.getApplicationContext());
        switch (theme) {
            case 2:
                DictBoxApp.logSelectContent("app_theme", "dark", "");
                break;
            case 1:
                DictBoxApp.logSelectContent("app_theme", "light", "");
                break;
            case 0:
                DictBoxApp.logSelectContent("app_theme", "system", "");
                break;
        }

        if (FirebaseManager.getInstance().isSignedIn()) {
            DictBoxApp.logEvent("user_login_oncreate", 1.0);
        }
    }

    private String linkifyMeaning(String html, boolean linkAll) {
        if (html != null) {
            try {
                Document doc = Jsoup.parse(html);
                ArrayList textNodes = new ArrayList<>();
                Element meaningEl = doc.selectFirst("div.meaning");
                collectTextNodes(meaningEl, textNodes);
                for (int i = 0; i < textNodes.size(); i++) {
                    TextNode node = (TextNode) textNodes.get(i);
                    Element parent = (Element) node.parentNode();
                    if (parent == null ||
                            (!parent.nodeName().equals("a") && !parent.nodeName().equals("A")
                                    && !parent.hasAttr("onclick") && !node.text().equals(" "))) {
                        try {
                            String[] words = node.text().split(" ");
                            for (int j = 0; j < words.length; j++) {
                                String word = words[j].trim();
                                ArrayList splitWords = null;
                                if (linkAll) {
                                    splitWords = splitWords(word);
                                }
                                if (splitWords != null && splitWords.size() > 1) {
                                    for (int k = 0; k < splitWords.size(); k++) {
                                        String part = (String) splitWords.get(k);
                                        if (part.length() > 0) {
                                            Element span = doc.createElement("span");
                                            span.html(part);
                                            span.attr("onclick", "wlinkClicked(this)");
                                            node.before(span);
                                        }
                                    }
                                } else if (word.length() > 0) {
                                    Element span = doc.createElement("span");
                                    span.html(word + " ");
                                    span.attr("onclick", "wlinkClicked(this)");
                                    node.before(span);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        node.attr("prelink", "true");
                    }
                }
                for (int i = 0; i < textNodes.size(); i++) {
                    if (!((Node) textNodes.get(i)).hasAttr("prelink")) {
                        ((Node) textNodes.get(i)).remove();
                    }
                }
                doc.outputSettings().prettyPrint(false);
                return doc.body().html();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    private void selectTab() {
        if (tabLayout != null && tabLayout.getTabAt(pendingTab) != null) {
            tabSelectedByCode = true;
            tabLayout.selectTab(tabLayout.getTabAt(pendingTab));
        }
    }

    private void showBookmarkDialog() {
        DictBoxApp.logSelectContent("home_buttons", "id_button_button_star", "");
        FragmentManager fm = getSupportFragmentManager();
        BookmarkListDialog dialog = new BookmarkListDialog();
        DictBoxApp.canShowFullAds();
        dialog.setQuery(currentWord);
        dialog.setListener(this);
        dialog.show(fm, "BookmarkDialog");
    }

    private void updateNotifications() {
        boolean enabled = DictBoxApp.getPreferencesJson()
                .optBoolean(PrefKeys.NOTIFICATIONS_ENABLED, true);
        if (!enabled) {
            NotificationHelper.getInstance().update(this, false);
        }
    }

    private void cacheWord(String word, String meaning, String language, String searchLang,
                           boolean isSearch, boolean isBookmarked) {
        try {
            WordList historyList = WordListManager.getInstance().historyList;
            historyList.removeWord(word);
            historyList.updateWord(word, meaning, "", "", "", isSearch, isBookmarked);
            historyList.saveToFile(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ensureTranslationLanguages() {
        boolean hasTranslation = false;
        for (Section item : (List<Section>) dictItems) {
            if (!(item.source instanceof OnlineTranslator) && !("en".equals(item.source.C) && "en".equals(item.source.D))) {
                hasTranslation = true;
            }
        }

        if (!hasTranslation) {
            String toLang = DictBoxApp.getInstance().getAppLanguage();
            String fromLang;
            if (toLang != null && !toLang.equals("en")) {
                String detected = DictionaryLookup.getInstance().findBestMatch(currentWord, Arrays.asList(new String[]{"en", toLang}));
                if (!(detected == null ? toLang : detected).equals("en")) {
                    fromLang = toLang;
                    toLang = "en";
                } else {
                    fromLang = "en";
                }
            } else {
                String bestMatch = DictionaryLookup.getInstance().findBestMatch(currentWord, Arrays.asList(new String[]{"en"}));
                if (bestMatch == null || !bestMatch.equals("en")) {
                    List sources = DictionaryLookup.getInstance().getSourceLanguages(true);
                    sources.add("en");
                    fromLang = DictionaryLookup.getInstance().findBestMatch(currentWord, sources);
                    toLang = "en";
                    if (fromLang == null) {
                        fromLang = "en";
                    }
                } else {
                    List targets = DictionaryLookup.getInstance().getTargetLanguages(true);
                    if (targets != null && targets.size() > 0) {
                        toLang = (String) targets.get(0);
                    } else {
                        toLang = "en";
                    }
                    fromLang = "en";
                }
            }

            if (!fromLang.equals("en") || !toLang.equals("en")) {
                Section entry = new Section();
                entry.title = currentWord;
                OnlineTranslator translator = new OnlineTranslator(this, fromLang, toLang, true);
                entry.source = translator;
                entry.body = translator.getDefinitionHtml(currentWord);
                dictItems.add(0, entry);
            }
        }
    }

    private void openPhotoTranslator() {
        if (DictBoxApp.isPackageInstalled(getAppId(), this)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getAppId());
            if (intent != null) {
                DictBoxApp.logEvent("button_photo_translator", 1.0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        try {
                            DictBoxApp.logEvent("action_install_photo_translator", 1.0);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getAppId()));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(2131820981)).setPositiveButton(getResources().getText(2131821126), listener)
                    .setNegativeButton(getResources().getText(2131820872), listener).show();
        }
    }

    private void setWebViewMode(boolean eventMode) {
        if (eventMode) {
            if (eventWebView != null) {
                webContainer.removeView(eventWebView);
            }
            eventWebView = new WebView(getApplicationContext());
            eventWebView.setWebChromeClient(new WebChromeClient());
            eventWebView.getSettings().setAllowFileAccess(true);
            eventWebView.getSettings().setDomStorageEnabled(true);
            eventWebView.setWebViewClient(new DbEventWebClient());
            eventWebView.getSettings().setJavaScriptEnabled(true);
            webContainer.addView(eventWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainWebView.setVisibility(View.GONE);
            adHidden = true;
            updateAdBanner();
        } else {
            mainWebView.setVisibility(View.VISIBLE);
            if (eventWebView != null) {
                webContainer.removeView(eventWebView);
                setPanelVisible(false);
            }
            adHidden = false;
            updateAdBanner();
        }
    }

    private void showLoginReminder() {
        if (DictBoxApp.getPreferencesOrEmpty().optBoolean("db-tstring-enabled-login-reminder", false)
                && !DictBoxApp.getPreferencesJson().optBoolean("ASK_LOGIN_FIRST_TIME", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(2131820987));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(2131821126),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(MainActivity.this,
                                    BackupSyncActivity.class);
                            startActivity(intent);
                        }
                    });

            builder.setNegativeButton(getString(2131820872),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            try {
                DictBoxApp.getPreferencesJson().put("ASK_LOGIN_FIRST_TIME", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!FirebaseManager.getInstance().isSignedIn()) {
                builder.show();
            }
        }
    }


    /**
     * Names which content the word list shows; it is passed to setResultAdapter, switchListMode
     * and updateListMode.
     */
    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    /**
     * Opens the translator companion app if it is installed; otherwise it offers a Yes/No dialog
     * that opens the app's store page.
     */
    private void openPartnerApp() {
        if (DictBoxApp.isPackageInstalled(getTranslatorPackage(), this)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getTranslatorPackage());
            if (intent != null) {
                // `NEW_TASK` with `CLEAR_TASK` starts the companion in a fresh task and discards
                // any task it already had.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        } else {
            // A single listener serves both buttons; only the positive button does anything.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            try {
                                // Any failure to open the store link, such as no app handling
                                // `market:` URIs, is swallowed, so the tap simply does nothing.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + getTranslatorPackage()));
                                startActivity(intent);
                            } catch (Exception ex) {
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.TRANSLATOR_AVAILABLE_ON_STORE)).setPositiveButton(getResources().getText(R.string.YES), dialogClickListener)
                    .setNegativeButton(getResources().getText(R.string.NO), dialogClickListener).show();
        }
    }

    /**
     * Shows the quick-action entries only while the search box is missing or holds nothing but
     * whitespace; any typed text keeps the current results.
     */
    private void showQuickActions() {
        if (searchInput2 != null && searchInput2.getText().toString().trim().length() > 0)
            return;
        // All entries use order 3. The `position` field carries a drawable id. `group` values 4,
        // 9, 10, 17 and 22 equal the ids of the matching entries in `buildDrawerMenu`.
        ArrayList<WordEntry2> e = new ArrayList<>();
        WordEntry2 w = new WordEntry2(getString(R.string.FIND_OPTION), null);
        w.position = R.drawable.ic_money;
        w.order = 3;
        w.group = 1;
        w.hint = getString(R.string.FIND_OPTION_HINT);
        e.add(w);
        w = new WordEntry2(getString(R.string.PRONUNCIATION_OPTION), null);
        w.position = R.drawable.ic_audio_wave;
        w.order = 3;
        w.group = 4;
        w.hint = getString(R.string.PRONUNCIATION_OPTION_HINT);
        e.add(w);
        w = new WordEntry2(getString(R.string.REMINDERS_OPTION), null);
        w.position = R.drawable.i_reminder_bell;
        w.order = 3;
        w.group = 9;
        w.hint = getString(R.string.REMINDRES_OPTION_HINT);
        e.add(w);
        w = new WordEntry2(getString(R.string.ANKI_BUILDER), null);
        w.position = R.drawable.i_anki;
        w.order = 3;
        w.group = 10;
        w.hint = getString(R.string.ANKI_BUILDER_HINT);
        e.add(w);
        w = new WordEntry2(getString(R.string.VOICE_TRANSLATOR), null);
        w.position = R.drawable.ic_mic;
        w.order = 3;
        w.group = 17;
        w.hint = getString(R.string.VOICE_TRANSLATOR_HINT);
        e.add(w);

        w = new WordEntry2(getString(R.string.READ_DOCUMENT_OPTION), null);
        w.position = R.drawable.i_robot;
        w.order = 3;
        w.group = 22;
        w.hint = getString(R.string.READ_DOCUMENT_OPTION_HINT);
        e.add(w);

        // Replaces `wordAdapter` with a new adapter over these six entries and shows it in
        // `NORMAL` mode.
        WordSettings[] nextItems = e.toArray(new WordSettings[0]);
        wordAdapter = new DictListAdapter(this, nextItems);
        setResultAdapter(wordAdapter, ListMode.NORMAL);
    }

    /**
     * Returns the word-boundary segments of `text`, but only for text with none of the listed
     * punctuation and no whitespace; otherwise it returns null.
     */
    private ArrayList splitWords(String text) {
        ArrayList<String> list = new ArrayList<>();
        String allStr = "";
        String invalidChars = ".,?'\";:!|/()[]{}-_";
        String strippedText = TextFormatter.stripChars(text, invalidChars);
        // If `stripChars` changes the length, the method returns null before any splitting
        // happens.
        if (strippedText.length() != text.length())
            return null;
        try {
            // Segments come from the default-locale word iterator and include whitespace runs;
            // every segment is kept as-is in the list.
            BreakIterator iterator = BreakIterator.getWordInstance();
            iterator.setText(text);
            int start = iterator.first();
            for (int end = iterator.next();
                 end != BreakIterator.DONE;
                 start = end, end = iterator.next()) {
                String item = text.substring(start, end);
                if (item!= null &&item.length()> 0) {
                    list.add(item);
                    // `allStr` collects the trimmed segments, so any whitespace drops out of it.
                    // For "hello world" it becomes "helloworld", which differs from the input, so
                    // the method returns null; for "hello" it equals the input and `["hello"]` is
                    // returned.
                    allStr = allStr + item.trim();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // An exception in the loop leaves `allStr` short, so the comparison fails and the method
        // returns null instead of a partial list.
        if (allStr != null && allStr.equals(text))
            return list;
        return null;
    }

    /**
     * Opens the voice translator companion on its voice tab if it is installed; otherwise it
     * prompts to open its store page, and analytics events are logged for both the tap and the
     * install choice.
     */
    void launchVoiceTranslator() {
        DictBoxApp.logEvent("button_item_voice_translator", 1.0);
        if (DictBoxApp.isPackageInstalled(getVoiceTranslatorPackage(), this)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getVoiceTranslatorPackage());
            if (intent != null) {
                try {
                    // Reuses the launch intent but turns it into an `ACTION_SEND` with plain-text
                    // extra "&voicetab", so the companion receives that text on launch.
                    intent.putExtra(Intent.EXTRA_TEXT, "&voicetab");
                    intent.setType("text/plain");
                    intent.setAction(Intent.ACTION_SEND);
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            try {
                                DictBoxApp.logEvent("action_install_voice_translator", 1.0);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + getVoiceTranslatorPackage()));
                                startActivity(intent);
                            } catch (Exception ex) {
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            // This branch runs only when the companion package is not installed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.TRANSLATEZ_AVAILABLE_STORE)).setPositiveButton(getResources().getText(R.string.YES), dialogClickListener)
                    .setNegativeButton(getResources().getText(R.string.NO), dialogClickListener).show();
        }
    }

    /**
     * Both wrappers end in `refreshDisplay`; `refreshUi` goes through `refreshMainView` to get
     * there.
     */
    private void refreshUi() {
        refreshMainView();
    }

    /**
     * Static bridge that lets callers holding only an activity reference trigger its
     * `onReviewFlowRequested`.
     */
    public static void dispatchTaskComplete(MainActivity activity, Task task) {
        activity.onReviewFlowRequested(task);
    }

    // Seconds elapsed since startTime
    private long getSecondsSinceStart() {
        // `startTime` is in seconds while the clock is in milliseconds; with the clock at 125999
        // ms and `startTime` 100, the result is 125 - 100 = 25, and the fraction of a second is
        // dropped.
        return System.currentTimeMillis() / 1000L - startTime;
    }

    private void refreshMainView() {
        refreshDisplay();
    }

    /**
     * Static bridge into the instance's `handleConsentResult`.
     */
    public static void dispatchResult(MainActivity activity, FormError result) {
        activity.handleConsentResult(result);
    }

    /**
     * Asks at most once whether to turn on word reminders, using a persisted settings flag.
     */
    private void askToShowWordReminder() {
        if (!DictBoxApp.getSettings().optBoolean("ASKED_TO_SHOW_WORD_REMINDER", false)) {
            // The flag is saved before the dialog appears, so dismissing or answering No still
            // counts as asked and the prompt never returns.
            DictBoxApp.setSetting("ASKED_TO_SHOW_WORD_REMINDER", Boolean.TRUE);
            DictBoxApp.saveSettings();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(2131821086));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DictBoxApp.setSetting("NOTIFICATION_ENABLED", Boolean.TRUE);
                    DictBoxApp.saveSettings();
                    // Yes persists `NOTIFICATION_ENABLED` first, then sets up the reminder.
                    ReminderManager.getInstance().setEnabled(true);
                }
            });
            builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.show();
        }
    }

    /**
     * Static bridge to the static `logRateRequested`.
     */
    public static void dispatchBackgroundTask(Task task) {
        logRateRequested(task);
    }

    private void openBackupSync() {
        Context context = this;
        Intent intent = new Intent(context, BackupSyncActivity.class);
        startActivity(intent);
    }

    static ConsentManager getConsentHelper(MainActivity activity) {
        return activity.consentHelper;
    }

    /**
     * Switches to the search-result layout: it shows the input and content panel, refills the
     * input with `currentWord`, focuses it and hides the action bar.
     */
    private void showSearchResults() {
        searchInput2.setVisibility(View.VISIBLE);
        contentPanel.setVisibility(View.VISIBLE);
        searchInput2.setText(currentWord);
        focusSearch();
        setActionBarHidden(true);
    }


    /**
     * Opens the URL in whatever app handles `ACTION_VIEW`; if none can, the exception is swallowed
     * and nothing happens.
     */
    private void openUrl(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception e) {

        }
    }

    static Boolean getNetworkAvailable(MainActivity activity) {
        return activity.isNetworkAvailable;
    }

    /**
     * Handles the start of a load. States 1 and 2 swap a progress bar in for a button. States 3
     * and 4 notify page scripts in the web views. Any other state is ignored.
     */
    private void onSoundLoadingState(int state, String word, boolean appendHtmlData, String htmlData) {
        switch (state) {
            // State 1 pairs `loadingBar` with `backButton2`, and both views must exist before
            // either is changed.
            case 1:
                if (loadingBar != null && backButton2 != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                    backButton2.setVisibility(View.GONE);
                }
                break;

            // State 2 pairs `loadingBar2` with `clearButton`, and `onSoundLoadedState` reverses each
            // pair.
            case 2:
                if (loadingBar2 != null && clearButton != null) {
                    loadingBar2.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.GONE);
                }
                break;
            // For sound loading, the online view is told only while `homeLayout` is visible, but
            // the main view is told whenever it exists; a null or empty word skips both.
            case 3:
                if (homeLayout != null && homeLayout.getVisibility() == View.VISIBLE && onlineWebView != null && word != null && word.length() > 0) {
                    // The word is escaped by `JsEscaper` so it can sit inside the single-quoted
                    // JavaScript argument.
                    String call = String.format("javascript:onSoundLoading('%s');", JsEscaper.escape(word));
                    onlineWebView.loadUrl(call);
                }

                // update main web view
                if (mainWebView != null && word != null && word.length() > 0) {
                    String call = String.format("javascript:onSoundLoading('%s');", JsEscaper.escape(word));
                    mainWebView.loadUrl(call);

                }
                break;
            // State 4 sends `htmlData` instead of the word, and only when `appendHtmlData` is
            // true; `htmlData` must then be non-null, because its length is read directly.
            case 4:
                if (homeLayout != null && homeLayout.getVisibility() == View.VISIBLE && onlineWebView != null && appendHtmlData && htmlData.length() > 0) {
                    String call = String.format("javascript:onSoundLoadingExt('%s');", JsEscaper.escape(htmlData));
                    onlineWebView.loadUrl(call);
                }

                // update main web view
                if (mainWebView != null && appendHtmlData && htmlData.length() > 0) {
                    String call = String.format("javascript:onSoundLoadingExt('%s');", JsEscaper.escape(htmlData));
                    mainWebView.loadUrl(call);
                }
                break;
        }
    }

    static Boolean getWifiConnected(MainActivity activity) {
        return activity.isWifiConnected;
    }

    /**
     * Opens a connection with the given connect and read timeouts in milliseconds, where 0 means
     * wait indefinitely. It adds browser-like User-Agent and Accept-Language headers and hands the
     * response stream and target file to `FileUtils.copyInputStreamToFile`. Any `IOException` from connecting or reading
     * reaches the caller.
     */
    public static void downloadFile(URL url, File outputFile, int connectTimeout,
                                    int readTimeout) throws IOException {

        URLConnection uConn = url.openConnection();
        uConn.setConnectTimeout(connectTimeout);
        uConn.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
        uConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        uConn.setReadTimeout(readTimeout);
        FileUtils.copyInputStreamToFile(uConn.getInputStream(), outputFile);
    }

    /**
     * Counts an ad action and shows a full-screen ad. Speech recognition starts only from the
     * `onDownloadRequested` callback, with `language` as the recognition language.
     */
    private void startSpeechRecognition(final String language) {
        DictBoxApp.incrementAdActionCount();
        DictBoxApp.getInstance().showFullAdInternal(false, false, new DictActionListener() {
            @Override
            public void onDownloadRequested() {
                // Without a connection, only a toast is shown and no recognizer is started.
                if (AppUtils.isOnline()) {

                    Intent intent = null;
                    try {
                        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                        // Request code 4 marks the recognizer's result. A device with no
                        // recognizer makes the start throw, and that is reported with a toast.
                        startActivityForResult(intent, 4);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this,
                                "Sorry! Your device does not support speech recognition.",
                                Toast.LENGTH_SHORT).show();

                    }
                    DictBoxApp.logEvent("speech_recognizer", 1.0);

                } else {
                    Toast.makeText(MainActivity.this, "Voice recognition requires internet connection.",
                            Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onDictsChanged() {

            }
        }, this);


    }

    static GestureDetectorCompat getGestureDetector(MainActivity activity) {
        return activity.gestureDetector;
    }

    /**
     * Rebuilds the entire drawer list and installs a new `DrawerAdapter` each time it is called.
     * In this list, dividers use id -1, and the header carries the saved account id.
     */
    private void buildDrawerMenu(boolean showRecent, List recentSearches) {

        List<DrawerMenuItem> items = new ArrayList<>();

        DrawerMenuItem item = new DrawerMenuItem(-1, 0, "Dict Box", "", R.drawable.icon_trans);
        String account = FirebaseManager.getInstance().getSavedAccountId();
        item.accountId = account;
        items.add(item);

        item = new DrawerMenuItem(-1, 3, "", "", R.drawable.drawer_divider);
        items.add(item);

        // The get-dictionary entry appears only when `canShowFullAds` is false; otherwise
        // `isAdFree` is set instead.
        if (!DictBoxApp.canShowFullAds()) {
            item = new DrawerMenuItem(3, 1, getString(R.string.GET_DICTIONARY), "", R.drawable.ic_book);
            items.add(item);
            item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
            items.add(item);
        } else {
            isAdFree = true;
        }

        // The login entry (id 16) sits near the top when signed out and moves below Settings when
        // signed in, so it appears exactly once.
        if (!FirebaseManager.getInstance().isSignedIn()) {
            item = new DrawerMenuItem(16, 1, getString(R.string.LOG_IN), "", R.drawable.account2);
            items.add(item);

        }

        item = new DrawerMenuItem(17, 1, getString(R.string.VOICE_TRANSLATOR), "", R.drawable.ic_mic_fill);
        items.add(item);

        item = new DrawerMenuItem(22, 1, getString(R.string.READ_DOCUMENT_OPTION), "", 2131231060);
        items.add(item);
        item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
        items.add(item);

        item = new DrawerMenuItem(9, 1, getString(R.string.REMINDERS_OPTION), "", R.drawable.icon_reminder);
        items.add(item);


        int osVersion = android.os.Build.VERSION.SDK_INT;

        item = new DrawerMenuItem(10, 1, getString(R.string.ANKI_BUILDER), "", R.drawable.i_anki2);
        items.add(item);
        item = new DrawerMenuItem(4, 1, getString(R.string.PRONUNCIATION_OPTION), "", R.drawable.tag);
        items.add(item);

        // The file browser entry is offered only below API level 29.
        if (osVersion < 29) {
            item = new DrawerMenuItem(14, 1, getString(R.string.FILE_BROWER), "", R.drawable.ic_folder);
            items.add(item);
        }

        item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
        items.add(item);

        item = new DrawerMenuItem(22, 1, getString(R.string.READ_DOCUMENT_OPTION), "", 2131231060);
        items.add(item);

        item = new DrawerMenuItem(21, 1, getString(R.string.ANKI_READER), "", 2131230982);
        items.add(item);

        item = new DrawerMenuItem(12, 1, getString(R.string.DOWNLOADS_MANAGER), "", R.drawable.ic_download);
        items.add(item);

        item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
        items.add(item);

        item = new DrawerMenuItem(7, 1, getString(R.string.SETTINGS), "", R.drawable.setting52);
        items.add(item);

        if (FirebaseManager.getInstance().isSignedIn()) {
            item = new DrawerMenuItem(16, 1, getString(R.string.LOG_IN), "", R.drawable.account2);
            items.add(item);

        }

        item = new DrawerMenuItem(5, 1, getString(R.string.WORD_HISTORY), "", R.drawable.drawer_divider);
        items.add(item);

        // recent searches: first one near the top, up to two more below
        boolean topHistoryMenu = false;
        // `recentSearches` is read only when `showRecent` is true and full ads are off, and its
        // elements must be `DrawerMenuItem`s or the cast throws. For example, with 5 recents, the
        // first goes to index 2 just under the header and divider, the second and third follow
        // Word History, and More History is added because 5 > 3.
        if (showRecent && !DictBoxApp.canShowFullAds() && recentSearches.size() > 0) {
            items.add(2,(DrawerMenuItem)recentSearches.get(0));

            for (int i = 1; i < recentSearches.size(); i++) {
                items.add((DrawerMenuItem) recentSearches.get(i));
                topHistoryMenu = true;
                // Stopping at `i == 2` caps the entries appended below at two, whatever the list
                // size.
                if (i == 2)
                    break;

            }
            if (recentSearches.size() > 3) {
                item = new DrawerMenuItem(11, 1, getString(R.string.MORE_HISTORY), "", R.drawable.ic_history);
                items.add(item);
                topHistoryMenu = true;
            }
        }

        // The extra divider is added only when something was appended below Word History; a single
        // recent search adds none.
        if (topHistoryMenu) {
            item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
            items.add(item);
        }

        if (!DictBoxApp.canShowFullAds()) {
            item = new DrawerMenuItem(20, 1, getString(R.string.RATE_TO_UNLOCK), "", R.drawable.i_new_star);
            items.add(item);
        }
        item = new DrawerMenuItem(19, 1, getString(R.string.SHORTCUTS), "", R.drawable.shortcut);
        items.add(item);

        // The consent entry (id 27) needs both an existing helper and a positive
        // `isConsentRequired()`.
        ConsentManager consent = consentHelper;
        if (consent != null && consent.isConsentRequired()) {
            item = new DrawerMenuItem(27, 1, getString(R.string.CONSENT_OPTIONS), "", R.drawable.ic_consent);
            items.add(item);
        }

        item = new DrawerMenuItem(13, 1, getString(R.string.HELP), "", R.drawable.ic_menu_help);
        items.add(item);
        item = new DrawerMenuItem(2, 1, getString(R.string.ABOUT), "", R.drawable.ic_menu_info_details);
        items.add(item);
        item = new DrawerMenuItem(15, 1, "Facebook Page", "", R.drawable.facebook);
        items.add(item);
        item = new DrawerMenuItem(6, 1, getString(R.string.EXIT), "", R.drawable.ic_menu_stop);
        items.add(item);


        // The mode (1 in night mode) is passed through, and `setCustomAdapter` replaces any
        // earlier adapter.
        DrawerAdapter adapter = new DrawerAdapter(this, items, isNightMode() ? 1 : 0);


        navigationDrawer.setCustomAdapter(adapter);

    }

    static void setNetworkAvailable(MainActivity activity, Boolean value) {
        activity.isNetworkAvailable = value;
    }

    /**
     * Guesses the language of `text` from a restricted candidate set, returning whatever
     * `DictionaryLookup.detectLanguage` gives, possibly null.
     */
    private String detectLanguage(String text) {
        String nativeLanguage = DictBoxApp.getInstance().getNativeLanguage();
        // With a native language other than English, only that language and English are
        // considered, and no fallback step runs.
        if (nativeLanguage != null && !nativeLanguage.equals("en")) {
            return DictionaryLookup.getInstance().findBestMatch(text, Arrays.asList(new String[]{"en", nativeLanguage}));
        }
        // Otherwise English is tried alone first, and an "en" result is returned at once.
        String language = DictionaryLookup.getInstance().findBestMatch(text, Arrays.asList(new String[]{"en"}));
        if (language != null && language.equals("en")) {
            return language;
        }
        // Failing that, detection runs across the installed languages plus "en".
        List languages = DictionaryLookup.getInstance().getSourceLanguages(true);
        languages.add("en");
        return DictionaryLookup.getInstance().findBestMatch(text, languages);
    }

    /**
     * Handles the end of a load and mirrors `onSoundLoadingState`. It adds state 7, which behaves like
     * 4, and state 6, which unpins every result entry.
     */
    private void onSoundLoadedState(int state, String word, boolean appendHtmlData, String htmlData) {
        switch (state) {
            case 1:
                if (loadingBar != null && backButton2 != null) {
                    loadingBar.setVisibility(View.GONE);
                    backButton2.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (loadingBar2 != null && clearButton != null) {
                    loadingBar2.setVisibility(View.GONE);
                    clearButton.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (homeLayout != null && homeLayout.getVisibility() == View.VISIBLE && onlineWebView != null && word != null && word.length() > 0) {
                    String call = String.format("javascript:onSoundLoaded('%s');", JsEscaper.escape(word));
                    onlineWebView.loadUrl(call);
                }

                // update main web view
                if (mainWebView != null && word != null && word.length() > 0) {
                    String call = String.format("javascript:onSoundLoaded('%s');", JsEscaper.escape(word));
                    mainWebView.loadUrl(call);
                }
                break;
            // The online view needs non-empty `htmlData`, but the main view only needs it
            // non-null, so an empty string still reaches `onSoundLoadedExt` in the main view.
            case 4:
            case 7:
                if (homeLayout != null && homeLayout.getVisibility() == View.VISIBLE && onlineWebView != null && appendHtmlData && htmlData.length() > 0) {
                    String call = String.format("javascript:onSoundLoadedExt('%s');", JsEscaper.escape(htmlData));
                    onlineWebView.loadUrl(call);
                }

                // update main web view
                if (mainWebView != null && appendHtmlData && htmlData != null) {
                    String call = String.format("javascript:onSoundLoadedExt('%s');", JsEscaper.escape(htmlData));
                    mainWebView.loadUrl(call);
                }
                break;
            case 6:

                if ( wordAdapter != null) {
                    // Entries are unpinned while holding the adapter's lock, which blocks other
                    // code that synchronizes on it. Every item must be a `WordEntry2`, or the cast
                    // throws.
                    synchronized (wordAdapter) {
                        for (int i = 0; i < wordAdapter.getCount(); i++) {
                            WordEntry2 entry = (WordEntry2)wordAdapter.getItem(i);
                            entry.pinned = false;
                        }
                    }
                    // The change notice is sent after the lock is released.
                    wordAdapter.notifyDataSetChanged();

                }
                break;
        }



    }

    static void setWifiConnected(MainActivity activity, Boolean value) {
        activity.isWifiConnected = value;
    }

    /**
     * Does any setup only when `openInstallTts` is true. It builds a `TextToSpeech` bound to the
     * named engine package, with this activity as init listener, or else launches the TTS data
     * check.
     */
    private void initTextToSpeech(boolean openInstallTts) {
        try {
            if (openInstallTts) {
                if (DictBoxApp.isPackageInstalled(
                        "com.google.android.tts", this)) {
                    // Default TTS engine
                    tts = new TextToSpeech(this, MainActivity.this,
                            "com.google.android.tts");

                } else {
                    // Check TTS data, except on HTC devices
                    if (android.os.Build.MANUFACTURER.toLowerCase()
                            .indexOf("htc") < 0) {
                        // The data check result returns under `checkTtsRequestCode`, and a failure
                        // to launch it is only logged.
                        try {
                            Intent checkTTSIntent = new Intent();
                            checkTTSIntent
                                    .setAction("android.speech.tts.engine.CHECK_TTS_DATA");
                            startActivityForResult(checkTTSIntent,
                                    checkTtsRequestCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared on every path, including when `openInstallTts` is false or setup threw, so the
        // application never stays marked as waiting for TTS init.
        DictBoxApp.getInstance().ttsInitPending = false;
    }

    static long getSecondsSinceStart(MainActivity activity) {
        return activity.getSecondsSinceStart();
    }

    /**
     * Runtime permissions exist only from API 23, so older devices skip the request entirely.
     */
    private void requestPermission(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionRequester.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Records the `currentWord` field, not the `word` argument, in the recent-words list. It then
     * saves that list and marks reminders as needing an update.
     */
    private void saveCurrentWord(String word) {
        com.dalvifen.dictbox.WordListManager.getInstance().historyList.addOrIncrementWord(currentWord);
        com.dalvifen.dictbox.WordListManager.getInstance().historyList.saveToFile(true);
        ReminderManager.getInstance().setNeedsUpdate(true);
    }

    /**
     * Translates `text` only for language pairs that `LanguageHelper` reports as supported. It
     * then inserts or updates a translation row in `items`.
     */
    private void addTranslation(String sourceLanguage, String targetLanguage, final String text) {
        String source = LanguageHelper.getInstance().getLanguageCode(sourceLanguage);
        String target = LanguageHelper.getInstance().getLanguageCode(targetLanguage);
        // Language names are first mapped to codes, and both the support check and the translator
        // use those codes.
        if (LanguageHelper.getInstance().isTranslationSupported(source, target)) {
            // The translator is built from options holding the source and target codes, and a null
            // translator ends the method without translating.
            Translator translator = TranslatorFactory.create(new TranslatorOptions.Builder().setSourceLanguage(source).setTargetLanguage(target).build());
            if (translator == null) {
                return;
            }
            // The task's success listener receives the result as an `Object`, which `onSuccess`
            // casts to `String`.
            translator.translate(text).addOnSuccessListener(new OnSuccessListener() {
                public void onTranslated(String translated) {
                    if (translated != null && translated.length() > 0) {
                        WordEntry2 entry = new WordEntry2(text, null);
                        entry.hint = translated;
                        entry.isTranslation = true;
                        // A null or empty translation is ignored, so the list is left untouched.
                        entry.language = MainActivity.this.detectLanguage(text);
                        List list = MainActivity.this.items;
                        if (list != null && list.size() > 0) {
                            // An index above 0 means an existing row may be reused. It is updated
                            // in place only if it is still in range and is a translation row with
                            // order 4.
                            int index = MainActivity.callIndexOfSpecialItem(MainActivity.this);
                            if (index > 0) {
                                if (index < MainActivity.this.items.size()) {
                                    WordEntry2 current = (WordEntry2) MainActivity.this.items.get(index);
                                    if (current.isTranslation && current.order == 4) {
                                        current.hint = entry.hint;
                                        current.extra = entry.extra;
                                        current.isTranslation = true;
                                        current.language = entry.language;
                                        MainActivity activity = MainActivity.this;
                                        if (activity.wordAdapter != null) {
                                            // The adapter row is refreshed only when an adapter
                                            // exists, though the item fields were already updated.
                                            MainActivity.updateItem(activity, index, entry);
                                        }
                                    }
                                }
                            } else {
                                // With no positive index, the old items are discarded and `items`
                                // becomes just the order-4 header and the entry.
                                List newItems = new ArrayList<>();
                                WordEntry2 header = new WordEntry2("", null);
                                header.hint = entry.hint;
                                header.extra = entry.extra;
                                header.isTranslation = true;
                                header.language = entry.language;
                                header.order = 4;
                                MainActivity.this.items = newItems;
                                // Adding the entry at 0 and then the header at 0 leaves the header
                                // first and the entry second.
                                newItems.add(0, entry);
                                MainActivity.this.items.add(0, header);
                                MainActivity.this.reloadWordAdapter();
                            }
                        } else {
                            // A null or empty list gets the same two-row replacement.
                            List newItems = new ArrayList<>();
                            WordEntry2 header = new WordEntry2("", null);
                            header.hint = entry.hint;
                            header.extra = entry.extra;
                            header.isTranslation = true;
                            header.language = entry.language;
                            header.order = 4;
                            MainActivity.this.items = newItems;
                            newItems.add(0, entry);
                            MainActivity.this.items.add(0, header);
                            MainActivity.this.reloadWordAdapter();
                        }
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    onTranslated((String) result);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {}
            });
        }
    }

  /**
   * Forwarding wrapper with package access, like the other static call* methods, so code outside
   * this class can reach the private method.
   */
  static void callRefreshMainLayout(MainActivity activity) {
    activity.refreshMainView();
  }

  // Picks source and target languages for the typed text and starts the translation
  private void translateQuery() {
    // The trimmed query also drives language detection below. Worked example with app language
    // "fr": detection among en and fr returns "fr", so the result is source fr, target en. If it
    // returns "en", the result is source en, target fr. If it returns null, the query is treated
    // as fr.
    String query = searchInput2.getText().toString().trim();
    String appLang = DictBoxApp.getInstance().getAppLanguage();
    String targetLang = "en";
    String sourceLang;
    if (appLang != null && !appLang.equals("en")) {
      String detected =
          DictionaryLookup.getInstance()
              .findBestMatch(query, Arrays.asList(new String[] {"en", appLang}));
      if (!(detected == null ? appLang : detected).equals("en")) {
        targetLang = appLang;
        appLang = "en";
      }
      sourceLang = targetLang;
      targetLang = appLang;
    } else {
      // English or missing app language: target stays "en" unless the query is English. In that
      // case the first enabled target language, or "en" when there is none, becomes the target.
      String detected =
          DictionaryLookup.getInstance().findBestMatch(query, Arrays.asList(new String[] {"en"}));
      if (detected == null || !detected.equals("en")) {
        List languages = DictionaryLookup.getInstance().getSourceLanguages(true);
        languages.add("en");
        // The query is not English, so its source is detected from the enabled source languages
        // plus English; "en" is the fallback when detection gives null.
        sourceLang = DictionaryLookup.getInstance().findBestMatch(query, languages);
        if (sourceLang == null) {
          sourceLang = "en";
        }
      } else {
        List languages = DictionaryLookup.getInstance().getTargetLanguages(true);
        if (languages != null && languages.size() > 0) {
          appLang = (String) languages.get(0);
        } else {
          appLang = "en";
        }
        sourceLang = targetLang;
        targetLang = appLang;
      }
    }
    // An empty language code falls back to the app language for the target and to "auto" for the
    // source.
    if (targetLang.equals("")) {
      targetLang = DictBoxApp.getInstance().getAppLanguage();
    }
    if (sourceLang.equals("")) {
      sourceLang = "auto";
    }
    // Arguments reach TranslateTask in the order source, target, query; otherwise the translation
    // runs directly on this thread.
    if (AppUtils.shouldUseExecutor()) {
      AppUtils.executeTask(new TranslateTask(), new String[] {sourceLang, targetLang, query});
    } else {
      addTranslation(sourceLang, targetLang, query);
    }
  }

  static void callBuildDrawerMenu(MainActivity activity, boolean isNightMode, List dictList) {
    activity.buildDrawerMenu(isNightMode, dictList);
  }

  /**
   * Searches for the first entry with order 2. The loop starts from the first item, but that item
   * is removed only if it also has order 2. After a removal the adapter is rebuilt from the
   * remaining items so the list view matches.
   */
  private void removeStatusItem() {
    if (items != null && items.size() > 0) {
      synchronized (items) {
        WordEntry2 item = (WordEntry2) items.get(0);
        for (int i = 0; i < items.size(); i++) {
          if (((WordEntry2) items.get(i)).order == 2) {
            item = (WordEntry2) items.get(i);
            break;
          }
        }

        if (item != null && item.order == 2) {
          items.remove(item);
          wordAdapter =
              new DictListAdapter(this, (WordSettings[]) items.toArray(new WordSettings[0]));
          wordListView.setAdapter(wordAdapter);
        }
      }
    }
  }

  static String callResolveDictUrl(MainActivity activity, String key) {
    return activity.findOnlineDictUrl(key);
  }

  private void updateWebDefinitions(
      DictionaryBase dictionary, String key, boolean show, Object result, final String segmentId) {
    // Every WebView currently showing this key is updated; nothing happens at all when result is
    // null.
    List<WebView> webviews = findWebViewsFor(key);
    OnlineTranslator translator = (OnlineTranslator) dictionary;

    if (result != null) {
      final String targetLang = translator.targetLang;
      final String toDisplayInNotificationPane = (String) result;
      String meaning =
          String.format(
                  "<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input"
                      + " class='b-sspk'/></span>",
                  Entities.escape(key), targetLang, Entities.escape(toDisplayInNotificationPane))
              + String.format(
                  "<br/><br/><a href='dbevent://openTranslatorApp&%s' style='font-size:14'> More"
                      + " Translations </a>",
                  Uri.encode(key));
      for (WebView web : webviews) {
        if (show) {
          // JS escape string
          String D = JsEscaper.escape(meaning);
          // The container id is segmentId plus "-def". The HTML is JS-escaped first because it is
          // embedded in a single-quoted JavaScript string.
          String js =
              String.format(
                  "javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
                  segmentId + "-def", D, segmentId, segmentId);

          web.loadUrl(js);

          // Runs once per WebView that receives the meaning, and stores the translator's own query
          // and languages rather than the key argument.
          cacheWord(
              translator.currentQuery,
              toDisplayInNotificationPane,
              translator.sourceLang,
              translator.targetLang,
              true,
              false);
        } else {
          web.loadUrl(String.format("javascript:hideDictMeaning('%s');", segmentId));
        }
      }
    }
  }

  /**
   * initializeAds may be reached both here and from the consent callback; the isBusy flag makes
   * sure only the first call initializes Mobile Ads.
   */
  private void requestConsent() {
    consentHelper.gatherConsent(this, new MainActivityResultListener(this));
    if (consentHelper.canRequestAds()) {
      initializeAds(2);
    }
  }

  static void callUpdateDictProgress(MainActivity activity, String key, int progress) {
    activity.onProgress(progress);
  }

  /**
   * Unlike updateWebDefinitions, a null result or show == false hides the segment in each matching
   * WebView, and the result is shown as given, not wrapped in extra HTML.
   */
  private void showOnlineMeaning(String key, boolean show, Object result, String segmentId) {
    for (WebView web : (List<WebView>) findWebViewsFor(key)) {
      if (show && result != null) {
        String escaped = JsEscaper.escape((String) result);
        web.loadUrl(
            String.format(
                "javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
                segmentId + "-def", escaped, segmentId, segmentId));
        continue;
      }
      web.loadUrl(String.format("javascript:hideDictMeaning('%s');", segmentId));
    }
  }

  private void unregisterListeners() {
    EventBus.getDefault().unregister(this);
    uiHandler.removeCallbacks(delayedHideTask);
  }

  static void callUpdateWebDefinitions(
      MainActivity activity,
      DictionaryBase dictionary,
      String key,
      boolean show,
      Object result,
      String segmentId) {
    activity.updateWebDefinitions(dictionary, key, show, result, segmentId);
  }

  /**
   * Depth-first walk that appends non-blank text nodes in document order. Blank text nodes are
   * skipped, other nodes are descended into, and a null root adds nothing.
   */
  private static void collectTextNodes(Node element, ArrayList output) {
    if (element == null) return;

    for (Node child : element.childNodes()) {
      if (child instanceof TextNode && !((TextNode) child).isBlank())
        output.add(child);
      else
        collectTextNodes(child, output);
    }
  }

  /**
   * Any failure to unmute the music stream is swallowed, so a missing audio service cannot break
   * the caller.
   */
  private void unmuteAudioStream() {
    try {
      AudioManager audioManager =
          (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
      audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    } catch (Exception exp) {
    }
  }

  static void callShowOnlineMeaning(
      MainActivity activity, String key, boolean show, Object result, String segmentId) {
    activity.showOnlineMeaning(key, show, result, segmentId);
  }

  /**
   * The manager is kept in a field because onReviewFlowRequested needs it later to launch the
   * flow.
   */
  private void requestReview() {
    // Without the Play store (no review service) the library's fake manager answers.
    (reviewManager = DictBoxApp.isPackageInstalled("com.android.vending", this)
            ? ReviewManagerFactory.create(this) : new com.google.android.play.core.review.testing.FakeReviewManager(this))
        .requestReviewFlow()
        .addOnCompleteListener(new MainTaskListener(this));
  }

  /**
   * An empty word leaves both icons as they are. The menu item is checked for null because it
   * exists only after the options menu has been created.
   */
  private void updateFavoriteIcon() {
    if (currentWord.length() > 0) {
      if (WordListManager.getInstance().bookmarkList.containsWord(currentWord)) {
        favoriteButton.setImageResource(R.drawable.star_full_dark);
        if (favoriteMenuItem != null) {
          favoriteMenuItem.setIcon(R.drawable.star_full_dark);
        }

      } else {
        favoriteButton.setImageResource(R.drawable.star_empty_dark);
        if (favoriteMenuItem != null) {
          favoriteMenuItem.setIcon(R.drawable.star_empty_dark);
        }
      }
    }
  }

  static String callBuildVersionInfo(MainActivity activity) {
    return activity.buildVersionInfo();
  }

  /**
   * Builds, for example, "Version: 1.0\nAppId: <package>\nAndroid version: 13\n"; "1.0" is also
   * the fallback when the package info lookup fails.
   */
  private String buildVersionInfo() {
    Context applicationContext = DictBoxApp.getInstance().getApplicationContext();
    String packageName = applicationContext.getPackageName();
    String androidVersion = Build.VERSION.RELEASE;
    String versionName;
    try {
      versionName =
          applicationContext
              .getPackageManager()
              .getPackageInfo(applicationContext.getPackageName(), 0)
              .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      versionName = "1.0";
    }
    String versionInfo =
        "Version: "
            + versionName
            + "\nAppId: "
            + packageName
            + "\nAndroid version: "
            + androidVersion
            + "\n";
    return versionInfo;
  }

  static String callBuildGoogleTranslateUrl(MainActivity activity, String text) {
    return activity.buildGoogleTranslateUrl(text);
  }

  private String buildGoogleTranslateUrl(String text) {
    String target;
    String source;
    try {
      target = DictBoxApp.getPreferencesJson().optString("GTTarget");
      source = DictBoxApp.getPreferencesJson().optString("GTSource");
    } catch (Exception e) {
      e.printStackTrace();
      target = "";
      source = "";
    }
    String to = target.equals("") ? DictBoxApp.getInstance().getAppLanguage() : target;
    return String.format(
        "https://translate.google.com/#%s/%s/%s", source.equals("") ? "auto" : source, to, text);
  }

  private void recordTimestamp() {
    startTime = System.currentTimeMillis() / 1000L;
  }

  /**
   * Adapter positions are turned into child indexes of the visible rows. For example, position 12
   * with first visible position 10 gives child 2. Rows scrolled off screen have no child view, so
   * the method returns without change.
   */
  private void showItemStatus(int position, WordEntry2 entry) {
    try {
      ListView listView = wordListView;
      View childAt = listView.getChildAt(position - listView.getFirstVisiblePosition());
      if (childAt == null) {
        return;
      }
      TextView statusView = (TextView) childAt.findViewById(2131297195);
      if (statusView != null) {
        statusView.setText(entry.statusText);
        statusView.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static String callFindOnlineDictUrl(MainActivity activity, String key) {
    return activity.findOnlineDictUrl(key);
  }

  static int callIndexOfSpecialItem(MainActivity activity) {
    return activity.indexOfSpecialItem();
  }

  static void callPrepareTranslation(MainActivity activity) {
    activity.prepareTranslation();
  }

  // Returns the URL of the online dictionary with the given key, filled in with the current word
  private String findOnlineDictUrl(String key) {
    // A null list or no matching key yields an empty string; the first entry with a matching key
    // wins and its __WORD__ placeholder is replaced by the current word.
    List results = historyWords;
    if (results == null) {
      return "";
    }
    for (SearchResult2 result : (List<SearchResult2>) results) {
      if (result.key.equals(key)) {
        return result.url.replace("__WORD__", Uri.encode(currentWord));
      }
    }
    return "";
  }

  /**
   * Cancels the scheduled reminder only when one is scheduled, so calling it repeatedly is
   * harmless.
   */
  private void stopSpeechIfNeeded() {
    if (ReminderManager.getInstance().isScheduled()) {
      ReminderManager.getInstance().cancelScheduled();
    }
  }

  private void updateEmptyView() {
    if (historyList.size() > 0) {
      emptyStateView.setVisibility(View.VISIBLE);
    } else {
      emptyStateView.setVisibility(View.GONE);
    }
  }

  static void callUpdateClearIcon(MainActivity activity, String text) {
    activity.updateClearIcon(text);
  }

  /**
   * Logs the value as a New_Offline_Time analytics event, then starts a new measurement by
   * resetting the stored timestamp.
   */
  private void logOfflineTime(long offlineTime) {
    Bundle bundle = new Bundle();
    bundle.putLong("value", offlineTime);
    DictBoxApp.getAnalytics().logEvent("New_Offline_Time", bundle);
    recordTimestamp();
  }

  static void callSetActionBarHidden(MainActivity activity, boolean hidden) {
    activity.setActionBarHidden(hidden);
  }

  static void callInjectTapScript(MainActivity activity) {
    activity.injectTapScript();
  }

  static void callLogLanguageChange(MainActivity activity) {
    activity.logLanguageChange();
  }

  /**
   * Returns the index of the first entry with order 4, or -1 when the list is null, empty or has
   * no such entry; the scan holds the list's lock.
   */
  private int indexOfSpecialItem() {
    if (items != null && items.size() > 0) {
      synchronized (items) {
        for (int i = 0; i < items.size(); i++) {
          WordEntry2 item = (WordEntry2) items.get(i);
          if (item.order == 4) {
            return i;
          }
        }
      }
    }

    return -1;
  }

  static boolean callIsPackageInstalled(MainActivity activity, String packageName) {
    return activity.isPackageInstalled(packageName);
  }

  /**
   * The "word" extra takes priority and loads that word directly. Only when it is absent or empty
   * does the PROCESS_TEXT extra from a text-selection action get used, and that path goes through
   * the floating lookup.
   */
  private void handleIntentExtras(int isWebDict) {
    if (getIntent().getExtras() != null) {
      currentWord = getIntent().getExtras().getString("word");
      boolean isFromNotification =
          getIntent().getExtras().getBoolean("open_from_notification", false);

      if (currentWord == null) {
        currentWord = "";
      }
      if (currentWord != "") {
        fromExternalQuery = true;
        loadWord(false, true);
      } else {
        try {
          CharSequence queryText =
              getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
          if (queryText != null) {
            currentWord = queryText.toString().trim();
            fromExternalQuery = true;
            startFloatingService2();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // A notification launch opens the reminder dialog for the current word, pre-highlighted when
      // the word is already in the remembered list.
      if (isFromNotification) {
        fromExternalQuery = true;
        FragmentManager fm = getSupportFragmentManager();
        WordReminderDialog wordReminderDialog = new WordReminderDialog();
        wordReminderDialog.setListener(this);
        wordReminderDialog.setWord(currentWord);
        if (WordListManager.getInstance().rememberedList.containsWord(currentWord)) {
          wordReminderDialog.setHighlighted(true);
        }

        wordReminderDialog.show(fm, "WordReminderAlertDialog");
      }

      if (getIntent().getExtras().getInt("show_notification_list", 0) > 0) {
        openWordReminder();
      }
    }
  }

  static void callOpenPhotoTranslator(MainActivity activity) {
    activity.openPhotoTranslator();
  }

  // Without overlay permission the word is shown here, else it is handed to the floating service
  private void startFloatingService2() {
    // Below Android M no overlay permission is needed, so the else branch always takes the
    // floating path. finish() closes the activity so that only the floating window remains.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!OverlayPermission.canDrawOverlays(this)) {
        // Shows the word in this activity and adds it to history and bookmarks through loadWord.
        loadWord(true, true);
      } else {
        prepareTranslation();

        Intent svc = new Intent(getApplicationContext(), ServiceFloating.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(AppConstants.EXTRA_FLOATING_LOOKUP, true);
        bundle.putString("word", currentWord);
        svc.putExtras(bundle);
        startService(svc);
        finish();
      }
    } else {
      prepareTranslation();
      Intent svc = new Intent(getApplicationContext(), ServiceFloating.class);
      Bundle bundle = new Bundle();
      bundle.putBoolean(AppConstants.EXTRA_FLOATING_LOOKUP, true);
      bundle.putString("word", currentWord);
      svc.putExtras(bundle);
      startService(svc);
      finish();
    }
  }

  /**
   * Each default is written only when its key is absent, so a value the user already changed is
   * kept.
   */
  private void setDefaultPreferences() {
    if (!DictBoxApp.getPreferencesJson().has(AppConstants.PREF_DEFAULT_ON_A)) {
      DictBoxApp.putPreference(AppConstants.PREF_DEFAULT_ON_A, Boolean.TRUE);
    }

    if (!DictBoxApp.getPreferencesJson().has(AppConstants.PREF_DEFAULT_ON_B)) {
      DictBoxApp.putPreference(AppConstants.PREF_DEFAULT_ON_B, Boolean.TRUE);
    }
  }

  static void callRefreshHistory(MainActivity activity) {
    activity.resetHistoryList();
  }

  /**
   * Always true below Android M; from M on it depends on the overlay permission.
   */
  private boolean canDrawOverlays() {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || OverlayPermission.canDrawOverlays(this))
        ? true
        : false;
  }

  static void callRefreshBookmarks(MainActivity activity) {
    activity.updateFavoriteIcon();
  }

  /**
   * The flag is set before updateAdBanner runs so the banner logic sees the floating lookup as
   * started.
   */
  private void prepareTranslation() {
    DictBoxApp.getInstance().floatingLookupStarted = true;
    updateAdBanner();
  }

  static void callOpenLink(MainActivity activity, String link) {
    activity.openUrl(link);
  }

  private void hideSearchPanels() {
    if (searchInput2 != null) {
      searchInput2.setVisibility(View.GONE);
    }

    if (contentPanel != null) {
      contentPanel.setVisibility(View.GONE);
    }
  }

  static void callRequestReview(MainActivity activity) {
    activity.requestReview();
  }

  /**
   * The clear icon is toggled only once the copy and back buttons exist, meaning the toolbar views
   * have been set up.
   */
  private void updateClearIcon(String currentWord) {
    if (currentWord != null && currentWord.length() > 0) {
      if (copyButton != null && backButton != null) {
        clearIcon.setVisibility(View.VISIBLE);
      }
    } else {
      if (copyButton != null && backButton != null) {
        clearIcon.setVisibility(View.GONE);
      }
    }
  }

  static void callRecordTimestamp(MainActivity activity) {
    activity.recordTimestamp();
  }

  static void callLogOfflineTime(MainActivity activity, long offlineTime) {
    activity.logOfflineTime(offlineTime);
  }

  private void setActionBarHidden(boolean hidden) {
    if (hidden) {
      getSupportActionBar().hide();
    } else {
      getSupportActionBar().show();
    }
  }

  /**
   * Both conditions must hold: the ads preference, which defaults to false, and overlay drawing
   * ability.
   */
  private boolean isAdEligible() {
    return (DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_ADS_ENABLED, false)
        && canDrawOverlays());
  }

  static void callShowDictsManagerIfNeeded(MainActivity activity) {
    activity.showDictsManagerIfNeeded();
  }

  /**
   * adsInitialized is set on every call, even when the isBusy guard returns early.
   */
  private void initializeAds(int source) {
    DictBoxApp.getInstance().adsInitialized = true;

    // Mobile Ads is initialized only once
    if (isBusy.getAndSet(true)) {
      return;
    }

    MobileAds.initialize(
        this,
        new OnInitializationCompleteListener() {
          // Runs after the SDK reports completion; the app's ad setup comes first, then the banner
          // is refreshed.
          @Override
          public void onInitializationComplete(InitializationStatus initializationStatus) {
            DictBoxApp.getInstance().initAds();
            MainActivity.this.updateAdBanner();
          }
        });
  }

  private boolean isFeatureEnabled() {
    return DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_FEATURE_ENABLED, false);
  }

  static void callSetPanelVisible(MainActivity activity, boolean visible) {
    activity.setPanelVisible(visible);
  }

  /**
   * Reads tapJS.js from assets, escapes it into a JavaScript string literal, and injects it as a
   * script element appended to the page head. Nothing happens if eventWebView has not been
   * created.
   */
  private void injectTapScript() {
    String SourceCode = AppUtils.readAsset("js/tapJS.js");
    String jsCode =
        "javascript:(function() {"
            + "var script = document.createElement('script');"
            + "script.setAttribute('type', 'text/javascript');"
            + String.format(
                "script.appendChild(document.createTextNode('%s'));", JsEscaper.escape(SourceCode))
            + "document.getElementsByTagName('head').item(0).appendChild(script);"
            + "})()";
    if (eventWebView != null) {
      eventWebView.loadUrl(jsCode);
    }
  }

  /**
   * Bottom sheet with three buttons: camera word lookup, photo translator and cancel. Each one
   * dismisses the sheet after acting.
   */
  private void showCameraOptions() {
    View view = getLayoutInflater().inflate(2131492941, null);
    (bottomSheet = new BottomSheetDialog(this)).setContentView(view);
    ((Button) view.findViewById(2131296490))
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                DictBoxApp.logEvent("camera_lookup", 1.0);
                DictBoxApp.incrementAdActionCount();
                Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                // Request code 9003 identifies the OCR capture result when it comes back to this
                // activity.
                MainActivity.this.startActivityForResult(intent, 9003);
                MainActivity.this.bottomSheet.dismiss();
              }
            });
    ((Button) view.findViewById(2131296467))
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                DictBoxApp.logEvent("camera_photo_translator", 1.0);
                MainActivity.callOpenPhotoTranslator(MainActivity.this);
                MainActivity.this.bottomSheet.dismiss();
              }
            });
    ((Button) view.findViewById(2131296441))
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                MainActivity.this.bottomSheet.dismiss();
              }
            });
    bottomSheet.show();
  }

  static void callShowKeyboard(MainActivity activity) {
    activity.showKeyboard();
  }

  /**
   * For any app language other than English, starts the download of the English to app-language
   * dictionary; English users get nothing.
   */
  private void logLanguageChange() {
    String language = DictBoxApp.getInstance().getAppLanguage();
    if (!language.equals("en")) {
      OfflinePackManager.getInstance()
          .downloadDictionary("en", DictBoxApp.getInstance().getAppLanguage());
    }
  }

  static void callSetSearchMode(MainActivity activity, boolean enabled) {
    activity.setWebViewMode(enabled);
  }

  /**
   * NameNotFoundException is the only signal of a missing package; any successful lookup counts as
   * installed.
   */
  private boolean isPackageInstalled(String packageName) {
    PackageManager pm = getPackageManager();
    try {
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  // Opens the dictionaries manager once, for English users without installed dictionaries
  private void showDictsManagerIfNeeded() {
    try {
      // All four conditions must hold: no stored flag, app language English, not yet shown in this
      // instance, and no installed dictionaries. Any exception skips the screen without error.
      if (!DictBoxApp.getPreferencesJson().has(AppConstants.PREF_DICTS_MANAGER_SHOWN)
          && DictBoxApp.getInstance().getAppLanguage().equals("en")
          && !dictsManagerShown
          && DictBoxApp.getInstance().installedDicts == null) {
        Intent intent = new Intent(this, DictsManagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("SHOW_AS", 2);
        bundle.putBoolean("hide_ads", true);
        intent.putExtras(bundle);
        startActivity(intent);
        dictsManagerShown = true;
        // Only the key's presence matters to the has() check, so an empty string value is enough.
        DictBoxApp.putPreference(AppConstants.PREF_DICTS_MANAGER_SHOWN, "");
      }
    } catch (Exception e) {
    }
  }

  /**
   * A form error is only logged with its code and message; ads still start if consent allows them.
   */
  private void handleConsentResult(FormError formError) {
    if (formError != null) {
      Log.w("text", String.format("%s: %s", Integer.valueOf(formError.getErrorCode()), formError.getMessage()));
    }
    if (consentHelper.canRequestAds()) {
      initializeAds(1);
    }
    if (consentHelper.isConsentRequired()) {
      // When consent is required, the drawer is built with an empty list, with night mode set to
      // false.
      buildDrawerMenu(false, new ArrayList<>());
    }
  }

  private void setPanelVisible(boolean visible) {
    if (visible) {
      emptyStateView.setVisibility(View.VISIBLE);
    } else {
      emptyStateView.setVisibility(View.GONE);
    }
  }

  private static void logRateRequested(Task task) {
    DictBoxApp.logEvent("rateapp_requested_succeeded", 1.0);
  }

  static void callLookupWord(MainActivity activity, String word) {
    activity.lookupWord(word, false);
  }

  /**
   * A failed request ends silently. After launch, logRateRequested records success no matter what
   * the completion task holds.
   */
  private void onReviewFlowRequested(Task task) {
    if (task.isSuccessful()) {
      ReviewInfo info = (ReviewInfo) task.getResult();
      if (reviewManager != null) {
        DictBoxApp.logEvent("rateapp_request_started", 1.0);
        reviewManager
            .launchReviewFlow(this, info)
            .addOnCompleteListener(new StaticTaskListener());
      }
    }
  }

  /**
   * The 100 ms delay gives the focus request time to take effect before the soft keyboard is asked
   * to appear.
   */
  private void showKeyboard() {
    searchInput2.requestFocus();
    searchInput2.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            ((InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(MainActivity.this.searchInput2, 0);
          }
        },
        100L);
  }

  /**
   * Always asks refreshContent to load the meaning and not to pronounce the word.
   */
  public void loadWord(boolean addToHistory, boolean addBookmark) {
    refreshContent(addToHistory, addBookmark, true, false);
  }

  /**
   * A null list leaves the page and menu untouched. The installed dictionary ids go along as a
   * JSON array, and the page is scrolled to the top after the content is set.
   */
  public void showWebMeaning(List dictList, WebView webView, String word, boolean loadMeaning) {
    if (dictList != null) {
      MenuItem item = meaningMenuItem;
      if (item != null) {
        item.setVisible(true);
      }
      String html = buildMeaningHtml(dictList, word, webView);
      JSONArray array = new JSONArray(getDictIds());
      webView.loadUrl(
          String.format(
              "javascript:setMeaningContent('%s','%s');",
              JsEscaper.escape(html), array.toString()));
      webView.loadUrl(String.format("javascript:scrollToTopPage();"));
    }
  }

  public void refreshContent(
      boolean updateHistoryIndex, boolean addBookmark, boolean loadMeaning, boolean pronounce) {
    // The UI reset runs before any word checks, so even an empty or null word leaves the result
    // layout in its reset state.
    setupTabs();
    hideKeyboard();
    showHomeLayout(false);
    showResults();
    // A null word is normalized to "" and the method returns without hiding the search panels,
    // unlike the empty-word case just below.
    if (currentWord == null) {
      currentWord = "";
      return;
    }

    if (currentWord.length() <= 0) {
      hideSearchPanels();
      return;
    }

    resetHistoryList();
    setTitle(currentWord);
    // After a word is appended, the history index points at the last entry; for example a history
    // of 5 words gives index 4.
    if (updateHistoryIndex) {
      WordListManager.getInstance().historyList.recordLookup(currentWord);
      setHistoryIndex(WordListManager.getInstance().historyList.getWordCount() - 1);
    }
    // Once the history holds at least 10 words, every lookup asks to show the word reminder.
    if (WordListManager.getInstance().historyList.getWordCount() >= 10) {
      askToShowWordReminder();
    }

    updateFavoriteIcon();

    dictItems = DictionaryLookup.getInstance().search(currentWord);

    // Translation language setup may fail without stopping the lookup; the error is only printed.
    try {
      ensureTranslationLanguages();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (isPaused) {
      showWebMeaning(dictItems, mainWebView, currentWord, loadMeaning);
    } else {
      mainWebView.loadUrl(getMeaningPageUrl());
    }
    // An English lookup also triggers preloading of the offline dictionaries.
    String lang = DictionaryLookup.getInstance().lookupLanguage(currentWord);
    if (lang != null && lang.equals("en")) {
      AppUtils.preloadOfflineDicts();
    }

    updateResultVisibility(false, true, false);
    // The last flag carries the auto pronounce setting; the word is played as search plays it.
    if (pronounce) {
      handleWordAction(currentWord, null, true, false, 5, null);
    }

    // Each lookup counts as an ad action before the activity tries to show a full-screen ad.
    DictBoxApp.incrementAdActionCount();
    DictBoxApp.getInstance().showFullAdFromActivity(this);
  }

    /**
     * Fetches spelling suggestions off the UI thread and hands them back on the UI thread. The
     * query field remembers which word was asked, so showSuggestions can drop the answer if the
     * input has changed in the meantime.
     */
    public class SpellCheckTask extends android.os.AsyncTask {
        java.lang.String query;

        @Override
        protected Object doInBackground(Object[] params) {
            // lookupWord passes a one-element String array, so only words[0] is read.
            return this.fetchSuggestions((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.deliverSuggestions((java.util.List) result);
        }


        /**
         * Any failure while fetching or parsing is printed and yields an empty list, never null,
         * so showSuggestions can always call size() on it.
         */
        protected java.util.List fetchSuggestions(java.lang.String[] words) {
            java.lang.String query = words[0];
            this.query = query;
            // Uri.encode percent-escapes the word, so spaces or symbols cannot break the query
            // string.
            String target = AppUtils.toServerUrl(String.format("/spell/spelljs.php?dict=en&w=%s", Uri.encode(query)));
            java.util.List items = new ArrayList<String>();
            try {
                String html = AppUtils.fetchText(target, true);
                items = MainActivity.this.parseSpellSuggestions(html);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        protected void deliverSuggestions(java.util.List items) {
            // Runs the base hook first, then passes the list and the remembered query to
            // showSuggestions for the staleness check.
            super.onPostExecute(items);
            MainActivity.this.showSuggestions(items, this.query);
        }
    }

    /**
     * Reloads the online web view with the meaning page for the current text and records the word
     * in history. When isAdd is set, it passes the word to handleWordAction with the code 5
     * unchanged. Every search then bumps the ad action counter and may show a full-screen ad.
     */
    public void search(boolean isAdd) {
        if (searchInput.getText()!=null) {
            showHomeLayout(true);
            java.lang.String url = this.getMeaningPageUrl();
            onlineWebView.loadUrl(url);
            WordListManager.getInstance().recordInHistory(searchInput.getText().toString());
            setHistoryIndex(currentIndex);
            if (isAdd) {
                handleWordAction(searchInput.getText().toString(), null, isAdd, false, 5, null);
            }
            DictBoxApp.incrementAdActionCount();
            DictBoxApp.getInstance().showFullAdFromActivity(this);
        }

    }

    @Override
    public void hidePremiumBanner() {
        dictsLoaded = DictBoxApp.getInstance().canShowFullAds();
        if (DictBoxApp.getInstance().canShowFullAds()) {
            try {
                {
                    View adView = (LinearLayout) findViewById(R.id.adView);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }

                }
                DictBoxApp.getInstance().adsHidden = true;
                if (!isAdFree) buildDrawerMenu(false, new ArrayList<>());
                removeStatusItem();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Hides the result layout and focuses the main web view before the content view appears.
     */
    public void showResults() {
        resultLayout.setVisibility(View.GONE);
        mainWebView.requestFocus();

        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the pro version URL in a browser. If no activity can handle the intent, the exception
     * is ignored.
     */
    void openHomePage() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DictBoxApp.getInstance().getProVersionUrl()));
            this.startActivity(browserIntent);
        } catch (Exception e) {

        }
    }

    /**
     * indexOf guards against adding the same dictionary twice when one section is rendered again.
     */
    void addDict(StarDict dict) {
        if (historyList.indexOf(dict)<0)
            historyList.add(dict);
        updateEmptyView();
    }

    @Override
    public void onProgress(int percent) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(MainActivity.this, this.getString(R.string.downloading_data), this.getString(R.string.please_wait));
        }
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setTitle(this.getString(R.string.downloading_data) + " " + percent + "%");
                progressDialog.setMessage(this.getString(R.string.please_wait));
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Picks the stored value from whether the key is already present, which flips the option, then
     * refreshes the word views through refreshDisplay.
     */
    void toggleOption() {
        JSONObject preferences = DictBoxApp.getPreferencesJson();
        String value = null;
        boolean contain = preferences.has(AppConstants.PREF_OPTION_TOGGLE);
        if (contain)
            value = null;
        else
            value = "";
        DictBoxApp.putPreference(AppConstants.PREF_OPTION_TOGGLE, value);
        refreshDisplay();
    }

    /**
     * Switches back to the normal list mode and focuses the second search field. The keyboard
     * request is posted 100 ms later so it runs after the focus change is handled, and the cursor
     * goes to the end of the existing text.
     */
    public void focusSearch() {
        updateListMode(ListMode.NORMAL, true, true, false);
        if (navigationDrawer != null) {
            navigationDrawer.closeDrawerMenu();
        }
        searchInput2.requestFocus();
        searchInput2.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput2, 0);
            }
        }, 100);
        searchInput2.setSelection(searchInput2.getText().length());
    }

    @Override
    public void onManageDictionaries() {
        Intent intent = new Intent(MainActivity.this, DictsManagerActivity.class);
        startActivity(intent);
    }

    /**
     * Drops a late answer whose query no longer matches the trimmed field text, ignoring case. It
     * also swallows the single echo recorded in lastQuery. A list is shown only if it has more
     * than one item and at least one item is longer than one character, so ["a", "b"] is ignored.
     * Each accepted list gets a new adapter.
     */
    public void showSuggestions(java.util.List items, String text) {
        String currentText = searchInput2.getText().toString().trim();
        java.lang.String text2 = text.trim();
        if (!text2.equalsIgnoreCase(currentText)) {
            return;
        }
        if (lastQuery!=null && lastQuery.equalsIgnoreCase(text2)) {
            lastQuery = null;
            return;
        } else {
            if (items.size() > 1) {
                boolean hasWord = false;
                for (int i=0;i<items.size();i++) {
                    String item = (String) items.get(i);
                    if (item.length()!=1)
                        hasWord = true;
                }
                if (!hasWord)
                    return;
                resultAdapter = new ItemListAdapter(this, items);
                recyclerView.setAdapter(resultAdapter);
                resultAdapter.setListener(new ItemListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        {
                            // Tapping a suggestion makes it the current word, re-renders the
                            // content, hides the list and records the field text in lastQuery, so
                            // the next suggestion answer for that text is ignored.
                            isOnline = true;
                            String item = resultAdapter.getItem(position);
                            currentWord = item;
                            // The last argument is the negation of the toggle option, which is
                            // read with a default of true, so a missing key passes false.
                            refreshContent(true, false, true, !DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_OPTION_TOGGLE, true));
                        }
                        recyclerView.setVisibility(View.GONE);
                        if (searchInput2 != null) {
                            lastQuery = searchInput2.getText().toString().trim();
                        }
                    }
                });
                // The list stays hidden while the suggestions-off key is stored, even though the
                // adapter has already been replaced.
                if (!DictBoxApp.getPreferencesJson().has(AppConstants.PREF_SUGGESTIONS_OFF)) {
                    recyclerView.setVisibility(View.VISIBLE);
                }

                return;
            } else {
                return;
            }
        }
    }

    public void clearFlag() {
        DictBoxApp.getInstance().pendingFlag = false;
    }

    /**
     * The floating service is started only from the ad listener's onDownloadRequested callback,
     * after translation setup has run. The extra flag tells the service to begin floating at once.
     */
    public void startFloatingService() {
        DictBoxApp.incrementAdActionCount();
        DictBoxApp.getInstance().showFullAdInternal(false, false, new DictActionListener() {
            @Override
            public void onDownloadRequested() {
                {
                    callPrepareTranslation(MainActivity.this);
                    Intent intent = new Intent(getApplicationContext(), ServiceFloating.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(AppConstants.EXTRA_START_FLOATING, true);
                    intent.putExtras(bundle);
                    startService(intent);
                }

            }

            @Override
            public void onDictsChanged() {
            }
        }, this);
    }

    public void checkVoiceRecognition() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        activities.size();
    }

    void openFlashCards() {
        Intent intent = new Intent(MainActivity.this, ListFlashCardActivity.class);
        startActivity(intent);
    }

    /**
     * Blank input is ignored. A spelling check runs only when suggestions are enabled, the
     * checkbox is unchecked and the first character is an ASCII letter, so "über" or "3d" is never
     * checked. Multi-word input hides the list instead. The meaning cache is cleared so the lookup
     * thread cannot reuse an older answer, and the thread runs at maximum priority.
     */
    public void lookupWord(String word, boolean addToHistory) {
        if (word == null || word.trim().length() == 0)
            return;
        boolean validWord = (word.charAt(0)>='a' && word.charAt(0)<='z')||(word.charAt(0)>='A' && word.charAt(0)<='Z');
        if (!DictBoxApp.getPreferencesJson().has(AppConstants.PREF_SUGGESTIONS_OFF) && !checkBox.isChecked() && validWord) {
            if (!word.contains(" ")) {
                AppUtils.runAsyncTask(new SpellCheckTask(), new String[]{word.trim()});
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }
        if (checkBox.isChecked())
            recyclerView.setVisibility(View.GONE);
        DictionaryLookup.getInstance().clearMeaningCache();
        Thread thr = new Thread(new LookupRunnable(this, word));
        thr.setPriority(Thread.MAX_PRIORITY);
        thr.start();
    }

/**
 * Removes the JavaScript wrapper of the response so that only HTML remains. For example,
 * "document.getElementById('spellSug').innerHTML = '<a href=x>color</a>';" becomes one anchor and
 * yields ["color"]. Only anchor texts that begin with an ASCII letter are kept. On any exception
 * the items gathered so far are returned.
 */
java.util.List parseSpellSuggestions(java.lang.String html)
    {
        java.util.List items = new ArrayList<String>();
        try{
            html = html.replace("document.getElementById('spellSug').innerHTML = '", "");
            html = html.replace("';", "");
            org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(html);
            Elements links = doc.select("a[href]");
            for (Element link : links) {
                String txt = link.text();
                if (txt.length() > 0 && ((txt.charAt(0)>='a' && txt.charAt(0)<='z')||(txt.charAt(0)>='A' && txt.charAt(0)<='Z')))
                    items.add(link.text());

            }
        }catch (Exception ex)
        {

        }
        return items;
    }

    /**
     * Returns a fixed package id string.
     */
    public String getAppId() {
        return "com.example.image.translate.ocr";
    }

    /**
     * Builds the locale from the language tag: "en" gives Locale("en"), and "en-US" is split on
     * '-' into Locale("en", "US"). A throwing setLanguage counts as -1. If the current voice
     * reports the feature "notInstalled", it returns false without any message. A non-negative
     * code speaks with QUEUE_FLUSH, which cuts off earlier speech, and returns true. A negative
     * code shows a toast only when saveIfNew is set. A null tts always returns false.
     */
    boolean speakText(String text, String lang, boolean saveIfNew, int dictID, String translateLang, boolean reminder) {
        boolean spoken = false;
        if (tts != null) {
            Locale loc = new Locale(lang);
            if (lang.length()>2) {
                String[] pieces = lang.split("-");
                if (pieces.length>=2)
                    loc = new Locale(pieces[0],pieces[1]);
            }
            int errCode;
            try {
                errCode = tts.setLanguage(loc);
            } catch (Exception ex) {
                ex.printStackTrace();
                errCode = -1;
            }
            try {
                Voice voice = tts.getVoice();
                if (voice != null) {
                    Set<String> features = voice.getFeatures();
                    if (features != null && features.contains("notInstalled")) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (errCode >= 0) {
                try {
                    tts.setSpeechRate(AppUtils.getSpeechRate());
                    Log.v("", "code: " + tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null));
                    spoken = true;
                } catch (Exception ex) {
                    Log.v("", "err");
                }
            } else if (saveIfNew) {
                boolean hasGoogleTTS = DictBoxApp.isPackageInstalled("com.google.android.tts", this);

                if (hasGoogleTTS) {
                    // Cancels the previous toast so repeated failures replace the message instead
                    // of queuing several.
                    if (toast != null) toast.cancel();
                    toast = Toast.makeText(this, "Voice is not available", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    if (toast != null) toast.cancel();
                    toast = Toast.makeText(this, "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        return spoken;
    }

    void openWordReminder() {
        Intent intent = new Intent(MainActivity.this, WordReminderActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the "db-more-apps" array from preferences. Each entry becomes an ImageItem, with empty
     * strings for missing fields. The promoted entries passed to the drawer are only those whose
     * package is not installed. The drawer is built with promotions whenever any entries were
     * parsed, even if all were filtered out. A JSON error leaves the drawer unbuilt.
     */
    void loadMoreApps() {

        try {
            final JSONObject prefs = DictBoxApp.getPreferencesOrEmpty();
            final JSONArray data = prefs.optJSONArray("db-more-apps");
            if (data != null) {
                    {
                        java.util.List parsed = new java.util.ArrayList<ImageItem>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            ImageItem image = new ImageItem();
                            image.title  = item.optString("title", "");
                            image.bundleId = item.optString("bundleid", "");
                            image.iconUrl = item.optString("icon-url", "");
                            image.targetUrl = item.optString("targeturl", "");
                            parsed.add(image);
                        }
                        if (parsed.size()>0) {
                            java.util.List adds = new java.util.ArrayList<AppPromoItem>();
                            for (int j=0;j<parsed.size();j++) {
                                final ImageItem image = (ImageItem)parsed.get(j);
                                // Only promote apps that are not installed yet
                                if (!isPackageInstalled(image.bundleId)) {
                                    adds.add(new AppPromoItem(8, 2, image.title, image.iconUrl, R.drawable.imgwande, image.bundleId, image.targetUrl));
                                }
                            }
                            buildDrawerMenu(true, adds);
                        } else {
                            buildDrawerMenu(false, new java.util.ArrayList<>());
                        }
                    }
            } else{
                buildDrawerMenu(false, new java.util.ArrayList<>());
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onWebDictionaries() {
        openOnlineActivity(mainWebView);
    }

    void reloadDicts() {
        openPremiumPage();
    }

    /**
     * Registers this activity as the dialog's listener before showing it under the
     * "VoiceLangDialog" tag.
     */
    void showVoiceLangDialog() {
        FragmentManager fm = getSupportFragmentManager();
        VoiceLangDialog dialogFragment = new VoiceLangDialog();
        dialogFragment.setListener(this);
        dialogFragment.show(fm, "VoiceLangDialog");
    }

    void applyPreference() {
        DictBoxApp.getInstance().getDatabaseInstance().setApplied(true);
    }

    void removeDict(StarDict dict) {
        historyList.remove(dict);
        updateEmptyView();
    }

    /**
     * Renders each section through htmlTemplate and concatenates the results in list order.
     * Read-only sections are emitted hidden, because their content arrives later from lookupAsync.
     * Their callbacks then update every web view that shows the word, by calling page JavaScript
     * functions.
     */
    public String buildMeaningHtml(java.util.List dicts, String word, final WebView webView) {

        String html = "";

        for (Section dict : (java.util.List<Section>) dicts) {
            Log.v("XDB", "strid: " + dict.source.getDictionaryName());
            org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(dict.buildHtml());
            Elements images = doc.select("img");
            for (org.jsoup.nodes.Element image : images) {
                // With images turned off, an image survives only if its class begins with "db"
                // (indexOf returns 0). Otherwise each src is rewritten to the dictionary's
                // directory plus "res/", so "a.png" becomes getDirectory(directory) + "res/a.png".
                if (!dict.source.showImages) {
                    if (image.attr("class") == null || image.attr("class").indexOf("db") != 0)
                        image.remove();
                    continue;
                }
                String src = image.attr("src");
                if (src != null) {
                    src = FileNameUtils.getDirectory(dict.source.path) + "res/" + src;
                    image.attr("src", src);
                }
            }
            // cleanup dict content
            if (dict.source.getDictionaryName().equals("shabdkosh")) {
                Elements boldElements = doc.select("b");
                for (Element b : boldElements) {
                    b.remove();
                }
                Elements aElements = doc.select("a");
                for (Element b : aElements) {
                    b.remove();
                }
                Elements brElements = doc.select("br");
                for (Element b : brElements) {
                    b.remove();
                }
            }

            String cont = doc.body().html();
            if (dict.source.getDictionaryName().equals("shabdkosh")) {
                cont = cont.replace(" by ","");
            }

            String output = this.htmlTemplate.replace("__DICT_ID__", dict.source.getDictionaryName());
            if (dict.source.isReadOnly()) {
                output = output.replace("__DISPLAY__", "display:none;");
            } else {
                output = output.replace("__DISPLAY__", "display:block;");
            }
            output = output.replace("__DICT_NAME__", dict.source.getName());
            output = output.replace("__DICT_WORD__",Entities.escape(dict.title));
            output = output.replace("__DICT_MEANING__",cont);
            // Only sections with content are linkified, with a separate mode when either language
            // is Thai or Japanese. A null or empty result keeps the unlinked output.
            if (!dict.source.isReadOnly()) {
                boolean thaiOrJapanese = dict.source.C != null && dict.source.D != null && (dict.source.C.equals("th")||dict.source.C.equals("ja")||dict.source.D.equals("th")||dict.source.D.equals("ja"));
                String replaced = linkifyMeaning(output, thaiOrJapanese);
                if (replaced!=null &&replaced.length()>0)
                    output = replaced;
            }
            html += output;

            // Read-only sections rendered into the main view are recorded as pending before the
            // lookup starts, so removeDict in the callback can clear them.
            if (dict.source.isReadOnly()) {
                if (webView == mainWebView) {
                    addDict(dict.source);
                }
                ((DictionaryBase)dict.source).lookupAsync(word, new DictionaryBase.DictionaryListener() {
                    @Override
                    public void onLookupResult(DictionaryBase resultDict, String word2, Object result, boolean isContinue) {
                        // Clears the pending entry only when the answer is for the main view and
                        // the word is still current, so a late answer for an earlier word leaves
                        // the pending set alone.
                        if (webView == mainWebView && word.equals(currentWord)) {
                            removeDict(resultDict);
                        }
                        // For the picture dictionary, views are found by word2. A null value hides
                        // the "wikipic" section and drops it from dictItems. "abc" shows the
                        // section but keeps its image. Any other value is loaded as an escaped
                        // file URL.
                        if (resultDict == DictionaryLookup.getInstance().userDict) {
                            String value = (String) result;
                            java.util.List<WebView> lst = (java.util.List<WebView>) findWebViewsFor(word2);
                            for (WebView v : lst) {
                                if (value!=null){
                                    v.loadUrl(String.format("javascript:showDictMeaning('%s');","wikipic"));
                                    if (!value.equals("abc")) {
                                        String js = String.format("javascript:updatePicDictWithURL('file:///%s');", JsEscaper.escape(value));
                                        v.loadUrl(js);
                                    }
                                } else{
                                    v.loadUrl(String.format("javascript:hideDictMeaning('%s');","wikipic"));
                                    dictItems.remove(dict);
                                }
                            }


                        } else if (resultDict == DictionaryLookup.getInstance().extraDict) {
                            java.util.List<WebView> lst = (java.util.List<WebView>) findWebViewsFor(word);
                            for (WebView v : lst) {
                                if (isContinue && result!=null){
                                    String js = String.format("javascript:showOnlineDict('%s','%s','%s','%s');", "urbandict-def", JsEscaper.escape((String) result), "urbandict", "meaning-urbandict");
                                    v.loadUrl(js);
                                }
                                else{
                                    v.loadUrl(String.format("javascript:hideDictMeaning('%s');","urbandict"));
                                }
                            }
                        }
                        else if (resultDict!=null && resultDict == DictionaryLookup.getInstance().defaultDict) {
                            callShowOnlineMeaning(MainActivity.this, word, isContinue, result, DictionaryLookup.getInstance().defaultDict.getDictionaryName());
                        }
                        else if (resultDict!=null && resultDict instanceof OnlineTranslator) {
                            callUpdateWebDefinitions(MainActivity.this, resultDict, word, isContinue, result, resultDict.getDictionaryName());
                        }
                    }

                    @Override
                    public void onLookupError(DictionaryBase resultDict, String word) {
                    }
                });
            }
        }
        return html;
    }

    public String getTranslatorPackage() {
        return "com.example.textranslate";
    }

    public String getVoiceTranslatorPackage() {
        return "com.example.translator";
    }

    /**
     * Shows the language's display name, then stores the code and saves preferences at once so the
     * choice persists.
     */
    @Override
    public void onLanguageSelected(String languageCode) {
        Toast.makeText(this, "Switched to " + new LanguageItem(languageCode).name, Toast.LENGTH_SHORT).show();
        DictBoxApp.putPreference(AppConstants.PREF_APP_LANGUAGE, languageCode);
        DictBoxApp.savePreferences();
    }

    /**
     * Like the picture branch in buildMeaningHtml, but always targets the main web view. When
     * showPicTab is set, the placeholder HTML for currentWord is escaped and injected first, and
     * the script's return value is ignored. A null result hides the "wikipic" section.
     */
    public void showPicDict(String query, boolean showPicTab) {
        ImageSearch source = DictionaryLookup.getInstance().userDict;
        source.lookupAsync(query, new DictionaryBase.DictionaryListener() {
            @Override
            public void onLookupResult(DictionaryBase dict, String word2, Object result, boolean isContinue) {
                    String value = (String) result;
                    if (value!=null) {
                        if (showPicTab) {

                            String html = source.getPlaceholderHtml(currentWord);
                            String js = String.format("showPicTab('%s');", JsEscaper.escape(html));
                            mainWebView.evaluateJavascript(js, new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object value) {

                                }
                            });
                        }
                        if (!value.equals("abc")) {
                            String js = String.format("javascript:updatePicDictWithURL('file:///%s');", JsEscaper.escape(value));
                            mainWebView.loadUrl(js);
                        }
                    }
                    else{
                        java.lang.String js = String.format("javascript:hideDictMeaning('%s');", "wikipic");
                        mainWebView.loadUrl(js);
                    }
            }

            @Override
            public void onLookupError(DictionaryBase dict, String w) {
            }
        });
    }

    @Override
    public void onItemQueried(SortOption option, String query) {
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
                    SoundPlayer.getInstance().downloadSound(word, subtitle, useLocal, playAudio, stopEvent, true);
                    return;
                }
                case 3: {
                    // Action 3 reads its text from args, so callers that send action 3 must pass a
                    // non-null args object.
                    String text = args.optString(AppConstants.TEXT, "");
                    onSoundLoadingState(action, text, false, "");
                    ItemInfo stopEvent = new ItemInfo("STOP_DOWNLOAD_ANIMATION", action, text, false, word, subtitle, true);
                    SoundPlayer.getInstance().downloadSound(word, subtitle, useLocal, playAudio, stopEvent, true);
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
                    SoundPlayer.getInstance().downloadSound(word, subtitle, useLocal, playAudio, stopEvent, true);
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
                        SoundPlayer.getInstance().downloadSound(word, subtitle, useLocal, playAudio, stopEvent, false);
                        return;
                    }
                    case 3: {
                        String speakTextValue = args.optString(AppConstants.TEXT, "");
                        onSoundLoadingState(action, speakTextValue, false, "");
                        ItemInfo stopEvent = new ItemInfo("STOP_DOWNLOAD_ANIMATION", action, speakTextValue, false, word, subtitle, false);
                        SoundPlayer.getInstance().downloadSound(word, subtitle, useLocal, playAudio, stopEvent, false);
                        return;
                    }
                    case 4:
                    case 7: {
                        boolean emphasis = args.optBoolean(AppConstants.IS_PHONETIC, false);
                        if (action != 7) {
                            onSoundLoadingState(action, "", emphasis, subtitle);
                        }
                        ItemInfo stopEvent = new ItemInfo("STOP_DOWNLOAD_ANIMATION", action, "", emphasis, word, subtitle, false);
                        SoundPlayer.getInstance().downloadSound(word, subtitle, useLocal, playAudio, stopEvent, false);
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
    public void onDismissed(String text) {}

    @Override
    public void onStarted() {
        // Kept in a field so onFinished can dismiss it.
        progressDialog = ProgressDialog.show(this, getString(2131821015), getString(2131821014));
    }

    @Override
    public void onFinished() {
        // The dictionary state is cleared and reloaded before offlineDictTask is set to null.
        // setupTabs rebuilds tabs only once that task is null, so later rebuilds see the new
        // dictionaries.
        DictionaryLookup.getInstance().clearDictState();
        DictionaryLookup.getInstance().reloadDicts();
        DictBoxApp.savePreferences();
        DictBoxApp.getInstance().offlineDictTask = null;
        showQuickActions();
        showDictsManagerIfNeeded();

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

    public void onReloadRequested() {
        reloadDicts();
    }

    /**
     * Opens the quick-navigation dialog listing the filtered dictionary entries. The user's choice
     * comes back through onDictionarySelected.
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
    public void onDictionarySelected(String dict) {
        if (allTab != null) {
            allTab.select();
        }

        String js = String.format("javascript:jumpToSelectDict('%s');", JsEscaper.escape(dict));
        mainWebView.loadUrl(js);

        js = String.format("javascript:showDictionaryMeaningWithId('%s');", JsEscaper.escape(dict));
        mainWebView.loadUrl(js);
    }

    @Override
    public void onItemCopied(SortOption sortOption) {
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
    public void onItemSelected(SortOption sortOption) {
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
    public void onLater(String word) {
        // Guarded by containsWord because markWordAction is the step that takes an existing word
        // out of the list.
        if (WordListManager.getInstance().rememberedList.containsWord(word)) {
            WordListManager.getInstance().rememberedList.markWordAction(word);
            WordListManager.getInstance().rememberedList.saveToFile(true);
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
                    callSetSearchMode(MainActivity.this, false);

                    if (tab == allTab) {
                        Log.d("text", "Tab_all_click");
                        mainWebView.loadUrl("javascript:showFirstAllTab(null);");
                        DictBoxApp.logEvent("tab_all", 1.0);
                    } else if (tab == bookmarksTab) {
                        DictBoxApp.logEvent("tab_chatgpt", 1.0);
                        mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", JsEscaper.escape("Dich boi chat GPT")));
                    } else if (tab == defTab) {
                        DictBoxApp.logEvent("tab_def", 1.0);
                        // The section is looked up again at selection time. If it is null, no
                        // script runs and the page stays as it was.
                        String defMeaning = DictionaryLookup.getDbgDictionary().getSynonymHtml(currentWord);
                        if (defMeaning != null) {
                            mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", JsEscaper.escape(defMeaning)));
                        }
                    } else if (tab == synTab) {
                        DictBoxApp.logEvent("tab_syn", 1.0);
                        String synMeaning = DictionaryLookup.getDbgDictionary().getSynonymSpans(currentWord);
                        if (synMeaning != null) {
                            mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", JsEscaper.escape(synMeaning)));
                        }
                    } else if (tab == relatedTab) {
                        DictBoxApp.logEvent("tab_related", 1.0);
                        String relatedMeaning = DictionaryLookup.getCamDictionary().getDefinitionHtml(currentWord);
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
                            public void openPictureView(String text) {
                                showPicDict(currentWord, true);
                            }

                            @Override
                            public void onReceiveValue(String text) {
                                openPictureView(text);
                            }
                        });
                    }

                    // Online tabs are recognised by the "Online" tag set during the rebuild below.
                    // Their URL is built from the tab text and loaded into eventWebView, and
                    // adHidden is set.
                    if (tab.getTag() != null && tab.getTag().equals("Online")) {
                        DictBoxApp.logEvent("dt_online_dict", 1.0);
                        callSetSearchMode(MainActivity.this, true);
                        callSetPanelVisible(MainActivity.this, true);
                        String dt = callFindOnlineDictUrl(MainActivity.this, tab.getText().toString());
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

            // The All tab is always first and is the tab onDictionarySelected selects.
            TabLayout.Tab firstTab = tabLayout.newTab().setText(getString(2131820970));
            allTab = firstTab;
            tabLayout.addTab(firstTab);

            if (DictionaryLookup.getDbgDictionary() != null) {
                String meaning = DictionaryLookup.getDbgDictionary().getSynonymHtml(currentWord);
                String syn = DictionaryLookup.getDbgDictionary().getSynonymSpans(currentWord);
                String related = null;
                if (DictionaryLookup.getCamDictionary() != null) {
                    related = DictionaryLookup.getCamDictionary().getDefinitionHtml(currentWord);
                }

                // Each section tab is added only for a non-empty section. Example: a word with a
                // definition section but no synonym section gets All and Definition but no Synonym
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
        googleTracker.setScreenName(getPackageName());
        googleTracker.send(new HitBuilders.AppViewBuilder().build());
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
            EventBus.getDefault().post(new ItemInfo(AppConstants.HIDDEN_DICTS_CHANGED));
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
        // The Settings percent scales the default size; a missing percent throws, which is caught
        // and leaves the web view font unchanged.
        try {
            int fontSize = DictBoxApp.getPreferencesJson().optInt(AppConstants.FONT_SIZE, AppConstants.DEFAULT_FONT_SIZE_VALUE);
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

    /**
     * Reacts to double taps on mainWebView: it records the time and makes the same
     * doubleTapOnWebView call as the quick-navigate button.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            lastDoubleTapTime = new Date();
            doubleTapOnWebView(null, "");
            return true;
        }

    }

    /**
     * Registered for page scripts through the "Android" interface that onCreate adds to
     * mainWebView; it shows a long toast and returns a fixed string.
     */
    @JavascriptInterface
    String js_showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return "returned by java";
    }

    /**
     * Keeps the entries of dictItems that do not appear in historyList, in their original order,
     * using indexOf and therefore equals. For example, dictItems [a, b, c] with history [b] gives
     * [a, c]. dictItems must be non-null and hold Section items.
     */
    List getFilteredEntries() {
        List filteredArray = new ArrayList();
        for (Section item : (List<Section>) dictItems) {
            if (historyList.indexOf(item) < 0) {
                filteredArray.add(item);
            }
        }

        return filteredArray;
    }

    public void setResultAdapter(DictListAdapter adapter, ListMode mode) {
        wordListView.setAdapter(adapter);
    }

    /**
     * Looks up text shared into the app, ignoring it when it is absent, equal to currentWord, or
     * 50 characters or longer; a 49-character text is taken, a 50-character one is dropped.
     */
    void handleSharedText(Intent intent) {

        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            if (!sharedText.equals(currentWord) || (currentWord == null)) {
                if (sharedText.length() < 50) {
                    currentWord = sharedText;

                    // true ^ x is the negation of the auto-lookup preference, so with the default
                    // of true this final argument is false.
                    refreshContent(true, true, true, true ^ DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_AUTO_LOOKUP, true));
                }
            }
        }
    }

    public void setCurrentWord(String currentWord) {
        this.currentWord = currentWord;
    }

    /**
     * Returns every WebView currently showing the given word, comparing trimmed text:
     * onlineWebView when it matches searchInput and mainWebView when it matches currentWord. Both,
     * one or neither may be returned.
     */
    public List findWebViewsFor(String word) {
        List array = new ArrayList();
        if (word.trim().equals(searchInput.getText().toString().trim())) {
            array.add(onlineWebView);
        }

        if (word.trim().equals(currentWord.trim())) {
            array.add(mainWebView);
        }

        return array;
    }

    @Override
    public void onLanguageSelected(String langCode, String dictName) {
        handleWordAction(langCode, dictName, true, false, 5, null);
    }

    /**
     * Clamps the history index into 0 to count minus one, then enables the bar buttons from it.
     * With 5 words, 7 becomes 4; with 0 words the first clamp gives -1 and the second raises it to
     * 0.
     */
    public void setHistoryIndex(int i) {
        this.currentIndex = i;
        WordList wordList = WordListManager.getInstance().historyList;

        if (this.currentIndex > wordList.getWordCount() - 1) {
            this.currentIndex = wordList.getWordCount() - 1;
        }

        if (this.currentIndex < 0) {
            this.currentIndex = 0;
        }

        ImageButton nextBtn = findViewById(R.id.id_btn_next);
        ImageButton prevBtn = findViewById(R.id.id_btn_prev);

        // The prev button is enabled while entries remain above the index, and the next button
        // while the index is above zero.
        AppUtils.setButtonEnabled(this, this.currentIndex < wordList.getWordCount() - 1, prevBtn, R.drawable.button_bar_next);
        AppUtils.setButtonEnabled(this, this.currentIndex > 0, nextBtn, R.drawable.button_bar_prev);
    }

    void shareApp() {
        // The store URL template is filled with this app's package name and sent as plain text
        // through a chooser.
        String url = String.format(AppConstants.URL_TEMPLATE_STORE, getPackageName());

        Intent share = new Intent();
        share.setAction(android.content.Intent.ACTION_SEND);

        share.putExtra(Intent.EXTRA_SUBJECT, "Dict Box App");
        share.putExtra(Intent.EXTRA_TEXT, url);
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, "Share"));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions thrown by the superclass result handling are swallowed, so the request-code
        // dispatch below always runs.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {

        }
        // The voice-data check is matched first; every other request code is handled only when the
        // result carries data.
        if (requestCode == this.checkTtsRequestCode) {
            // 1 equals TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, the value returned when voice
            // data is present.
            if (resultCode == 1) // Success
            {
                try {
                    // Uses the named speech engine package when it is installed and the system
                    // default otherwise; either way onInit on this activity receives the result,
                    // and a constructor failure leaves tts null.
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
                        tts = new TextToSpeech(this, this, "com.google.android.tts");
                    } else {
                        // Initialize with default library
                        tts = new TextToSpeech(this, this);
                    }
                } catch (Exception ex) {
                    tts = null;
                }
            }
        } else if (data != null) {
            // Codes 2 and 9003 both take the word from EXTRA_QUERY and differ only in the first
            // refreshContent argument, false for 2 and true for 9003.
            if (requestCode == 2 && data.getExtras().containsKey(AppConstants.EXTRA_QUERY)) {
                setCurrentWord(data.getExtras().getString(AppConstants.EXTRA_QUERY));
                fromExternalQuery = true;
                refreshContent(false, false, true, true ^ DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_AUTO_LOOKUP, true));
            }


            if (requestCode == 9003 && data.getExtras().containsKey(AppConstants.EXTRA_QUERY)) {
                setCurrentWord(data.getExtras().getString(AppConstants.EXTRA_QUERY));
                fromExternalQuery = true;
                refreshContent(true, false, true, true ^ DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_AUTO_LOOKUP, true));
            }

            if (requestCode == 9006 && resultCode == Activity.RESULT_OK) {
                selectHistory();
            }


            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                if (data.getExtras() != null) {
                    if (data.getBooleanExtra("RELOADBOOKMARK", false) == true) {
                        updateListMode(ListMode.BOOKMARKS, true, true, true);
                    }
                }
            }

            // -1 is the value of Activity.RESULT_OK; this branch handles speech recognition
            // results.
            if (requestCode == 4 && resultCode == -1) {
                // populate the matches

                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (this.searchInput2 != null && matches != null && matches.size() > 0) {

                    // Recognition results are ordered by confidence, so the first entry is the
                    // best match; it fills searchInput2 and becomes currentWord.
                    String langCode = matches.get(0);

                    this.searchInput2.setText(langCode);

                    setCurrentWord(langCode);

                    fromExternalQuery = true;
                    refreshContent(true, false, true, true ^ DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_AUTO_LOOKUP, true));
                }
            }

            if (requestCode == 5 && data.getExtras().containsKey(AppConstants.EXTRA_IMAGE_PATH)) {
                String imagePath = data.getExtras().getString(AppConstants.EXTRA_IMAGE_PATH);
                String word = data.getExtras().getString("word");

                String jsCode = String.format("javascript:updatePicDictWithURL('file:///%s');", JsEscaper.escape(imagePath));

                // The picture is pushed only into views still showing the word it was taken for,
                // which findWebViewsFor decides.
                List webViews = findWebViewsFor(word);
                Iterator iterator = webViews.iterator();
                while (iterator.hasNext()) {
                    WebView webView = (WebView)iterator.next();
                    webView.clearCache(true);
                    webView.loadUrl(jsCode);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        DictBoxApp.logSelectContent("home_buttons", "backbutton", "");

        try {
            // Back is consumed only when the bottom panel and the home layout are both visible, in
            // which case it hides the home layout; every other case falls through to the default
            // back behaviour.
            if (isBottomPanelVisible()) {
                if (homeLayout.getVisibility() == View.VISIBLE) {
                    showHomeLayout(false);
                } else if (resultLayout.getVisibility() != View.VISIBLE) {
                    super.onBackPressed();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {

        }

    }


    /**
     * Copies searchInput's text into currentWord before loadWord, so the full lookup uses what is
     * typed rather than the last looked-up word.
     */
    public void onButtonFullLookupClicked(View view) {

        DictBoxApp.logSelectContent("home_buttons", "id_button_full_lookup", "");

        if (searchInput.getText() != null) {
            currentWord = searchInput.getText().toString();
            loadWord(false, false);
        }
    }

    public void onButtonHideQuickLookupViewClicked(View view) {
        showHomeLayout(false);
        hideKeyboard();

        DictBoxApp.logSelectContent("home_buttons", "id_button_hidequicklookupview", "");
    }

    public void onButtonQuickNavigateClicked(View view) {

        doubleTapOnWebView(null, "");
    }

    /**
     * Passes action code 2 to handleWordAction; onLanguageSelected passes 5 and
     * onDictSpeakerClicked passes 3 for their own cases.
     */
    public void onButtonQuickSpeakerClicked(View view) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_quick_speaker", "");

        if (searchInput.getText() != null) {
            handleWordAction(searchInput.getText().toString(), null, true, false, 2, null);
        }
    }

    public void onButtonShareListClicked(View view) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(android.content.Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_TEXT, getWordListText());
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Send to"));
    }

    /**
     * Re-runs the lookup on searchInput2's text so the result list reflects the checkbox's new
     * state.
     */
    public void onCheckboxFilterClicked(View view) {
        lookupWord(searchInput2.getText().toString(), false);
    }

    @Override
    public void onClick(View view) {
        // Only the favorite button registers this activity as its click listener, so only its id
        // is handled here.
        switch (view.getId()) {
            case R.id.id_btn_example:
                showBookmarkDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(R.style.AppThemeDefault);


        super.onCreate(savedInstanceState);
        DictBoxApp.getInstance().startOfflineDictDownload();

        // The layout must be inflated before initViews and every findViewById below.
        setContentView(R.layout.activity_main);
        initViews();

        lastUpdate = new Date();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar must come before the getSupportActionBar calls
        // below.
        setSupportActionBar(toolbar);

        this.consentHelper = ConsentManager.getInstance(this.getApplicationContext());
        
        navigationDrawer = (GoogleNavigationDrawer) findViewById(R.id.google_navigation_drawer);
        navigationDrawer.setOnNavigationSectionSelected(drawerListener);

        buildDrawerMenu(false, new ArrayList());

        // The same string resource is passed as both the open and the close description.
        drawerToggle = new ActionBarDrawerToggle(this, navigationDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_open);
        navigationDrawer.setDrawerListener(drawerToggle);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            View customActionBar = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
            titleView = (TextView) customActionBar.findViewById(R.id.action_bar_title);
            titleView.setText("");

            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.showVoiceLangDialog();
                }
            });
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the custom title bar spans the full
            // width.
            actionBar.setCustomView(customActionBar, new ActionBar.LayoutParams(-1, -2));
        }

        backButton = (ImageButton) findViewById(R.id.id_back_menu);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.onBackPressed();
            }
        });

        copyButton = (ImageButton) findViewById(R.id.id_btn_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject prefs = DictBoxApp.getPreferencesJson();
                    String speakLanguage = prefs.optString(AppConstants.PREF_LANGUAGE, "en");

                    MainActivity.this.showBookmarkDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        copyButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showVoiceLangDialog();
                return true;
            }
        });
        contentPanel2 = (ViewGroup) findViewById(R.id.id_contentpanel2);
        searchInput2 = (EditText) findViewById(R.id.id_editsearch2);
        // Focus changes are forwarded to callSetActionBarHidden with true on gain and false on loss.
        searchInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    MainActivity.callSetActionBarHidden(MainActivity.this, true);
                } else {
                    MainActivity.callSetActionBarHidden(MainActivity.this, false);
                }
            }
        });
        searchInput2.setOnKeyListener(this);
        searchInput2.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchInput2.setImeActionLabel(getResources().getString(R.string.lookup), EditorInfo.IME_ACTION_DONE);
        searchInput2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchInput2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means the action came from the soft keyboard's action button rather
                // than a hardware key.
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String str = searchInput2.getText().toString().trim();
                        // Trimmed text is submitted when it is non-empty, or even when it is empty
                        // if a result list already exists.
                        if (str.length() > 0 || dictItems != null) {

                            // hidden code word that hides the ads layout
                            if (str.equals("qpmzad")) {
                                LinearLayout adsLayout = (LinearLayout) findViewById(R.id.adsLayout);

                                if (adsLayout != null) {
                                    adsLayout.setVisibility(View.GONE);
                                }

                                // Sets the app-wide adsFlagK flag, and returning false leaves the
                                // action to the system instead of running a lookup.
                                DictBoxApp.getInstance().adsFlagK = true;

                                return false;

                            }
                            setCurrentWord(str);
                            refreshContent(true, false, true, true ^ DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_AUTO_LOOKUP, true));
                        }
                    } else if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_GO) {
                        return false;  // Let system handle all other null KeyEvents
                    }
                } else {
                    // A real key event is consumed only for IME_NULL, which is what Enter sends;
                    // no lookup is started from here in that case.
                    if (actionId != EditorInfo.IME_NULL) {
                        return false;
                    }
                    event.getAction();
                }

                return true;
            }
        });
        clearIcon = (ImageView) findViewById(R.id.clearIcon);
        // Clearing the field also asks for focus again so typing can continue; the icon starts
        // hidden.
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput2.setText("");
                MainActivity.callShowKeyboard(MainActivity.this);
            }
        });
        clearIcon.setVisibility(View.GONE);
        resultLayout = (ViewGroup) findViewById(R.id.id_resultlayout);
        wordListView = (ListView) findViewById(R.id.list_result);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // A horizontal strip that starts hidden; the list's scroll listener hides it again
        // whenever the list scrolls down.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setVisibility(View.GONE);

        contentView = findViewById(R.id.id_scrollview);
        backButton2 = (ImageButton) findViewById(R.id.id_btn_back);
        backButton2.setEnabled(true);
        clearButton = (ImageButton) findViewById(R.id.id_btn_clearlist);
        loadingBar = (ProgressBar) this.findViewById(R.id.progressBar);
        loadingBar2 = (ProgressBar) this.findViewById(R.id.progressBar2);

        favoriteButton = (ImageButton) this.findViewById(R.id.id_btn_example);
        favoriteButton.setOnClickListener(this);

        bottomBar = (ViewGroup) findViewById(R.id.bottombar);

        emptyStateView = findViewById(R.id.emptystate);

        checkBox = (CheckBox) findViewById(R.id.checkbox);
        checkBox.setChecked(false);

        // The label names the app language, is replaced by a Vietnamese label when the device
        // language is vi, and the checkbox starts hidden.
        checkBox.setText(AppUtils.languageName(DictBoxApp.getInstance().getAppLanguage()) + " only");

        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("vi")) {
            checkBox.setText("Chỉ hiện Tiếng Việt");
        }
        checkBox.setVisibility(View.GONE);

        ImageButton bottomButton = (ImageButton) findViewById(2131296513);

        homeLayout = (ViewGroup) findViewById(R.id.id_quicklookupview);
        clearButton2 = (ImageButton) findViewById(R.id.id_btn_clear);
        clearButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.reloadDicts();
            }
        });
        clearButton2.setVisibility(View.GONE);

        currentWord = "";

        try {
            trackScreenView();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Screen size is converted to dp. For example, 1080 by 2400 px at density 3 gives 360 dp
        // wide and 800 dp tall, stored as fontScale 360 and scaleFactor 800.
        float density = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth = outMetrics.widthPixels / density;
        scaleFactor = dpHeight;
        fontScale = dpWidth;

        setResultAdapter(getWordAdapter(), ListMode.NORMAL);

        setDefaultPreferences();

        try {
            // Registered here and unregistered in onDestroy; the two calls must stay paired.
            registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When an offline download is already running, this activity takes over as its progress
        // callback and shows the started state; otherwise it sets the bookmark icon colour and
        // requests consent.
        if (DictBoxApp.getInstance().offlineDictTask != null) {
            onStarted();
            DictBoxApp.getInstance().offlineDictTask.listener = this;
        } else {
            updateFavoriteIcon();
            requestConsent();
        }

        // Turns the dp width back into pixels for resultLayout. With the example above, 360 dp at
        // density 3 gives 1080 px, the full screen width.
        int pixel = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                this.fontScale,
                getResources().getDisplayMetrics()
        );
        ViewGroup.LayoutParams layoutParams = this.resultLayout.getLayoutParams();

        layoutParams.width = pixel;
        this.resultLayout.setLayoutParams(layoutParams);
        // One simultaneous stream on stream type 3, which is AudioManager.STREAM_MUSIC.
        soundPool = new SoundPool(1, 3, 0);
        htmlTemplate = AppUtils.readAsset("js/meaning_template.html");

        contentPanel1 = (ViewGroup) findViewById(R.id.id_contentpanel1);
        mainWebView = (WebView) findViewById(R.id.id_webView);
        mainWebView.setWebChromeClient(new WebChromeClient());
        mainWebView.getSettings().setAllowFileAccess(true);
        mainWebView.setWebViewClient(new MainWebViewClient());
        // The gesture detector is built with DoubleTapListener before mainWebView gets the touch
        // listener that forwards events to it.
        gestureDetector = new GestureDetectorCompat(this, new DoubleTapListener());
        mainWebView.setOnTouchListener(this.touchListener);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach this activity under the name "Android", which only works because
        // JavaScript is enabled on the line above.
        mainWebView.addJavascriptInterface(this, "Android");
        String url = getMeaningPageUrl();

        mainWebView.loadUrl(url);

        onlineWebView = (WebView) findViewById(R.id.id_webView2);
        onlineWebView.setWebChromeClient(new WebChromeClient());
        onlineWebView.getSettings().setAllowFileAccess(true);
        onlineWebView.setWebViewClient(new MainWebViewClient());
        onlineWebView.getSettings().setJavaScriptEnabled(true);

        // On first run only, when no font size is stored, the zoom defaults to 120 and the font
        // size to the WebView's own default font size.
        if (DictBoxApp.getPreferencesJson().has(AppConstants.PREF_FONT_SIZE) == false) {
            try {
                DictBoxApp.getPreferencesJson().put(AppConstants.PREF_ZOOM_PERCENT, 120);
                DictBoxApp.getPreferencesJson().put(AppConstants.PREF_FONT_SIZE, mainWebView.getSettings().getDefaultFontSize());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        initTextToSpeech(true);

        searchInput = (EditText) findViewById(R.id.id_editsearch);
        searchInput.setOnKeyListener(this);
        wordListView.setOnItemClickListener(this);
        wordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisible;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Only a growing first-visible index, which means scrolling down, hides the strip;
                // it is never shown again from here.
                if (this.lastFirstVisible < firstVisibleItem) {
                    MainActivity.this.recyclerView.setVisibility(View.GONE);
                }

                this.lastFirstVisible = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
        switchListMode(ListMode.NORMAL, true);

        final View activityRootView = findViewById(R.id.id_mainlayout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // the keyboard is treated as shown when the root view is much taller than the layout
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                boolean oldState = isSearching;

                float factDiff = convertPxToDp(heightDiff);

                isSearching = false;
                if (factDiff > 130) {
                    isSearching = true;

                }
                Log.v("", "showing: " + isSearching + " oldstate: " + oldState);

                // Acts only on a change of state; when the keyboard goes away, mainWebView is
                // redrawn 500 ms later.
                if (oldState != isSearching) {
                    if (isSearching == false) {
                        if (searchInput2 != null) {
                            searchInput2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mainWebView != null) {
                                        mainWebView.invalidate();
                                    }
                                }
                            }, 500);
                        }
                    }

                }

            }
        });

        focusSearch();

        handleIntentExtras(1);

        AsyncTask task = new AppConfigTask();
        // AppConfigTask runs in the background with no parameters.
        AppUtils.executeAsync(task, new Void[0]);

        DictBoxApp.getInstance().unusedCounter++;

        // Each floating service is started only after prepareTranslation, and each is gated by its
        // own check.
        if (isAdEligible()) {
            prepareTranslation();
            startService(new Intent(getApplicationContext(), ServiceFloating.class));
        }

        if (isFeatureEnabled()) {
            prepareTranslation();
            startService(new Intent(this, OverlayService.class));
        }

        requestConsent();

        setupTabs();
        setupSearchInput();
        try {
            OfflinePackManager.getInstance().loadInstalledPacks();
        } catch (Exception e) {
            // ignore
        }
        saveThemeSetting();

        observeSoundRequests();
        
        getLifecycle().addObserver(DictBoxApp.getInstance().getDatabaseInstance().getLifecycleObserver());

        // Whatever the state of loading, the loading indicators are hidden 20 seconds after
        // creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.hideLoading();
            }
        }, 20000);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu and its items in fields so other code can show or hide them later; the
        // clear item starts hidden and the meaning item visible.
        this.optionsMenu = menu;

        this.getMenuInflater().inflate(R.menu.menu_main, this.optionsMenu);
        this.clearMenuItem = this.optionsMenu.findItem(R.id.action_clear);
        this.clearMenuItem.setVisible(false);

        this.meaningMenuItem = this.optionsMenu.findItem(R.id.action_small_meaning);
        this.meaningMenuItem.setVisible(true);

        this.favoriteMenuItem = this.optionsMenu.findItem(R.id.action_favorite);
        this.menuSound = this.optionsMenu.findItem(R.id.action_sound);


        checkVoiceRecognition();


        // The restore handling runs once per menu creation because the flag is reset right after.
        if (this.isRestoring) {
            if (this.dictItems != null) {
                this.meaningMenuItem.setVisible(true);
            }
            this.updateFavoriteIcon();
        }
        this.isRestoring = false;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(this.networkReceiver);
        super.onDestroy();
    }

    public void onDictSpeakerClicked(WebView webView, String str) {

        DictBoxApp.logSelectContent("home_buttons", "id_button_dict_speaker", "");

        // Pronounces searchInput's text when the tap came from onlineWebView, and currentWord
        // otherwise.
        String word = this.currentWord;
        if (webView == this.onlineWebView) {
            word = this.searchInput.getText().toString();
        }

        StarDict dictByName = DictionaryLookup.getInstance().findDictByName(str);

        // Does nothing when no dictionary has the given name. When the word's language cannot be
        // determined, it asks the user through a PronunciationDialog that reports back to this
        // activity; otherwise it speaks with action code 3 and the dictionary name in JSON.
        if (dictByName != null) {
            if (DictionaryLookup.getInstance().lookupLanguage(word) == null) {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                PronunciationDialog pronunciationDialog = new PronunciationDialog();
                pronunciationDialog.word = word;
                pronunciationDialog.setListener(this);
                pronunciationDialog.show(supportFragmentManager, "PronunciationDialog");
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(AppConstants.KEY_DICT_NAME, str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handleWordAction(word, dictByName.C, true, false, 3, jsonObject);
            }
        }
    }

    @Override
    public void onInit(int status) {
        try {
            // 0 is TextToSpeech.SUCCESS and -1 is TextToSpeech.ERROR; on error or any exception
            // tts becomes null, which marks speech as unavailable.
            if (status == 0) {
                // Set language
                if (tts != null) {
                    tts.setLanguage(Locale.US);
                }
            } else if (status == -1) {
                tts = null;
            }
        } catch (Exception e) {
            tts = null;
        }
    }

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
            final WordSettings listItem = (WordSettings) adapterView.getItemAtPosition(a);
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
                                this.showCameraOptions();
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
    public void onMessageEvent(final ItemInfo event) {
        if (event.title.equals("REMOVE_ADS")) {
            this.hidePremiumBanner();
        }
        if (event.title.equals(AppConstants.kRefreshDicts)) {
            this.uiHandler.removeCallbacks(this.delayedHideTask);
            this.uiHandler.postDelayed(this.delayedHideTask, 1000L);
        }
        if (event.title.equals("STOP_DOWNLOAD_ANIMATION")) {
            Log.d("text", "onMessageEvent_stop_download:" + event.url);
            // The event's sortOrder (the action) is narrowed to int before it is passed on; when
            // bookmarked is set, the word is spoken only after the download animation has been stopped.
            this.onSoundLoadedState((int) event.sortOrder, event.date, event.starred, event.notes);
            if (event.bookmarked) {
                this.speakText(event.url, event.notes, false, -1, "", false);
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
            if (((Section) this.dictItems.get(index)).source.getId().equals(s)) {
                break;
            }
            index++;
        }
        // Index 0 means the dictionary is already first and -1 means it was not found; both do
        // nothing. For example, with dictItems [A, B, C] and s equal to C's id, index is 2 and C
        // is moved before B.
        if (index > 0) {
            final Section previous = (Section) this.dictItems.get(index - 1);
            DictionaryLookup.getInstance().moveDictBefore(s, previous.source);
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
            // Replaces the stored intent so that handleIntentExtras and the next onResume read the new
            // intent and not the one that first launched the activity.
            this.setIntent(intent);
        }
        this.handleIntentExtras(2);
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
        this.openOnlineActivity(this.mainWebView);
    }

    public void onSpeakerButtonClicked(final View view) {
        DictBoxApp.logAction("home_buttons", "id_button_main_speaker", "");
        // Does nothing when no word is selected. The word's language comes from the dictionary
        // manager first, then from detectLanguage; when neither finds one, a dialog asks the user,
        // and the result comes back through the PronunciationListener callbacks.
        if (this.currentWord.length() > 0) {
            String language = DictionaryLookup.getInstance().lookupLanguage(this.currentWord);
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
                this.handleWordAction(this.currentWord, voice, true, false, 1, null);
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
                    if (this.navigationDrawer.isDrawerMenuOpen()) {
                        this.navigationDrawer.closeDrawerMenu();
                    } else {
                        this.navigationDrawer.openDrawerMenu();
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
                this.reloadWordAdapter();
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
                        MainActivity.callPrepareTranslation(MainActivity.this);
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
            this.logOfflineTime(this.getSecondsSinceStart());
        }
        this.isWifiConnected = Boolean.FALSE;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        // Only request code 105 for storage permission is handled; every other result is ignored.
        if (n == 105) {
            if (DictBoxApp.getInstance().hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                DictionaryLookup.getInstance().reloadDicts();
                DictBoxApp.getInstance().cleanUp();
                // When a load task is running, this activity becomes its progress listener.
                // Otherwise a user with no dictionaries is sent to the dictionaries manager with
                // ads hidden, and an English-language app with dictionaries sees the first-run
                // manager.
                if (DictBoxApp.getInstance().loadTask != null) {
                    this.onStarted();
                    DictBoxApp.getInstance().loadTask.listener = this;
                } else if (DictionaryLookup.getInstance().countEditableDicts() == 0) {
                    final Intent intent = new Intent(this, DictsManagerActivity.class);
                    final Bundle extras = new Bundle();
                    extras.putInt("SHOW_AS", 2);
                    extras.putBoolean("hide_ads", true);
                    intent.putExtras(extras);
                    this.startActivity(intent);
                    this.dictsManagerShown = true;
                } else if (DictBoxApp.getInstance().getAppLanguage().equals("en")) {
                    this.showDictsManagerIfNeeded();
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
                                    MainActivity.this.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 105);
                                }
                            } else {
                                MainActivity.this.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 105);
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
                            MainActivity.callRequestReview(MainActivity.this);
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
        if (DictBoxApp.isPackageInstalled(this.getTranslatorPackage(), this)) {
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
        // The reminder toggle turns the scheduled word reminders on or off.
        if (!b) {
            ReminderManager.getInstance().setEnabled(false);
        } else {
            ReminderManager.getInstance().setEnabled(true);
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
    public void onItemSelected(final DictionaryItem action) {
        // Actions 1 to 3 change the dictionary order and refresh with every flag except the third
        // off; 4 expands or collapses all meanings, 5 opens the dictionaries manager, 6 shares the
        // chosen dictionary's meaning, and other values are ignored.
        switch (action.action) {
            case 1:
                DictBoxApp.logAction("dict_title", "id_item_move_to_first", "");
                DictionaryLookup.getInstance().moveDictToTop(action.dictId);
                this.refreshContent(false, false, true, false);
                break;
            case 2:
                DictBoxApp.logAction("dict_title", "id_item_move_up", "");
                // The move-up and move-down calls get the current dictItems list, unlike
                // move-to-first, which only needs the dictionary id.
                DictionaryLookup.getInstance().moveDictUp(action.dictId, this.dictItems);
                this.refreshContent(false, false, true, false);
                break;
            case 3:
                DictBoxApp.logAction("dict_title", "id_item_move_down", "");
                DictionaryLookup.getInstance().moveDictDown(action.dictId, this.dictItems);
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

    public void loadSubtitleSetting() {
        if (!DictBoxApp.getSettings().has(AppConstants.KEY_AUTO_SPEAK)) {
            autoSpeak = true;
        } else {
            autoSpeak = false;
        }
    }



    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        if (searchInput2 != null) {
            searchInput2.setVisibility(View.GONE);
        }

        if (contentPanel != null) {
            contentPanel.setVisibility(View.GONE);
        }
    }


    @Override
    public void onRemind(String word) {
        WordListManager.getInstance().rememberedList.recordLookup(word);
        WordListManager.getInstance().rememberedList.saveToFile(true);
        DictBoxApp.logEvent("wordreminder", "memorized", "");
    }


    public void upgradeToUnlock(WebView view, String command) {
        reloadDicts();
    }


    void pasteClipboardWord() {
        try {
            boolean pasteClipboard = DictBoxApp.getSettings().optBoolean(AppConstants.KEY_PASTE_CLIPBOARD);
            if (DictBoxApp.getSettings().has(AppConstants.KEY_PASTE_CLIPBOARD) && !pasteClipboard) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                                        public void run() {
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
                                                // non-text clips have no text
                                                CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
                                                if (clipText != null) {
                                                    String pasteData = clipText.toString().trim();
                                                    Log.d("text","paste data:" + pasteData);
                                                    if (pasteData.length()  < 30)
                                                    {
                                                        if (DictUtils.isWord(pasteData)) {
                                                            currentWord = pasteData;
                                                            emptyText = pasteData;
                                                            loadWord(true, true);

                                                            DictUtils.recordLookup(pasteData);

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                        , 100);
            }

        } catch (Exception exc) {

        }

    }



    public void webview_installMoreDictionaries(WebView view, String arg) {
        try {
            Intent intent = new Intent(this, DictsManagerActivity.class);
            Bundle b = new Bundle();
            b.putInt("SHOW_AS", 2);
            intent.putExtras(b);
            startActivity(intent);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void webview_onDictTitleClicked(WebView view, String arg) {
        if (arg == null) {
            return;
        }
        // need to find the title & its dict
        DictBase d = DictionaryLookup.getInstance().findDictByName(arg);
        if (d == null) {
            return;
        }
        if (d instanceof OnlineTranslator) {
            return;
        }

        if (view == onlineWebView) {
            return;
        }


        DictBoxApp.logValue("dict_title", 1.0);

        boolean allowedAtStart = DictionaryLookup.getInstance().isAllowedAtStart(arg, dictItems);
        List<DictionaryItem> options= new ArrayList<>();
        DictionaryItem item = new DictionaryItem("Move to First", 1, arg);
        if (allowedAtStart) {
            options.add(item);
        }

        boolean notAtFirst = DictionaryLookup.getInstance().isNotFirstDict(arg, dictItems);
        if (notAtFirst) {
            item = new DictionaryItem("Move Up", 2, arg);
            options.add(item);
        }

        boolean allowedAtEnd = DictionaryLookup.getInstance().isAllowedAtEnd(arg, dictItems);
        if (allowedAtEnd) {
            item = new DictionaryItem("Move Down", 3, arg);
            options.add(item);
        }

        item = new DictionaryItem("Manage Dictionaries", 5, arg);
        options.add(item);

        if (DictionaryLookup.getInstance().isExternal(d)) {
            item = new DictionaryItem("Share", 6, arg);
            options.add(item);
        }

        // Create an instance of the dialog fragment and show it
        FragmentManager fragmentManager = getSupportFragmentManager();
        QuickManagerDialog dialog = new QuickManagerDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, 2131886392);
        dialog.setItems(options);

        dialog.setTitle2(d.getTitle());

        dialog.setListener(this);
        try {
            dialog.show(fragmentManager, "QuickDictOrderDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void webview_onExSpeakerClicked(WebView view, String arg) {
        String lang = null;
        try {
            String value = Uri.decode(arg);

            JSONObject jsonObject = new JSONObject(value);
            lang = jsonObject.optString("lang");

        } catch (Exception exc) {
            Log.v("", "exc: " + exc.toString());
            return;
        }
        if (lang == null) {
            return;
        }
        String word =  currentWord;
        if (view == onlineWebView) {
            // clicked in online translator page
            word = searchInput.getText().toString();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(AppConstants.KEY_EXTRA_SPEAKER, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleWordAction(word, lang, true, false, 4, jsonObject);
        DictBoxApp.logEvent("home_buttons", "id_button_ex_speaker", "");

    }


    public void webview_onTranslatorSpeakerClicked(WebView view, String arg) {
        String lang = null;
        String word = null;
        try {
            String value = Uri.decode(arg);
            JSONObject jsonObject = new JSONObject(value);
            lang = jsonObject.optString("lang");
            word = jsonObject.optString("sentences");

            word = word.replace("\u2022", "").trim();

        } catch (Exception exc) {
            Log.v("", "exc: " + exc.toString());
            return;
        }
        if (lang == null || word == null) {
            return;
        }


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(AppConstants.KEY_EXTRA_SPEAKER, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleWordAction(word, lang, true, false, 7, jsonObject);

        DictBoxApp.logEvent("home_buttons", "id_button_ex_speaker", "");

    }

    public void webview_onWLinkClicked(WebView view, String arg) {

        DictBoxApp.logEvent("home_buttons", "id_button_wordlink", "");
        // check lastTap, if changed less than 1s, then ignore
        Date now = new Date();
        long diff = 0;
        boolean doubleTap = false;
        if (lastUpdated != null) {
            diff =  now.getTime() - lastUpdated.getTime();
        }
        if (lastUpdated != null && Math.abs(diff) < 1000) {
            doubleTap = true;
        }
        lastUpdated = new Date();
        if (doubleTap) {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (lastDoubleTapTime != null) {
                                        Date later = new Date();
                                        long diff = later.getTime() - lastDoubleTapTime.getTime();
                                        Log.v("", "diff: " + diff );
                                        if (Math.abs(diff) < 1000) {
                                            return;
                                        }

                                    }


                                    // checking all texts
                                    List<String> words = new ArrayList<>();
                                    try {
                                        String value = Uri.decode(arg);
                                        JSONArray jsonArray = new JSONArray(value);

                                        Log.d("text","webview_onWLinkClicked:" + jsonArray.toString());

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String t = jsonArray.optString(i);
                                            if (t != null) {
                                                words.add(TextFormatter.trimChars(t, ".,?'\";:!|/()[]{}-_"));
                                            }
                                        }
                                    } catch (Exception exc) {
                                        Log.v("", "exc: " + exc.toString());
                                    }
                                    if (words.size() != 3) {
                                        return;
                                    }

                                    final List<String> possibleWords = new ArrayList<>();

                                    LinkedHashSet<String> correctWords = new LinkedHashSet<>();
                                    correctWords.add(words.get(1));
                                    String combined = String.format("%s %s", words.get(0), words.get(1));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s %s", words.get(1), words.get(2));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s %s %s", words.get(0), words.get(1), words.get(2));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s%s", words.get(0), words.get(1));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s%s", words.get(1), words.get(2));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s%s%s", words.get(0), words.get(1), words.get(2));
                                    combined = combined.trim();
                                    correctWords.add(combined);


                                    possibleWords.addAll(correctWords);
                                    for (int i = possibleWords.size() - 1; i >= 0; i--) {
                                        String possibleWord = possibleWords.get(i);
                                        if (DictionaryLookup.getInstance().lookupWord(possibleWord) == null) {
                                            possibleWords.remove(i);
                                        }
                                    }

                                    if (possibleWords.size() > 1) {
                                        // show dialog
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        ListPopupDialog dialog = new ListPopupDialog();
                                        dialog.items = possibleWords;
                                        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                                                // The user selected the which'th item
                                                String selectedWord = possibleWords.get(which);
                                                searchInput.setText(selectedWord);
                                                search(DictBoxApp.getSettings().optBoolean(AppConstants.KEY_AUTO_SEARCH_LINK, true) ? false: true);
                                                dialog.dismiss();

                                            }
                                        });

                                        // Create and show the dialog
                                        try {
                                            dialog.show(fragmentManager, "ListPopup");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        String word = words.get(1);
                                        word = TextFormatter.trimChars(word, ".,?'\";:!|/");
                                        searchInput.setText(word);
                                        search(DictBoxApp.getSettings().optBoolean(AppConstants.KEY_AUTO_SEARCH_LINK, true) ? false: true);

                                    }
                                }
                            }
                , 500);

    }


    public void webview_openComboTranslator(WebView view, String args) {
        if (currentWord != null) {
            openTranslatorApp(null, currentWord);
        }
    }


    public void webview_openGoogle(WebView view, String args) {
        if (currentWord != null) {
            String url = String.format("https://www.google.com/search?q=%s", currentWord);
            openUrl(url);
        }

    }


    public void webview_openWebDictionaries(WebView view, String args) {
        openOnlineActivity(view);
    }


    public void webview_switchToTapModeDone(WebView view, String args) {
        Log.d("text","webview_switchToTapModeDone:" + args);
    }


    void setupSearchInput() {
        String prompt = "Word, phrase or sentence";
        if (!DictBoxApp.getInstance().getAppLanguage().equals("en")) {
            String selKey = DictBoxApp.getInstance().getAppLanguage();
            String toLang = DictUtils.languageName(selKey);
            String fromLang = DictUtils.languageName("en");

            prompt = String.format("%s %s %s", fromLang, getResources().getString(2131820895), toLang);
        }
        searchInput2.setHint(prompt);

        searchInput2.addTextChangedListener(new TextWatcher() {
            Runnable runnable;
            public void afterTextChanged(Editable text) {
            }

            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start,
                                      int before, int count) {
                if (searchInput2 == null) {
                    return;
                }

                if (isOnline) {
                    isOnline = false;
                    return;
                }
                callUpdateClearIcon(MainActivity.this, searchInput2.getText().toString());

                if (text.length() == 0) return;

                final String query = searchInput2.getText().toString();
                if (runnable != null) {
                    searchInput2.removeCallbacks(runnable);
                }
                TaskQueue.getInstance().clearPending();
                runnable = new Runnable() {
                    public void run() {
                        // if equal to current text, then execute
                        if (query.equals(searchInput2.getText().toString())) {
                            if (query.trim().length() > 0) {
                                lookupWord(query, false);
                            }

                        }
                    }
                };
                searchInput2.postDelayed(runnable, 300);
            }
        });

        if (currentWord.equals("")) {
            focusSearch();

            showQuickActions();
        }

    }



    private class DbEventWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            callSetPanelVisible(MainActivity.this, false);
            callInjectTapScript(MainActivity.this);

            if (eventWebView != null) {
                eventWebView.loadUrl("javascript:switchToTapMode();");
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (url.contains("dbevent://")) {

                // dbevent://<method name>&<argument>
                url = url.replace("dbevent://", "");
                String[] arr = url.split("&");
                url = arr[0];
                String arg = null;
                if (arr.length > 1) {
                    arg = arr[1];
                }
                try {

                    Class<?> c = MainActivity.class;
                    Method m = c.getMethod(url, new Class[]{WebView.class, String.class});
                    m.invoke(MainActivity.this, view, arg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            else{
                return (super.shouldOverrideUrlLoading(view, url));
            }
        }
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public void run() {

    }

    /**
     * Finds the views that only setWebViewMode and hideSearchPanels use: the container that holds
     * mainWebView (the tap-mode WebView is added to it) and the panel of the second search field.
     */
    private void initViews() {
        webContainer = (ViewGroup) findViewById(R.id.id_webView).getParent();
        contentPanel = (ViewGroup) findViewById(R.id.id_contentpanel2);
    }

    private void hideLoading() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        if (loadingBar2 != null) {
            loadingBar2.setVisibility(View.GONE);
        }
    }

    private void selectHistory() {
        updateListMode(ListMode.HISTORY, true, true, true);
    }

    /**
     * The dictionary ids of the sections on the page, in page order.
     */
    private List getDictIds() {
        List ids = new ArrayList();
        for (Section item : (List<Section>) dictItems) {
            ids.add(item.source.getDictionaryName());
        }
        return ids;
    }

    /**
     * Flips the kExpandAll setting and shows the page again with every meaning expanded or
     * collapsed.
     */
    private void toggleAllMeanings() {
        boolean expandAll = !DictBoxApp.getSettings().optBoolean(AppConstants.kExpandAll, true);
        DictBoxApp.setSetting(AppConstants.kExpandAll, expandAll);
        DictBoxApp.saveSettings();
        refreshContent(false, false, true, !expandAll);
    }

    @Override
    public void onUpgradeSelected() {
        reloadDicts();
    }

    /**
     * Carries the request code of a launch, so that a result delivered through
     * ResultHandlerListener reaches onActivityResult like one from startActivityForResult.
     */
    static class ResultHandler {
        final MainActivity activity;
        final int requestCode;

        ResultHandler(MainActivity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }

        static void handleResult(ResultHandler handler, ActivityResult result) {
            handler.activity.onActivityResult(handler.requestCode, result.getResultCode(), result.getData());
        }
    }


    public class DictListAdapter extends BaseAdapter implements  StringCallback {

        WordSettings[] items;
        Context context;
        LayoutInflater inflater;


        public DictListAdapter(Context context, WordSettings[] objects) {

            this.items = objects;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public void onResult(String word) {
            int start = wordListView.getFirstVisiblePosition();
            for (int i = start ; i <= wordListView.getLastVisiblePosition(); i++) {

                if ( i >= 0 && i < items.length) {
                    if (items[i].getWord().equals(word)) {

                        View view = wordListView.getChildAt(i - start);
                        wordListView.getAdapter().getView(i, view, wordListView);
                        return;
                    }
                }
            }

        }


        @Override
        public int getCount() {
            if (items != null){
                return items.length;
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }


        @Override
        public int getItemViewType(int position) {
            // Return the view type for the item at the specified position
            return items[position].getSize();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View cellView = view;
            int rowType = getItemViewType(position);


            switch (rowType) {
                case 2:
                    if (cellView == null) {
                        cellView = inflater.inflate(2131493004, parent, false);
                        AdHolder holder = new AdHolder();
                        holder.bindViews(cellView);
                        cellView.setTag(holder);
                    }
                    else if (!(cellView.getTag() instanceof AdHolder)) {
                        AdHolder holder = new AdHolder();
                        cellView = inflater.inflate(2131493004, parent, false);
                        holder.bindViews(cellView);
                        cellView.setTag(holder);
                    }

                    break;

                case 4:
                case 1:
                    if (cellView == null) {
                        cellView = inflater.inflate(2131493022, parent, false);

                        RowHolder holder = new RowHolder();

                        holder.titleText = (TextView) cellView.findViewById(2131297194);
                        holder.subtitleText = (TextView) cellView.findViewById(2131297195);
                        holder.favoriteButton = (ImageButton) cellView.findViewById(2131296811);
                        holder.moreButton = (ImageButton) cellView.findViewById(2131296503);
                        holder.extraFrame = (FrameLayout)cellView.findViewById(2131296696);

                        holder.speakButton = (ImageButton) cellView.findViewById(2131296517);
                        holder.progressBar = (ProgressBar) cellView.findViewById(2131297114);
                        cellView.setTag(holder);
                    } else {
                        // view already defined, reuse it only if it holds a word row
                        if (!(cellView.getTag() instanceof RowHolder)) {
                            RowHolder holder = new RowHolder();
                            cellView = inflater.inflate(2131493022, parent, false);

                            holder.titleText = (TextView) cellView.findViewById(2131297194);
                            holder.subtitleText = (TextView) cellView.findViewById(2131297195);
                            holder.favoriteButton = (ImageButton) cellView.findViewById(2131296811);
                            holder.moreButton = (ImageButton) cellView.findViewById(2131296503);
                            holder.extraFrame = (FrameLayout)cellView.findViewById(2131296696);

                            holder.speakButton = (ImageButton) cellView.findViewById(2131296517);
                            holder.progressBar = (ProgressBar) cellView.findViewById(2131297114);
                            cellView.setTag(holder);
                        }
                    }

                    WordSettings item = items[position];
                    final String word = item.getWord();
                    RowHolder holder = (RowHolder) cellView.getTag();
                    holder.titleText.setTypeface(null, Typeface.BOLD);
                    holder.titleText.setTextColor(getResources().getColor(2131100670));
                    holder.titleText.setText(word);
                    holder.titleText.setTag(word);

                    holder.subtitleText.setVisibility(View.GONE);
                    if (autoSpeak && !item.isEnabled()) {
                        if (item.getDefinition() != null && item.getDefinition().length() > 0) {
                            holder.subtitleText.setVisibility(View.VISIBLE);
                            holder.subtitleText.setText(item.getDefinition());
                        }
                        else {
                            if (DictionaryLookup.getInstance().hasCachedMeaning(word)) {
                                holder.subtitleText.setVisibility(View.VISIBLE);
                                holder.subtitleText.setText(DictionaryLookup.getInstance().getCachedMeaning(word));
                            }
                            else {
                                // show placeholder, fetch the meaning if the row is still on screen
                                holder.subtitleText.setVisibility(View.VISIBLE);
                                holder.subtitleText.setText("" );

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {

                                        if (position >= wordListView.getFirstVisiblePosition() && position <= wordListView.getLastVisiblePosition()) {
                                            DictionaryLookup.getInstance().fetchMeaningAsync(word, DictListAdapter.this);
                                        }

                                    }
                                }, 300);
                            }
                        }
                    }
                    else {
                        holder.subtitleText.setVisibility(View.GONE);

                        holder.subtitleText.setText(item.getPath());
                    }

                    holder.favoriteButton.setTag(position);
                    holder.favoriteButton.setVisibility(View.VISIBLE);

                    holder.favoriteButton.setFocusable(false);
                    if (WordListManager.getInstance().bookmarkList.containsWord(item.getWord())) {
                        holder.favoriteButton.setImageResource(2131231012);
                    }
                    else {
                        holder.favoriteButton.setImageResource(2131231010);
                    }
                    holder.favoriteButton.setOnClickListener(bookmarkClickListener);

                    holder.moreButton.setVisibility(View.GONE);

                    if (item.isSelected()) {
                        holder.speakButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.speakButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    holder.speakButton.setTag(position);

                    holder.extraFrame.setVisibility(View.GONE);

                    holder.speakButton.setTag(position);
                    holder.speakButton.setOnClickListener(translateClickListener);

                    holder.moreButton.setFocusable(false);
                    holder.speakButton.setFocusable(false);

                    holder.titleText.setLines(1);
                    holder.titleText.setMaxLines(1);
                    holder.titleText.setEllipsize(null);

                    holder.subtitleText.setLines(1);
                    holder.subtitleText.setMaxLines(1);
                    holder.subtitleText.setEllipsize(null);

                    holder.subtitleText.setTypeface(null, Typeface.NORMAL);
                    holder.subtitleText.setTextColor(getResources().getColor(2131100723));

                    if (item.isEnabled()) {

                        if (item.getSize() == 4) {
                            holder.subtitleText.setVisibility(View.GONE);
                            holder.favoriteButton.setVisibility(View.VISIBLE);


                            holder.extraFrame.setVisibility(View.VISIBLE);

                            holder.titleText.setLines(0);
                            holder.titleText.setMaxLines(3);
                            holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
                            holder.titleText.setText(item.getPath());



                        } else {
                            holder.titleText.setText(getString(2131821097));
                            holder.subtitleText.setVisibility(View.GONE);
                            holder.titleText.setTextColor(getResources().getColor(2131100433));
                            holder.titleText.setTypeface(null, Typeface.NORMAL);

                            holder.favoriteButton.setVisibility(View.GONE);
                            holder.extraFrame.setVisibility(View.GONE);

                        }

                        holder.subtitleText.setText(item.getPath());

                    }


                    break;
                case 3: {
                    IconRowHolder iconHolder;
                    if (cellView == null) {
                        cellView = inflater.inflate(2131492996, parent, false);

                        iconHolder = new IconRowHolder();
                        iconHolder.icon = (ImageView) cellView.findViewById(2131296751);
                        iconHolder.titleText = (TextView) cellView.findViewById(2131297240);
                        iconHolder.subtitleText = (TextView) cellView.findViewById(2131297241);

                        cellView.setTag(iconHolder);

                    } else {
                        if (cellView.getTag() instanceof IconRowHolder) {
                            iconHolder = (IconRowHolder) cellView.getTag();
                        }
                        else {
                            iconHolder = new IconRowHolder();
                            cellView = inflater.inflate(2131492996, parent, false);
                            iconHolder.icon = (ImageView) cellView.findViewById(2131296751);
                            iconHolder.titleText = (TextView) cellView.findViewById(2131297240);
                            iconHolder.subtitleText = (TextView) cellView.findViewById(2131297241);

                            cellView.setTag(iconHolder);

                        }
                    }

                    WordSettings info = items[position];


                    iconHolder.titleText.setText(info.getWord());
                    iconHolder.icon.setImageResource(info.getPosition());
                    iconHolder.subtitleText.setText(info.getPath());
                    break;
                }
            }

            return cellView;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        private class RowHolder {
            TextView titleText;
            TextView subtitleText;
            ImageButton favoriteButton;
            ImageButton moreButton;
            FrameLayout extraFrame;
            ImageButton speakButton;
            ProgressBar progressBar;
        }

        private class AdHolder {
            TemplateView adView;

            public void bindViews(View view) {
                adView = (TemplateView)view.findViewById(2131296779);
            }
        }


        private class IconRowHolder {
            TextView titleText;
            TextView subtitleText;
            ImageView icon;
        }
    }

    public class SoundLoadTask extends AsyncTask<String, Void, File> {
        volatile String word;
        String language;
        boolean playWhenLoaded;
        boolean showPronounced;
        boolean hasError;
        String errorText;
        int timeoutSeconds;
        boolean cacheOnly;
        int soundId;

        public SoundLoadTask() {
            resetState();
        }

        private void resetState() {
            hasError = false;
            errorText = "";
            timeoutSeconds = 5;
        }

        private boolean isInsideFolder(File file, String folder) {
            try {
                String base = new File(folder).getCanonicalPath();
                String path = file.getCanonicalPath();
                return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onSoundLoadingState(timeoutSeconds, errorText, hasError, language);
        }

        @Override
        protected File doInBackground(String... params) {
            word = params[0];
            language = params[1];
            playWhenLoaded = Boolean.parseBoolean(params[2]);
            showPronounced = Boolean.parseBoolean(params[3]);
            cacheOnly = Boolean.parseBoolean(params[4]);
            String soundFolder = getSoundPath(language);
            new File(soundFolder).mkdirs();
            String fullSoundPath = soundFolder + "/" + word;

            final File mp3 = new File(fullSoundPath);
            if (!isInsideFolder(mp3, soundFolder)) {
                return null;
            }
            if (!mp3.exists() && !cacheOnly) {
                List<String> soundUrls = new ArrayList<String>();
                String generalTtsUrl = null;
                try {
                    generalTtsUrl = DictBoxApp.getPreferencesOrEmpty().getJSONObject("general-sound-url-and-langs").getString("url");
                    JSONArray sound_urls = DictBoxApp.getPreferencesJson().getJSONObject(AppConstants.APP_CONFIG_KEY).getJSONObject("sound_urls_and_langs").getJSONArray(language);
                    for (int i = 0; i < sound_urls.length(); i++) {
                        soundUrls.add(sound_urls.getString(i));
                    }
                } catch (Exception ex) {

                }
                if (soundUrls.size() == 0) {
                    if (generalTtsUrl != null) {
                        soundUrls.add(generalTtsUrl.replace("__LANG__", language));
                    }
                }

                // Try each sound url in turn until one downloads
                for (int j = 0; j < soundUrls.size(); j++) {
                    try {
                        URL url = new URL(soundUrls.get(j).replace("__WORD__", Uri.encode(word)));
                        downloadFile(url, mp3, 5000, 5000);
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                                       int status) {
                                if (status != 0) {
                                    mp3.delete();
                                }

                            }
                        });
                        soundPool.load(mp3.getAbsolutePath(), 1);
                        break;
                    } catch (Exception ex) {
                        if (j < (soundUrls.size() - 1)) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }
                if (!mp3.exists() && !cacheOnly) {
                    try {
                        generalTtsUrl = (String) DictBoxApp.getPreferencesJson().getJSONObject(AppConstants.APP_CONFIG_KEY).getJSONObject("general-sound-url-and-langs").get("url");
                        generalTtsUrl = generalTtsUrl.replace("__LANG__", language);
                        generalTtsUrl = generalTtsUrl.replace("__WORD__", Uri.encode(word));
                        URL url = new URL(generalTtsUrl);
                        downloadFile(url, mp3, 3000, 3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return mp3;
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            playStoredSound(MainActivity.this, timeoutSeconds, errorText, hasError, language);
            if (language == null) {
                return;
            }
            if (result != null && result.exists()) {
                if (playWhenLoaded) {
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                            soundPool.play(soundId, 1, 1, 1, 0, AppUtils.getPlaybackRate());
                        }
                    });
                    soundId = soundPool.load(result.getAbsolutePath(), 1);
                }
            } else {
                if (playWhenLoaded) {
                    if (AppUtils.isNetworkAvailable())
                        speakText(word, language, showPronounced, timeoutSeconds, errorText, hasError);
                }
            }

            if (playWhenLoaded && showPronounced) {
                Locale dbLocale = new Locale(language);
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(MainActivity.this, "Pronounced in " + dbLocale.getDisplayName(), Toast.LENGTH_SHORT);
                toast.show();
            }
        }

    }

    private class TranslateTask extends AsyncTask<String, Void, WordEntry2> {
        String from;
        String sourceText;
        String to;
        String to1;

        @Override
        protected WordEntry2 doInBackground(String... s) {
            from = s[0];
            to = s[1];
            sourceText = s[2];
            to1 = Uri.encode(sourceText);
            String str = "";
            String format = AppUtils.toServerUrl(String.format("/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s", new Object[]{from, to, to1}));
            String content = AppUtils.requestText(format, str, true);
            if (content != null) {
                if (!content.equals(str)) {
                    String hint = AppUtils.parseTranslation(content);
                    if (hint != null && hint.length() > 0) {
                        WordEntry2 entry = new WordEntry2(sourceText, null);
                        entry.hint = hint;
                        entry.checked = true;
                        entry.title = callBuildGoogleTranslateUrl(MainActivity.this, to1);
                        return entry;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(WordEntry2 translation) {
            if (translation != null) {
                List list = items;
                if (list == null || list.size() <= 0) {
                    List list2 = new ArrayList();
                    WordEntry2 section = new WordEntry2("", null);
                    section.hint = translation.hint;
                    section.word = translation.word;
                    section.checked = true;
                    section.title = translation.title;
                    section.order = 4;
                    items = list2;
                    list2.add(0, translation);
                    items.add(0, section);
                    reloadWordAdapter();
                } else {
                    int index = callIndexOfSpecialItem(MainActivity.this);
                    if (index <= 0) {
                        List list3 = new ArrayList();
                        WordEntry2 section = new WordEntry2("", null);
                        section.hint = translation.hint;
                        section.word = translation.word;
                        section.checked = true;
                        section.title = translation.title;
                        section.order = 4;
                        items = list3;
                        list3.add(0, translation);
                        items.add(0, section);
                        reloadWordAdapter();
                    } else if (index < items.size()) {
                        WordEntry2 item = (WordEntry2) items.get(index);
                        if (item.checked && item.order == 4) {
                            item.hint = translation.hint;
                            item.word = translation.word;
                            item.checked = true;
                            item.title = translation.title;
                            if (wordAdapter != null) {
                                updateItem(MainActivity.this, index, translation);
                            }
                        }
                    }
                }
            } else {
                openWordTab(MainActivity.this, from, to, sourceText);
            }
        }
    }

    public class AppConfigTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            int swidth = (int) fontScale;
            int sheight = (int) scaleFactor;
            String urlString = AppUtils.buildAppUrl(String.format("/dictboxapp/appconfig_3.json?&rmoreapps=true&rdictslangs=true&swidth=%d&sheight=%d", swidth, sheight));
            Log.e("dbx", "appurl: " + urlString);

            // On failure the url string itself is returned
            try {

                String body = AppUtils.fetchContent(urlString);

                urlString = body;
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return urlString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Log.d("text", "GetAppConfigTask_xxx:" + result);
            }
            try {
                JSONObject json = new JSONObject(result);
                DictBoxApp.getPreferencesJson().put(AppConstants.APP_CONFIG_KEY, json);
                DictBoxApp.getPreferencesJson().put(AppConstants.CONFIG_VERSION_KEY, json.getString(AppConstants.CONFIG_VERSION_KEY));
                if (getRecentWords().length() <= 0) {
                    try {
                        JSONArray onlineDictsJson = DictBoxApp.getPreferencesJson().getJSONObject(AppConstants.APP_CONFIG_KEY).optJSONArray("online-dicts");
                        if (onlineDictsJson != null) {
                            DictBoxApp.getPreferencesJson().put(AppConstants.ONLINE_DICTS_KEY, onlineDictsJson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                clearFlag();
                JSONArray moreApps = json.optJSONArray("db-more-apps");
                if (moreApps != null) {
                    List<ImageItem> checkToInstallItems = new ArrayList<ImageItem>();
                    for (int i = 0; i < moreApps.length(); i++) {
                        JSONObject appItem = moreApps.getJSONObject(i);
                        ImageItem imageItem = new ImageItem();
                        imageItem.title = appItem.optString("title", "");
                        imageItem.bundleId = appItem.optString("bundleid", "");
                        imageItem.iconUrl = appItem.optString("icon-url", "");
                        imageItem.targetUrl = appItem.optString("targeturl", "");
                        checkToInstallItems.add(imageItem);
                    }

                    if (checkToInstallItems.size() > 0) {
                        List<DrawerMenuItem> notInstalledItems = new ArrayList<DrawerMenuItem>();
                        for (int i = 0; i < checkToInstallItems.size(); i++) {
                            ImageItem imageItem = checkToInstallItems.get(i);
                            boolean installed = callIsPackageInstalled(MainActivity.this, imageItem.bundleId);
                            if (installed == false) {
                                DrawerMenuItem menuItem = new DrawerMenuItem(8, 2, imageItem.title, imageItem.iconUrl, 2131230923, imageItem.bundleId, imageItem.targetUrl);
                                notInstalledItems.add(menuItem);
                            }
                        }
                        callBuildDrawerMenu(MainActivity.this, true, notInstalledItems);
                    }
                }
                if (DictBoxApp.getInstance().getAppLanguage().equals("en")) {
                    callShowDictsManagerIfNeeded(MainActivity.this);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public class MainWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view == mainWebView) {
                if (url.equals(getMeaningPageUrl())) {
                    isPaused = true;
                    showWebMeaning(dictItems, view, currentWord, true);
                } else {
                    isPaused = false;
                }
                applyFontSize();
            } else if (view == onlineWebView) {
                if (searchInput.getText() != null) {
                    String word = searchInput.getText().toString();
                    List items = DictionaryLookup.getInstance().search(word);
                    showWebMeaning(items, onlineWebView, word, false);
                }
                applyFontSize();
                findViewById(R.id.buttonsholder).invalidate();
            } else {
                Log.v("", "cells:"
                        + url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.indexOf("bword://") >= 0) {
                url = url.replace("bword://", "");
                url = Uri.decode(url);
                String[] array;
                array = new String[]{".", ",", "?", "'", "\"", ";", ":", "!", "|", "/"};
                for (String item : array) {
                    url = url.replace(item, "");
                }
                searchInput.setText(url);
                boolean tapMode = DictBoxApp.getPreferencesJson().optBoolean(AppConstants.TAP_TO_SEARCH_KEY, true);
                search(!tapMode);
                return true;
            } else if (url.contains("dbevent://")) {
                Log.d("text", "dbEVENTLOG :" + url);
                // dbevent://<methodName>&<parameter> calls a public MainActivity method(WebView, String)
                url = url.replace("dbevent://", "");
                String[] array = url.split("&");
                Method method;
                String methodName = array[0];
                String parameters = null;
                if (array.length > 1) {
                    parameters = array[1];
                }
                try {
                    method = MainActivity.class.getMethod(methodName, new Class[]{WebView.class, String.class});
                    method.invoke(MainActivity.this, new Object[]{view, parameters});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("http://") || url.contains("https://")) {
                MainActivity.callOpenLink(MainActivity.this, url);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);

        }
    }
}
