package com.dalvifen.dictbox;

import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.BookmarkListDialog;
import app.bookmarks.NoteEditDialog;
import app.bookmarks.PronunciationDialog;
import app.bookmarks.QuickManagerDialog;
import app.bookmarks.QuickNavigationDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.bookmarks.WordReminderDialog;
import com.dalvifen.dictbox.model.ImageItem;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import menu.DrawerMenuItem;
import org.json.JSONArray;
import org.json.JSONObject;
import app.ui.ItemListAdapter;

public class MainActivity extends BaseActivity implements Runnable, View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.NavigationListener, BookmarkListDialog.CopyListener, NoteEditDialog.NoteSaveListener,
        ReminderSettingsDialog.ToggleListener,
        PronunciationDialog.PronunciationListener, WordReminderDialog.ReminderListener,
        VoiceLangDialog.VoiceLangListener, QuickManagerDialog.ManagerListener {
    static boolean launched;
    public boolean autoSpeak = true;
    public List items;
    float fontScale;
    int selectedIndex = 0;
    SoundPool soundPool;
    List dictItems;
    String currentWord;
    boolean isPaused;
    ListView wordListView;
    DictListAdapter wordAdapter;
    WebView mainWebView;
    boolean isSearching2 = false;
    WebView onlineWebView;
    WebView eventWebView;
    ViewGroup webContainer;
    Toolbar toolbar;
    ImageButton clearButton2;
    EditText searchInput;
    View contentView;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            getGestureDetector(MainActivity.this).onTouchEvent(arg1);
            return false;
        }
    };
    float scaleFactor;
    RecyclerView recyclerView;
    ItemListAdapter resultAdapter1;
    boolean isSearching;
    Date lastDoubleTapTime;
    Toast toast;

    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            lastDoubleTapTime = new Date();
            doubleTapOnWebView(null, "");
            return true;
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
            showSoundLoading(MainActivity.this, timeoutSeconds, errorText, hasError, language);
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
            String format = String.format("https://clients4.google.com/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s", new Object[]{from, to, to1});
            String content = AppUtils.requestText(format, str, true);
            if (content != null) {
                if (!content.equals(str)) {
                    String hint = AppUtils.parseTranslation(content);
                    if (hint != null && hint.length() > 0) {
                        WordEntry2 entry = new WordEntry2(sourceText, null);
                        entry.hint = hint;
                        entry.checked = true;
                        entry.title = getTranslationTitle(MainActivity.this, to1);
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
                    refreshWordAdapter();
                } else {
                    int index = runIndexOfSpecialItem(MainActivity.this);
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
                        refreshWordAdapter();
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

    public class SpellCheckTask extends AsyncTask<String, Void, List> {
        String orgText;

        @Override
        protected List doInBackground(String... params) {
            String text = params[0];
            orgText = text;

            String format = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s",
                    Uri.encode(text));
            List items = new ArrayList();
            try {
                String content = AppUtils.fetchHtml(format, true);
                items = parseSpellSuggestions(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);
            showSuggestions(result, orgText);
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
                            boolean installed = isAppInstalled(MainActivity.this, imageItem.bundleId);
                            if (installed == false) {
                                DrawerMenuItem menuItem = new DrawerMenuItem(8, 2, imageItem.title, imageItem.iconUrl, 2131230923, imageItem.bundleId, imageItem.targetUrl);
                                notInstalledItems.add(menuItem);
                            }
                        }
                        applyResults(MainActivity.this, true, notInstalledItems);
                    }
                }
                if (DictBoxApp.getInstance().getAppLanguage().equals("en")) {
                    runShowDictsManager(MainActivity.this);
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
                    List items = DictionaryManager.getInstance().search(word);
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
                MainActivity.openExternalUrl(MainActivity.this, url);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);

        }
    }

    private class DbEventWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.contains("dbevent://")) {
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
            }

            return super.shouldOverrideUrlLoading(view, url);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            MainActivity.runSetPanelVisible(MainActivity.this, false);
            MainActivity.afterEventPageLoaded(MainActivity.this);
            if (eventWebView != null) {
                eventWebView.loadUrl("javascript:switchToTapMode();");
            }
        }
    }
}
