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
package com.dalvifen.dictbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.dalvifen.dictbox.camera.OcrCaptureActivity;
import com.dalvifen.dictbox.service.ServiceFloating;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bookmarks.BookmarkListDialog;
import app.bookmarks.NoteEditDialog;
import app.bookmarks.PronunciationDialog;
import app.bookmarks.QuickManagerDialog;
import app.bookmarks.QuickNavigationDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.bookmarks.WordReminderDialog;
import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONArray;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import reminders.ReminderManager;
import util.JsEscaper;

/**
 * The activity is its own listener for view events, text-to-speech setup and the callbacks of the
 * bookmark, note, pronunciation, reminder and manager dialogs.
 */
public class MainActivity extends BaseActivity
    implements Runnable,
        View.OnClickListener,
        OnPlaceSelectedListener,
        View.OnFocusChangeListener,
        View.OnKeyListener,
        AdapterView.OnItemClickListener,
        TextToSpeech.OnInitListener,
        View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.NavigationListener,
        BookmarkListDialog.CopyListener,
        NoteEditDialog.NoteSaveListener,
        PronunciationDialog.PronunciationListener,
        ReminderSettingsDialog.ReminderListener,
        WordReminderDialog.ToggleListener,
        VoiceLangDialog.VoiceLangListener,
        QuickManagerDialog.ManagerListener {
  /**
   * Static, so the value is shared by every instance of the activity for the life of the process.
   */
  static boolean hasShownStartupNotice;
  ListView wordListView;
  MenuItem meaningMenuItem;
  RecyclerView recyclerView;
  MenuItem favoriteMenuItem;
  ImageButton backButton;
  ImageButton copyButton;
  ImageView clearIcon;
  public List items;
  /**
   * refreshContent reads this flag: when true the meaning is pushed into the already loaded page
   * with showWebMeaning; otherwise the meaning page URL is loaded from scratch.
   */
  boolean isPaused;
  String currentWord;
  List dictItems;
  BottomSheetDialog bottomSheet;
  List cachedItems;
  private ConsentManager consentHelper;
  ImageButton favoriteButton;
  int currentIndex;
  TextView titleView;
  ReviewManager reviewManager;
  private OnlineSoundViewModel reminderDialog;
  TabLayout tabLayout;
  /**
   * Holds SearchResult2 entries; findOnlineDictUrl looks them up by key.
   */
  List historyWords;
  private androidx.core.view.s_2 gestureDetector;
  View emptyStateView;
  DictListAdapter wordAdapter;
  WebView mainWebView;
  EditText searchInput2;
  ViewGroup contentPanel;
  WebView eventWebView;
  /**
   * In-memory guard for the current instance; showDictsManagerIfNeeded also writes a preference so
   * the check survives restarts.
   */
  boolean dictsManagerShown = false;
  /**
   * Set whenever the word arrived through the launching intent instead of the search box.
   */
  boolean fromExternalQuery = false;
  /**
   * Created while the activity is constructed, so it posts to the main thread; delayedHideTask
   * runs through it.
   */
  Handler uiHandler = new Handler();
  /**
   * Seconds since the epoch, written by recordTimestamp; null until the first call.
   */
  private Long pendingSoundId = null;
  /**
   * updateEmptyView decides whether emptyStateView is shown from the size of this list.
   */
  List historyList = new ArrayList<>();
  /**
   * Flipped once by initializeAds; after the first getAndSet(true), later calls return early.
   */
  private final AtomicBoolean isBusy = new AtomicBoolean(false);
  GoogleNavigationDrawer.b_2 drawerListener = new NavigationItemListener(this);
  int selectedIndex = 0;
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
          MainActivity.runDelayedTask(MainActivity.this);
        }
      };
  /**
   * Every touch goes to the gesture detector first; returning false leaves the event unconsumed,
   * so the view still gets its normal scroll and click handling.
   */
  private View.OnTouchListener gestureTouchListener =
      new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          MainActivity.getGestureDetector(MainActivity.this).a(event);
          return false;
        }
      };

  /**
   * Forwarding wrapper with package access, like the other static call* methods, so code outside
   * this class can reach the private method.
   */
  static void callRefreshMainLayout(MainActivity activity) {
    activity.refreshMainLayout();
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
          DictionaryManager.getInstance()
              .detectLanguage(query, Arrays.asList(new String[] {"en", appLang}));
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
          DictionaryManager.getInstance().detectLanguage(query, Arrays.asList(new String[] {"en"}));
      if (detected == null || !detected.equals("en")) {
        List languages = DictionaryManager.getInstance().getSourceLanguages(true);
        languages.add("en");
        // The query is not English, so its source is detected from the enabled source languages
        // plus English; "en" is the fallback when detection gives null.
        sourceLang = DictionaryManager.getInstance().detectLanguage(query, languages);
        if (sourceLang == null) {
          sourceLang = "en";
        }
      } else {
        List languages = DictionaryManager.getInstance().getTargetLanguages(true);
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
    return activity.resolveDictUrl(key);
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
    consentHelper.gatherConsent(this, formError -> handleConsentResult(formError));
    if (consentHelper.canRequestAds()) {
      initializeAds(2);
    }
  }

  static void callUpdateDictProgress(MainActivity activity, String key, int progress) {
    activity.updateDictProgress(key, progress);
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
    oa.c_2.c().o(this);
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
    (reviewManager = ReviewManagerFactory.create(this))
        .requestReviewFlow()
        .addOnCompleteListener(task -> onReviewFlowRequested(task));
  }

  /**
   * An empty word leaves both icons as they are. The menu item is checked for null because it
   * exists only after the options menu has been created.
   */
  private void updateFavoriteIcon() {
    if (currentWord.length() > 0) {
      if (WordListManager.getInstance().bookmarkList.contains(currentWord)) {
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
    pendingSoundId = System.currentTimeMillis() / 1000L;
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
        return result.url.replace("__WORD__", currentWord);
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
    DictBoxApp.getAnalytics().a("New_Offline_Time", bundle);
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
        if (WordListManager.getInstance().rememberedList.contains(currentWord)) {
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

  static void callUpdateSearchState(MainActivity activity) {
    activity.updateSearchState();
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
    activity.refreshHistory();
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
    activity.refreshBookmarks();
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
    activity.openLink(link);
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
    activity.setSearchMode(enabled);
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

  static void callShowPendingDialog(MainActivity activity) {
    activity.showPendingDialog();
  }

  /**
   * A form error is only logged with its code and message; ads still start if consent allows them.
   */
  private void handleConsentResult(w3.e_2 formError) {
    if (formError != null) {
      Log.w("text", String.format("%s: %s", Integer.valueOf(formError.a()), formError.b()));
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

  static void callUpdateOnlineResult(
      MainActivity activity, int index, String key, boolean show, String result) {
    activity.updateOnlineResult(index, key, show, result);
  }

  private static void logRateRequested(Task task) {
    DictBoxApp.logEvent("rateapp_requested_succeeded", 1.0);
  }

  static void callLookupWord(MainActivity activity, String word) {
    activity.lookupWord(word);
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
            .addOnCompleteListener(result -> logRateRequested(result));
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
   * Always asks refreshContent to load the meaning and passes no error state.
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
      boolean updateHistoryIndex, boolean addBookmark, boolean loadMeaning, boolean hasError) {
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

    clearHistory();
    setTitle(currentWord);
    // After a word is appended, the history index points at the last entry; for example a history
    // of 5 words gives index 4.
    if (updateHistoryIndex) {
      WordListManager.getInstance().addToHistory(currentWord);
      setHistoryIndex(WordListManager.getInstance().historyList.size() - 1);
    }
    // Once the history holds at least 10 words, every lookup asks to show the word reminder.
    if (WordListManager.getInstance().historyList.size() >= 10) {
      askToShowWordReminder();
    }

    updateFavoriteIcon();

    dictItems = DictionaryManager.getInstance().search(currentWord);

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
    String lang = DictionaryManager.getInstance().lookupLanguage(currentWord);
    if (lang != null && lang.equals("en")) {
      AppUtils.preloadOfflineDicts();
    }

    updateResultVisibility(false, true, false);

    // Each lookup counts as an ad action before the activity tries to show a full-screen ad.
    DictBoxApp.incrementAdActionCount();
    DictBoxApp.getInstance().showFullAdFromActivity(this);
  }
}
