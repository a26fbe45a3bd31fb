/*
 * Runs the main dictionary screen: typed text starts a background lookup and, for single words, a
 * spelling-suggestion request whose results fill a tap-to-search list. Dictionary results become
 * HTML by filling a template once per section. Read-only sections are first emitted hidden, then
 * filled or hidden by JavaScript calls into the web views when each asynchronous lookup answers.
 * currentWord and historyList are shared state that lets those late answers be matched to the word
 * still on screen. The class also speaks words through TextToSpeech, shows download progress, and
 * builds the drawer menu from stored promotion data.
 */
package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import app.bookmarks.BookmarkListDialog;
import app.bookmarks.NoteEditDialog;
import app.bookmarks.PronunciationDialog;
import app.bookmarks.QuickManagerDialog;
import app.bookmarks.QuickNavigationDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.bookmarks.WordReminderDialog;
import app.ui.ItemListAdapter;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.activity.WordReminderActivity;
import com.dalvifen.dictbox.model.ImageItem;
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.dictbox.model.SortOption;
import com.dalvifen.dictbox.service.ServiceFloating;
import web.JsEscaper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import drawer.AppPromoItem;
import util.FileNameUtils;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

// Main screen: word lookup and its results, speech output, spelling suggestions
// and the drawer menus.
public class MainActivity extends BaseActivity
        implements Runnable, View.OnClickListener, ProgressListener,
        android.view.View.OnFocusChangeListener, android.view.View.OnKeyListener, android.widget.AdapterView.OnItemClickListener,
        android.speech.tts.TextToSpeech.OnInitListener, android.view.View.OnTouchListener, android.widget.RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.NavigationListener, BookmarkListDialog.CopyListener, NoteEditDialog.NoteSaveListener, ReminderSettingsDialog.ToggleListener, PronunciationDialog.PronunciationListener, WordReminderDialog.ReminderListener, VoiceLangDialog.VoiceLangListener, QuickManagerDialog.ManagerListener {
    java.util.List cachedItems;
    /**
     * The word the visible results belong to. Asynchronous lookup callbacks compare against it so
     * that stale answers do not update the pending set, and tapping a suggestion sets it.
     */
    String currentWord;
    /**
     * When the picture dictionary returns no result, the matching section is removed from this
     * list.
     */
    java.util.List dictItems;
    /**
     * Mirrors canShowFullAds() each time hidePremiumBanner runs.
     */
    boolean dictsLoaded;
    com.google.android.play.core.review.a_2 reviewManager;
    androidx.appcompat.widget.Toolbar toolbar;
    MenuItem favoriteMenuItem;

    ImageButton clearButton;
    float scaleFactor;
    public java.util.List items;
    android.widget.EditText searchInput;
    WebView mainWebView;
    android.widget.EditText searchInput2;
    boolean isSearching;
    boolean isOnline;
    /**
     * Passed to setHistoryIndex after each search.
     */
    int currentIndex;
    java.util.Date lastDoubleTapTime;
    java.util.List historyWords;
    TextToSpeech tts;
    android.widget.Toast toast;
    TabLayout.g_2 bookmarksTab;
    boolean isAdFree = false;
    ViewGroup resultLayout;
    android.widget.CheckBox checkBox;
    android.widget.TextView titleView;
    /**
     * Read-only dictionaries whose asynchronous answer for the main web view is still outstanding.
     * addDict and removeDict keep it free of duplicates and refresh the empty view after every
     * change.
     */
    java.util.List historyList = new java.util.ArrayList();
    RecyclerView recyclerView;
    ItemListAdapter resultAdapter;
    ProgressDialog progressDialog;
    boolean initialized = false;
    /**
     * The search text at the moment a suggestion was tapped. The next showSuggestions call for
     * that same text is swallowed once and this is reset to null, so the list does not pop back up
     * for the word just chosen.
     */
    String lastQuery;
    ViewGroup bottomBar;
    java.util.Date lastUpdate;
    WebView onlineWebView;
    ViewGroup contentPanel;
    View contentView;
    ViewGroup webContainer;

    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    private GoogleNavigationDrawer navigationDrawer;

    /**
     * Per-section HTML containing the placeholders __DICT_ID__, __DISPLAY__, __DICT_NAME__,
     * __DICT_WORD__ and __DICT_MEANING__, which buildMeaningHtml replaces.
     */
    String htmlTemplate;

    // Passes touches to the gesture detector without consuming them
    private View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            MainActivity.getGestureDetector(MainActivity.this).onTouchEvent(event);
            return false;
        }
    };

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
            String target = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s", Uri.encode(query));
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
     * Reloads the online web view with the meaning page for the current text and takes the word
     * out of history. When isAdd is set, it passes the word to handleWordAction with the code 5
     * unchanged. Every search then bumps the ad action counter and may show a full-screen ad.
     */
    public void search(boolean isAdd) {
        if (searchInput.getText()!=null) {
            showHomeLayout(true);
            java.lang.String url = this.getMeaningPageUrl();
            onlineWebView.loadUrl(url);
            WordListManager.getInstance().removeFromHistory(searchInput.getText().toString());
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
     * refreshes the word views through onWordsUpdated.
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
        onWordsUpdated();
    }

    /**
     * Switches back to the normal list mode and focuses the second search field. The keyboard
     * request is posted 100 ms later so it runs after the focus change is handled, and the cursor
     * goes to the end of the existing text.
     */
    public void focusSearch() {
        updateListMode(ListMode.NORMAL, true, true, false);
        if (navigationDrawer != null) {
            navigationDrawer.i0();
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
                    runPrepareTranslation(MainActivity.this);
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
        DictionaryManager.getInstance().clearMeaningCache();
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
                    src = FileNameUtils.getDirectory(dict.source.directory) + "res/" + src;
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
            output = output.replace("__DICT_WORD__",dict.title);
            output = output.replace("__DICT_MEANING__",cont);
            // Only sections with content are linkified, with a separate mode when either language
            // is Thai or Japanese. A null or empty result keeps the unlinked output.
            if (!dict.source.isReadOnly()) {
                boolean thaiOrJapanese = dict.source.sourceLang != null && dict.source.targetLang != null && (dict.source.sourceLang.equals("th")||dict.source.sourceLang.equals("ja")||dict.source.targetLang.equals("th")||dict.source.targetLang.equals("ja"));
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
                        if (resultDict == DictionaryManager.getInstance().userDict) {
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


                        } else if (resultDict == DictionaryManager.getInstance().extraDict) {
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
                        else if (resultDict!=null && resultDict == DictionaryManager.getInstance().defaultDict) {
                            showDefaultDictResult(MainActivity.this, word, isContinue, result, DictionaryManager.getInstance().defaultDict.getDictionaryName());
                        }
                        else if (resultDict!=null && resultDict instanceof OnlineTranslator) {
                            showTranslatorResult(MainActivity.this, resultDict, word, isContinue, result, resultDict.getDictionaryName());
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

    public String getTranslateAppId() {
        return "com.example.textranslate";
    }

    public String getTranslatorAccountId() {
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
        ImageSearch source = DictionaryManager.getInstance().userDict;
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
}
