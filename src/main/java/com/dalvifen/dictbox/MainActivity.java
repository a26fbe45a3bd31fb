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
import adapters.WordAdapter;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class MainActivity extends BaseActivity implements Runnable,
        View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.NavigationListener,
        BookmarkListDialog.CopyListener, NoteEditDialog.NoteSaveListener,
        ReminderSettingsDialog.ToggleListener,
        PronunciationDialog.PronunciationListener, WordReminderDialog.ReminderListener,
        VoiceLangDialog.VoiceLangListener, QuickManagerDialog.ManagerListener {

    static boolean hasShownStartupNotice;
    ViewGroup webContainer;
    private ActionBarDrawerToggle drawerToggle;
    ListView listView;
    MenuItem clearMenuItem;
    RecyclerView recyclerView;
    MenuItem favoriteMenuItem;
    WordAdapter wordAdapter;
    MenuItem menuSound;
    float scaleFactor;
    MenuItem meaningMenuItem;
    float fontScale;
    ImageButton favoriteButton;
    Date lastUpdated;
    ImageButton copyButton;
    String lastQuery;
    ImageView clearIcon;
    public List items;
    boolean isSearching;
    boolean autoHide;
    String currentWord;
    List dictItems;
    View emptyStateView;
    ViewGroup resultLayout;
    private Boolean networkLost;
    com.google.android.material.bottomsheet.a_2 bottomSheet;
    ImageButton backButton;
    ImageButton forwardButton;
    List cachedItems;
    private ConsentManager consentHelper;
    SoundPool soundPool;
    ImageButton speakButton;
    int currentIndex;
    boolean isOnline;
    Date lastUpdate;
    TextView titleView;
    Date lastResumeDate;
    com.google.android.play.core.review.a_2 reviewManager;
    ProgressDialog progressDialog;
    private SoundViewModel soundViewModel;
    TabLayout tabLayout;
    TabLayout.Tab allTab;
    TabLayout.Tab defTab;
    TabLayout.Tab synTab;
    List historyList;
    TabLayout.Tab relatedTab;
    TabLayout.Tab picTab;
    private GestureDetectorCompat gestureDetector;
    TabLayout.Tab bookmarksTab;
    Menu optionsMenu;
    ViewGroup headerLayout;
    ViewGroup footerLayout;
    EditText searchInput;
    boolean fromExternalQuery;
    String searchQuery;
    int selectedIndex;
    View loadingView;
    ProgressBar loadingWordBar;
    ProgressBar loadingBar;
    WordListAdapter wordListAdapter;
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
    boolean isRestoring = false;
    private int retryCount = 0;
    String progressTitle = "";
    String progressMessage = "";
    boolean initialized = false;
    boolean dictsManagerShown = false;
    boolean adsLoaded = false;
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
            WordListAdapter adapter = MainActivity.this.wordListAdapter;
            if (adapter == null) {
                return;
            }
            if (position >= adapter.getCount()) {
                return;
            }
            WordEntry2 item = (WordEntry2) MainActivity.this.wordListAdapter.getItem(position);
            if (item.getType() == 4) {
                item.translating = true;
                MainActivity.this.wordListAdapter.notifyDataSetChanged();
                String lang = DictionaryManager.getInstance().detectLanguage(item.getWord());
                if (lang == null) {
                    lang = MainActivity.guessLanguage(MainActivity.this, item.getWord());
                }
                String fromLang = lang == null ? AppUtils.getDefaultLanguage() : lang;
                MainActivity.this.lookupWord(item.getWord(), fromLang, true, false, 6, null);
            }
        }
    };
    View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            WordListAdapter adapter = MainActivity.this.wordListAdapter;
            if (adapter == null) {
                return;
            }
            if (position >= adapter.getCount()) {
                return;
            }
            WordItem item = (WordItem) MainActivity.this.wordListAdapter.getItem(position);
            if (WordListManager.getInstance().bookmarks.containsWord(item.getWord())) {
                WordListManager.getInstance().bookmarks.removeWord(item.getWord());
                WordListManager.getInstance().bookmarks.saveToFile(true);
            } else {
                WordListItem historyItem = WordListManager.getInstance().history.findWord(item.getWord());
                if (historyItem != null && historyItem.getMeaning().length() > 0) {
                    WordListManager.getInstance().bookmarks.addEntry(item.getWord(), historyItem.meaningHtml, "", "", "", true, false);
                    WordListManager.getInstance().bookmarks.saveToFile(true);
                } else {
                    WordListManager.getInstance().bookmarks.addWord(item.getWord());
                    WordListManager.getInstance().bookmarks.saveToFile(true);
                }
            }
            MainActivity.this.wordListAdapter.notifyDataSetChanged();
        }
    };
    GoogleNavigationDrawer.b_2 sectionSelectedListener = new DrawerSectionListener(this);
    int currentTab = 0;
    int pendingTab = 0;
    boolean tabSelectedByCode = false;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.refreshContent(MainActivity.this);
        }
    };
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
            MainActivity.setNetworkConnected(MainActivity.this, activeNetworkInfo != null && activeNetworkInfo.isConnected());
            if (MainActivity.isNetworkConnected(MainActivity.this)) {
                if (MainActivity.wasNetworkLost(MainActivity.this)) {
                    long offlineTime = MainActivity.getOfflineSince(MainActivity.this);
                    if (offlineTime != 0L) {
                        String.valueOf(offlineTime);
                        MainActivity.onNetworkRestored(MainActivity.this, offlineTime);
                    }
                    MainActivity.setNetworkConnected(MainActivity.this, Boolean.TRUE);
                }
                MainActivity.setNetworkLost(MainActivity.this, Boolean.FALSE);
            } else {
                MainActivity.setNetworkConnected(MainActivity.this, Boolean.FALSE);
                MainActivity.onNetworkLost(MainActivity.this);
                MainActivity.setNetworkLost(MainActivity.this, Boolean.TRUE);
            }
        }
    };

    static void playStoredSound(MainActivity activity, int soundId, String filePath, boolean playWhenReady, String lang) {
        activity.onSoundLoadedState(soundId, filePath, playWhenReady, lang);
    }

    private void observeSoundRequests() {
        soundViewModel = ViewModelProviders.of(this).get(SoundViewModel.class);

        soundViewModel.getSoundWorkInfos().observe(this, new Observer<List<z0.r_2>>() {
            @Override
            public void onChanged(List<z0.r_2> workInfos) {
                handleWorkInfos(workInfos);
            }

            public void handleWorkInfos(List<z0.r_2> list) {
                if (list == null || list.isEmpty()) {
                    return;
                }
                z0.r_2 info = list.get(0);
                if (info.b().a() && info.a() != null) {
                    String audioPath = info.a().k("SOUND_FILEPATH_KEY");
                    info.a().h("SOUND_FILE_EXISTING_KEY", false);
                    if (audioPath != null) {
                        long soundId = info.a().j("SOUND_SOUNDID_KEY", -1L);
                        String dict = info.a().k("SOUND_DICTID_KEY");
                        if (dict == null) dict = "";
                        boolean extSound = info.a().h("SOUND_EXTSOUND_KEY", false);
                        String lang = info.a().k("SOUND_LANG_KEY");
                        if (lang == null) lang = "";
                        String word = info.a().k("SOUND_WORD_KEY");
                        if (word == null) word = "";
                        boolean retry = info.a().h("SOUND_RETRY_OFFLINE_KEY", false);
                        boolean playWhenReady = info.a().h("SOUND_PLAY_AFTER_KEY", false);
                        boolean showToast = info.a().h("SOUND_SHOW_LANG_TOAST_KEY", false);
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
        oa.c_2.c().o(this);
        oa.c_2.c().m(this);
    }

    static void refreshLayout(MainActivity activity) {
        activity.translateInput();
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
        activity.updateListItemText(position, entry);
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
            WordList historyList = WordListManager.getInstance().history;
            historyList.removeWord(word);
            historyList.addEntry(word, meaning, "", "", "", isSearch, isBookmarked);
            historyList.saveToFile(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ensureTranslationLanguages() {
        boolean hasTranslation = false;
        for (Section item : (List<Section>) dictItems) {
            if (!item.dictionary.isOnline() && !(item.dictionary.sourceLanguage.equals("en") && item.dictionary.targetLanguage.equals("en"))) {
                hasTranslation = true;
            }
        }

        if (!hasTranslation) {
            String toLang = DictBoxApp.getInstance().getAppLanguage();
            String fromLang;
            if (toLang != null && !toLang.equals("en")) {
                String detected = DictionaryManager.getInstance().findBestMatch(currentWord, Arrays.asList(new String[]{"en", toLang}));
                if (!(detected == null ? toLang : detected).equals("en")) {
                    fromLang = toLang;
                    toLang = "en";
                } else {
                    fromLang = "en";
                }
            } else {
                String bestMatch = DictionaryManager.getInstance().findBestMatch(currentWord, Arrays.asList(new String[]{"en"}));
                if (bestMatch == null || !bestMatch.equals("en")) {
                    List sources = DictionaryManager.getInstance().getSourceLanguages(true);
                    sources.add("en");
                    fromLang = DictionaryManager.getInstance().findBestMatch(currentWord, sources);
                    toLang = "en";
                    if (fromLang == null) {
                        fromLang = "en";
                    }
                } else {
                    List targets = DictionaryManager.getInstance().getTargetLanguages(true);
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
                entry.word = currentWord;
                OnlineTranslator translator = new OnlineTranslator(this, fromLang, toLang, true);
                entry.dictionary = translator;
                entry.content = translator.getDefinitionHtml(currentWord);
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


    public enum ListMode {
        NORMAL, HISTORY, BOOKMARKS
    }

    private class DbEventWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            MainActivity.runSetPanelVisible(MainActivity.this, false);
            MainActivity.notifyPageLoaded(MainActivity.this);
            WebView webView = MainActivity.this.eventWebView;
            if (webView != null) {
                webView.loadUrl("javascript:switchToTapMode();");
            }
        }

        // "dbevent://method&arg" calls the public method(WebView, String) of this activity by name
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("dbevent://")) {
                String content = url.replace("dbevent://", "");
                String[] parts = content.split("&");
                String methodName = parts[0];
                String arg = parts.length > 1 ? parts[1] : null;
                try {
                    Method method = MainActivity.class.getMethod(methodName, new Class[]{WebView.class, String.class});
                    method.invoke(MainActivity.this, view, arg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
