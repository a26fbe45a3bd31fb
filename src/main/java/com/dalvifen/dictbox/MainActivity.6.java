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
package com.dalvifen.dictbox;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictbox.service.ServiceFloating;
import app.bookmarks.BookmarkListDialog;
import app.bookmarks.NoteEditDialog;
import app.bookmarks.PronunciationDialog;
import app.bookmarks.QuickManagerDialog;
import app.bookmarks.QuickNavigationDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.bookmarks.WordReminderDialog;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONException;
import org.json.JSONObject;
import webutil.JsEscaper;

/**
 * Acts as the listener for its own views, its text-to-speech engine, download progress and many
 * bookmark dialogs, so callbacks from all of them land on this one instance and share its fields.
 */
public class MainActivity
        extends BaseActivity implements Runnable, View.OnClickListener, ProgressListener,
        View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener,
        View.OnTouchListener, RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.NavigationListener,
        BookmarkListDialog.CopyListener,
        NoteEditDialog.NoteSaveListener,
        ReminderSettingsDialog.ToggleListener,
        PronunciationDialog.PronunciationListener,
        WordReminderDialog.ReminderListener,
        VoiceLangDialog.VoiceLangListener,
        QuickManagerDialog.ManagerListener {

    /**
     * Names which content the word list shows; it is passed to setResultAdapter, switchListMode
     * and updateListMode.
     */
    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    private GoogleNavigationDrawer navigationDrawer;
    private ActionBarDrawerToggle drawerToggle;
    View contentView;
    EditText searchInput2;
    EditText searchInput;
    TextView titleView;
    ImageView clearIcon;
    WebView onlineWebView;
    ListView wordListView;
    RecyclerView recyclerView;

    ViewGroup resultLayout;
    ViewGroup homeLayout;
    ViewGroup bottomBar;
    ImageButton backButton2;
    ImageButton backButton;
    ImageButton copyButton;
    ImageButton clearButton2;
    ImageButton clearButton;
    ImageButton favoriteButton;

    Toolbar toolbar;

    View emptyStateView;

    CheckBox checkBox;

    /**
     * Read and reset to false in onCreateOptionsMenu; when set, the menu re-shows the meaning item
     * and refreshes the favorite icon once.
     */
    boolean isRestoring = false;
    /**
     * Recomputed by the root view's global layout listener; true while the layout has lost more
     * than 130 dp of height, which is taken as the soft keyboard being up.
     */
    boolean isSearching;

    ProgressBar loadingBar2;
    ProgressBar loadingBar;

    Date lastUpdate;

    /**
     * Set to an empty string in onCreate and replaced by each lookup; findWebViewsFor and
     * onDictSpeakerClicked compare against it.
     */
    String currentWord;
    List dictItems;
    /**
     * Kept within 0 and the history word count minus one by setHistoryIndex.
     */
    int currentIndex;
    TextToSpeech tts;
    /**
     * Request code compared first in onActivityResult; results with this code are treated as
     * text-to-speech voice data checks.
     */
    private int checkTtsRequestCode = 0;
    private ConsentManager consentHelper;
    TabLayout.g_2 selectedTab;
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    GoogleNavigationDrawer.b_2 drawerListener = new NavigationSectionListener(this);

    private androidx.core.view.s_2 gestureDetector;
    /**
     * Forwards every touch on mainWebView to the gesture detector, then returns false so the
     * WebView still scrolls and handles taps itself.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            MainActivity.getGestureDetector(MainActivity.this).a(event);
            return false;
        }
    };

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
     * onCreate stores the screen width in dp here and the height in dp in scaleFactor; this width
     * is later turned back into pixels to size resultLayout.
     */
    float fontScale;
    float scaleFactor;
    /**
     * Set to true just before refreshContent whenever the word comes from another activity's
     * result rather than from typing.
     */
    boolean fromExternalQuery;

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

    public boolean autoSpeak = true;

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

    /**
     * Entries already in history; getFilteredEntries removes these from dictItems.
     */
    List historyList = new ArrayList();

    /**
     * Loaded once in onCreate from the meaning_template.html asset.
     */
    String htmlTemplate;
    WebView mainWebView;
    ViewGroup contentPanel2;
    ViewGroup contentPanel1;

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

    MenuItem clearMenuItem;
    MenuItem meaningMenuItem;
    MenuItem favoriteMenuItem;
    MenuItem menuSound;
    Menu optionsMenu;

    @Override
    public void onLanguageSelected(String langCode, String dictName) {
        handleWordAction(langCode, dictName, true, false, 5, null);
    }

    SoundPool soundPool;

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

        shareIntent.putExtra(Intent.EXTRA_TEXT, getAllWordsText());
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
                    MainActivity.showLanguageSelection(MainActivity.this);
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
                MainActivity.onBackMenuClicked(MainActivity.this);
            }
        });

        copyButton = (ImageButton) findViewById(R.id.id_btn_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject prefs = DictBoxApp.getPreferencesJson();
                    String speakLanguage = prefs.optString(AppConstants.PREF_LANGUAGE, "en");

                    MainActivity.showBookmarkListDialog(MainActivity.this, speakLanguage);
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
        // Focus changes are forwarded to onSearchFocusChanged with true on gain and false on loss.
        searchInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    MainActivity.onSearchFocusChanged(MainActivity.this, true);
                } else {
                    MainActivity.onSearchFocusChanged(MainActivity.this, false);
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
                MainActivity.requestSearchFocus(MainActivity.this);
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
            DictBoxApp.getInstance().offlineDictTask.callback = this;
        } else {
            applyBookmarkIconColor();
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
        gestureDetector = new androidx.core.view.s_2(this, new DoubleTapListener());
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

        stopSpeechIfNeeded();

        handleIntentExtras(1);

        AsyncTask task = new AppConfigTask();
        // AppConfigTask runs in the background with no parameters.
        AppUtils.executeAsync(task, new Void[0]);

        DictBoxApp.getInstance().unusedCounter++;

        // Each floating service is started only after prepareTranslation, and each is gated by its
        // own check.
        if (isAdsEnabled()) {
            prepareTranslation();
            startService(new Intent(getApplicationContext(), ServiceFloating.class));
        }

        if (isFeatureEnabled()) {
            prepareTranslation();
            startService(new Intent(this, OverlayService.class));
        }

        showConsentDialog();

        setupTabs();
        setupSearchInput();
        try {
            OfflinePackManager.getInstance().loadInstalledPacks();
        } catch (Exception e) {
            // ignore
        }
        saveThemeSetting();

        observeSoundRequests();
        
        getLifecycle().a(DictBoxApp.getInstance().getDatabaseInstance().getLifecycleObserver());

        // Whatever the state of loading, the loading indicators are hidden 20 seconds after
        // creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.hideLoadingIndicators(MainActivity.this);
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

        StarDict dictByName = DictionaryManager.getInstance().findDictByName(str);

        // Does nothing when no dictionary has the given name. When the word's language cannot be
        // determined, it asks the user through a PronunciationDialog that reports back to this
        // activity; otherwise it speaks with action code 3 and the dictionary name in JSON.
        if (dictByName != null) {
            if (DictionaryManager.getInstance().lookupLanguage(word) == null) {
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

}
