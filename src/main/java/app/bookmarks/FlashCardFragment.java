/*
 * Shows one flash card for the word in `word`: a cached picture, a meaning rendered in a local
 * HTML page inside a WebView, an audio button, a favorite button and an open button.
 * `onCreateView` wires the views and loads the asset page. When that page finishes loading,
 * `onPageReady` switches it into flash card mode and starts the picture lookup. Each time the page
 * becomes visible, `setUserVisibleHint` runs `MeaningLoadTask`, which builds a JavaScript call
 * from the offline dictionaries or falls back to an online translator. `meaningScript` and
 * `meaningVisible` connect the two paths, so the meaning is injected by whichever of page-ready or
 * meaning-ready happens second. Paging in the host activity is locked during picture loads and
 * WebView touches, and EventBus events restore the audio button when speech finishes.
 */
package app.bookmarks;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryBase;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.OnlineTranslator;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.model.ItemInfo;

import util.JsEscaper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Acts as click listener for the audio and favorite buttons; its own `DictionaryListener`
 * callbacks are empty, and lookups use separate listeners.
 */
public class FlashCardFragment extends Fragment implements DictionaryBase.DictionaryListener, View.OnClickListener {
    /**
     * Must be assigned before the view is created and before the page becomes visible, because
     * `onCreateView`, the meaning lookup and the picture lookup all read it.
     */
    public String word;
    ViewGroup rootView;
    ViewGroup nextArea;
    TextView wordView;
    ImageView pictureView;
    ImageView audioButton;
    ImageView openButton;
    ImageView favoriteButton;
    ProgressBar audioProgress;
    ProgressBar loadingBar;
    OnlineTranslator meaningLoader;
    MeaningLoadTask meaningTask;
    Section currentEntry;
    /**
     * Configured in `onCreate` to be synchronous and cache-only, so a lookup returns stored
     * pictures rather than searching.
     */
    ImageSearch dictCache = new ImageSearch(false);
    WebView webView;
    String tag = "FlashCardFragment";
    boolean loaded = false;
    /**
     * Becomes true once the page is in flash card mode; after that, meaning scripts are injected
     * as soon as they are ready instead of waiting for `enableFlashCardMode`.
     */
    boolean meaningVisible = false;
    /**
     * Holds a complete `javascript:setMeaningContent(...)` URL. An empty string means no meaning
     * has been built yet.
     */
    String meaningScript = "";
    /**
     * Timestamp of the last audio-button request; `onMessageEvent` compares it with
     * `ItemInfo.sortOrder` to decide when to restore the button.
     */
    long requestTime;
    public int dictIndex;
    /**
     * When true, becoming visible does not prefetch the word's speech.
     */
    public boolean skipReload = false;
    LayoutInflater inflater;
    /**
     * HTML fragment containing the `__DICT_ID__`, `__DICT_NAME__`, `__DICT_WORD__` and
     * `__DICT_MEANING__` placeholders, filled once per dictionary section.
     */
    String meaningTemplate = AppUtils.readAsset("js/meaning_template_flashcard.html");
    /**
     * Display mode 1, 2 or 3, as laid out by `applyModeLayout`; it starts from the activity's mode
     * in `onCreateView`.
     */
    int flashMode = 1;
    ConstraintLayout modeLayout;
    RelativeLayout meaningContainer;
    private GestureDetector gestureDetector;

    /**
     * Depends on `nightModeOn`, so `updateNightMode` must run before this URL is loaded.
     */
    public String getFlashCardUrl() {
        if (isNightMode())
            return "file:///android_asset/js/meaning_flashcard_night.html";
        else
            return "file:///android_asset/js/meaning_flashcard.html";
    }

    public boolean isNightMode() {
        return nightModeOn;
    }

    public class FlashCardWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the flash card page load counts as page-ready; other finished loads are
            // ignored.
            if (url.contains("meaning_flashcard")) {
                onPageReady(true, false);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }


    }

    /**
     * Requires the asset page to be loaded, because `enableFlashCardMode` calls functions defined
     * in that page.
     */
    public void onPageReady(boolean flashCardMode, boolean reload) {
        if (webView != null) {
            enableFlashCardMode();
        }
        if (pictureView != null) {
            pictureView.setVisibility(View.VISIBLE);
            startMeaningLoad();
        }
    }

    /**
     * Shows the loading indicator, builds `meaningScript` on a background thread, then on the main
     * thread either injects it or starts the online fallback.
     */
    private class MeaningLoadTask extends AsyncTask<String, Void, String> {

        protected String loadMeaningInBackground(String... params) {
            // Runs on the worker thread and writes the shared `meaningScript` field; the returned
            // string is not used.
            buildMeaningScript();
            return "";
        }

        protected void onMeaningPrepared(String result) {
            // If the page is not yet in flash card mode, injection is left to
            // `enableFlashCardMode`, which runs later from `onPageReady`.
            if (meaningVisible) {
                String hideIndicator = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                // An empty script means no offline dictionary produced HTML, so the online
                // translator is tried instead.
                if (meaningScript.equals("")) {
                    loadAlternateMeaning();
                } else {
                    if (webView != null) {
                        webView.loadUrl(hideIndicator);
                        webView.loadUrl(meaningScript);
                    }
                }
            } else {
                // Even while the page is not ready, the fallback is started; `onMeaningLoaded`
                // stores its result in `meaningScript` for later injection.
                if (meaningScript.equals("")) {
                    loadAlternateMeaning();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String showIndicatorScript = String.format("javascript:showFlashCardIndicator('%s');", "img-loading");
            if (webView != null) {
                webView.loadUrl(showIndicatorScript);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return this.loadMeaningInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onMeaningPrepared(result);
        }
    }

    /**
     * For example, if two dictionaries return sections, both template copies are concatenated,
     * escaped for a single-quoted JS string and wrapped as `javascript:setMeaningContent('<escaped
     * html>','');`. When no HTML is produced, `meaningScript` keeps its previous value.
     */
    void buildMeaningScript() {
        String meaningHtml;
        List<Section> searchSections = DictionaryLookup.getInstance().lookupAllDicts(word, false);
        meaningHtml = buildMeaningsHtml(searchSections, word);
        if (!meaningHtml.equals("")) {
            meaningHtml = JsEscaper.escape(meaningHtml);
            meaningScript = String.format("javascript:setMeaningContent('%s','%s');", meaningHtml, "");
        }
    }

    // Used when no offline dictionary gave a meaning: looks the word up through an online translator
    void loadAlternateMeaning() {
        // Chooses the translation direction. With app language `fr`, a word best matched as French
        // (or matched as neither) is translated fr→en; otherwise en→fr. With an English or null
        // app language, a non-English word is translated from its best source language into
        // English, and an English word into the first target language.
        String toLanguage = DictBoxApp.getInstance().getAppLanguage();
        String fromLanguage;
        if (toLanguage != null && !toLanguage.equals("en")) {
            List<String> possibleLanguages = Arrays.asList(new String[]{"en", toLanguage});
            String preferredLanguage = DictionaryLookup.getInstance().findBestMatch(word, possibleLanguages);
            if (!(preferredLanguage == null ? toLanguage : preferredLanguage).equals("en")) {
                fromLanguage = toLanguage;
                toLanguage = "en";
            } else {
                fromLanguage = "en";
            }
        } else {
            List<String> possibleLanguages = Arrays.asList(new String[]{"en"});
            String preferredLanguage = DictionaryLookup.getInstance().findBestMatch(word, possibleLanguages);
            if (preferredLanguage == null || !preferredLanguage.equals("en")) {
                List<String> sources = DictionaryLookup.getInstance().getSourceLanguages(true);
                sources.add("en");
                fromLanguage = DictionaryLookup.getInstance().findBestMatch(word, sources);
                toLanguage = "en";
                if (fromLanguage == null) {
                    fromLanguage = "en";
                }
            } else {
                List<String> targets = DictionaryLookup.getInstance().getTargetLanguages(true);
                if (targets != null && targets.size() > 0) {
                    toLanguage = (String) targets.get(0);
                } else {
                    toLanguage = "en";
                }
                fromLanguage = "en";
            }
        }
        // An en→en pair gives no useful translation, so only the loading indicator is hidden.
        if (fromLanguage.equals("en") && toLanguage.equals("en")) {
            if (meaningVisible) {
                String hideIndicator = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                webView.loadUrl(hideIndicator);
            }
        } else {
            new ArrayList<>();
            // `currentEntry` supplies the title and source that `buildMeaningHtml` puts into the
            // template.
            currentEntry = new Section();
            currentEntry.title = word;
            // The previous translator is released and its callback cleared before a new one
            // replaces it.
            if (meaningLoader != null) {
                meaningLoader.release();
                meaningLoader.setCallback(null);
            }
            meaningLoader = new OnlineTranslator(getContext(), fromLanguage, toLanguage, true);
            meaningLoader.initialize();
            currentEntry.source = meaningLoader;
            currentEntry.searchKey = meaningLoader.normalizeKey(word);
            // Results go to `onMeaningLoaded`; the error callback does nothing.
            meaningLoader.lookup(word, new DictionaryBase.DictionaryListener() {
                @Override
                public void onLookupResult(DictionaryBase d, String searchKey, Object result, boolean success) {
                    onMeaningLoaded(d, searchKey, success, result, null);
                }

                @Override
                public void onLookupError(DictionaryBase d, String searchKey) {

                }
            });
        }
    }

    /**
     * A null result only hides the indicator. On success, the text becomes `meaningScript`, so it
     * is shown now if the page is ready, or later by `enableFlashCardMode`. On failure, the
     * indicator is hidden.
     */
    private void onMeaningLoaded(DictionaryBase d, String searchKey, boolean success, Object result, String error) {
        if (result == null) {
            if (meaningVisible) {
                String hideIndicator = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                webView.loadUrl(hideIndicator);
            }
            return;
        }
        // The translation is HTML-encoded so it is shown as plain gray text; `result` is cast to
        // `String`.
        String defi = String.format("<span style='color:gray'>%s</span>", TextUtils.htmlEncode((String) result));
        if (success) {
            meaningScript = String.format("javascript:setMeaningContent('%s','%s');", JsEscaper.escape(buildMeaningHtml(defi)), "");
            if (webView != null && meaningVisible) {
                String hideIndicator = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                webView.loadUrl(hideIndicator);
                webView.loadUrl(meaningScript);
            }
        } else {
            if (meaningVisible) {
                String hideIndicator = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                webView.loadUrl(hideIndicator);
            }
        }
    }

    /**
     * Read-only sources are skipped. Each remaining section's HTML has its images removed, except
     * those whose class starts with `db`, and is placed into a copy of the template. An empty
     * section list yields an empty string.
     */
    public String buildMeaningsHtml(List<Section> searchSections, String searchWord) {
        String meaningSource = "";
        for (Section section : searchSections) {
            if (section.source.isReadOnly())
                continue;

            String finalMeaningFormat;
            Document doc = Jsoup.parse(section.buildHtml());
            for (Element element : doc.select("img")) {

                // `indexOf("db") == 0` keeps only images whose class attribute begins with `db`,
                // such as `dbicon`.
                if (element.attr("class") != null && element.attr("class").indexOf("db") == 0)
                    continue;
                element.remove();
            }
            // `Jsoup.parse` wraps fragments in html/head/body elements, and `doc.html()` outputs
            // that whole document.
            String db = doc.html();

            finalMeaningFormat = meaningTemplate.replace("__DICT_ID__", section.source.getDictionaryName());
            finalMeaningFormat = finalMeaningFormat.replace("__DICT_NAME__", section.source.getTitle());
            finalMeaningFormat = finalMeaningFormat.replace("__DICT_WORD__", section.title);


            finalMeaningFormat = finalMeaningFormat.replace("__DICT_MEANING__", db);
            meaningSource += finalMeaningFormat;
        }
        return meaningSource;
    }

    /**
     * Requires `currentEntry` to have been set by `loadAlternateMeaning`.
     */
    private String buildMeaningHtml(String defi) {
        String finalMeaningFormat = meaningTemplate.replace("__DICT_ID__", currentEntry.source.getDictionaryName());
        finalMeaningFormat = finalMeaningFormat.replace("__DICT_NAME__", currentEntry.source.getTitle());
        finalMeaningFormat = finalMeaningFormat.replace("__DICT_WORD__", currentEntry.title);


        finalMeaningFormat = finalMeaningFormat.replace("__DICT_MEANING__", defi);
        return finalMeaningFormat;
    }

    /**
     * Calls `WebView.onPause` through reflection; any reflection failure is printed and otherwise
     * ignored.
     */
    private void pauseWebView() {
        if (webView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cast assumes the host is a `FlashCardActivity`; with no activity attached, nothing
     * happens.
     */
    private void setLoadingState(boolean loading) {
        FlashCardActivity activity = (FlashCardActivity) getActivity();
        if (activity != null) {
            activity.setPagingLocked(loading);
        }
    }

    /**
     * Set only by `updateNightMode`; it stays false when the UI mode is undefined or lookup fails.
     */
    protected boolean nightModeOn = false;

    /**
     * If the original picture is already stored, it is shown immediately without locking paging.
     * Otherwise paging stays locked until `loadListener` reports the result.
     */
    private void startMeaningLoad() {
        if (ImageSearch.hasOriginal(word)) {
            loadCachedPicture();
            return;
        }
        setLoadingState(true);

        // The same tag is used to cancel this request in `onDestroy`.
        dictCache.requestTag = "pic_dict_" + dictIndex;
        dictCache.lookupAsync(word, loadListener);
        if (loadingBar != null)
            loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Setting `meaningVisible` here makes later `MeaningLoadTask` or translator results inject
     * immediately. Any script built before the page was ready is injected now.
     */
    private void enableFlashCardMode() {
        webView.loadUrl("javascript:setFlashCardMode()");
        meaningVisible = true;
        if (!meaningScript.equals("")) {
            String hideIndicator = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
            webView.loadUrl(hideIndicator);
            webView.loadUrl(meaningScript);
        }
    }

    /**
     * A null or empty word leaves the icon unchanged. `favoriteButton` must already be found, so
     * this runs only after view creation.
     */
    public void updateFavoriteIcon() {
        if (word != null && word.length() > 0) {
            if (WordListManager.getInstance().rememberedList.containsWord(word)) {
                favoriteButton.setImageResource(R.drawable.favorite_filled);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_empty);
            }
        }
    }

    /**
     * Mode 1 shows only the word. Mode 2 hides the word and meaning WebView and stretches the
     * meaning container. Mode 3 shows the WebView with a container 180 dp tall. Mode 1 does not
     * change the WebView's visibility, and any other value leaves the layout unchanged.
     */
    private void applyModeLayout() {
        switch (this.flashMode) {
            case 1:
                modeLayout.setVisibility(View.GONE);
                wordView.setVisibility(View.VISIBLE);
                break;
            case 2:
                wordView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                modeLayout.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet1 = new ConstraintSet();
                constraintSet1.clone(modeLayout);
                // Pins the container's bottom to the bottom of `mode_layout` so it fills the area.
                constraintSet1.connect(R.id.meaning_container, ConstraintSet.BOTTOM,
                        R.id.mode_layout, ConstraintSet.BOTTOM, 0);
                constraintSet1.applyTo(modeLayout);


                ConstraintLayout.LayoutParams params1 = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                meaningContainer.setLayoutParams(params1);
                break;
            case 3:
                webView.setVisibility(View.VISIBLE);
                modeLayout.setVisibility(View.VISIBLE);
                wordView.setVisibility(View.GONE);
                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(modeLayout);
                constraintSet2.clear(R.id.meaning_container, ConstraintSet.BOTTOM);
                constraintSet2.applyTo(modeLayout);

                // `AppUtils.dpToPx` converts the fixed 180 dp height to pixels.
                ConstraintLayout.LayoutParams params2 = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(180));
                meaningContainer.setLayoutParams(params2);
                break;
        }
    }

    /**
     * Uses request id 0, unlike the timestamps from the audio button, so `onMessageEvent` only
     * matches it while `requestTime` is still 0.
     */
    private void prefetchWord(String source) {
        SpeechPlayer.getInstance().speakWord(this.word, false, 0);
    }

    /**
     * Cycles 1→2→3→1. The activity is told the new mode, and `onCreateView` copies the activity's
     * mode into newly created pages.
     */
    private void cycleMode() {
        this.flashMode += 1;
        if (this.flashMode > 3)
            this.flashMode = 1;
        applyModeLayout();

        if (getActivity() != null) {
            ((FlashCardActivity) getActivity()).onFlashModeChanged(this.flashMode);
        }

    }

    /**
     * Uses the same candidate languages as `loadAlternateMeaning`, but returns the best-matching
     * language, which may be null. The English-app path ends with a list that must accept `add`.
     */
    private String resolveLanguage(String word) {
        String language ;
        String l = DictBoxApp.getInstance().getAppLanguage();
        if (l != null && !l.equals("en")) {
            List<String> possibleLanguages = Arrays.asList(new String[]{"en", l});
            return DictionaryLookup.getInstance().findBestMatch(word, possibleLanguages);
        }

        List<String> possibleLanguages = Arrays.asList(new String[]{"en"});
        language = DictionaryLookup.getInstance().findBestMatch(word, possibleLanguages);
        if (language != null && language.equals("en")) {
            return language;
        }
        List<String> targets = DictionaryLookup.getInstance().getSourceLanguages(true);
        targets.add("en");
        return DictionaryLookup.getInstance().findBestMatch(word, targets);
    }

    /**
     * Shows the cached picture, unlocks paging and hides the loading bar. Errors are ignored, and
     * `onDestroy` sets this field to null.
     */
    DictionaryBase.DictionaryListener loadListener = new DictionaryBase.DictionaryListener() {
        @Override
        public void onLookupResult(DictionaryBase d, String searchKey, Object result, boolean scoring) {
            loadCachedPicture();
            setLoadingState(false);

            if (loadingBar != null)
                loadingBar.setVisibility(View.GONE);
        }

        @Override
        public void onLookupError(DictionaryBase d, String searchKey) {

        }
    };

    /**
     * Decodes the full file at the original picture path. If the file is missing, the current
     * image is left unchanged.
     */
    void loadCachedPicture() {
        File picture = new File(ImageSearch.getOriginPath(word));
        if (picture.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(picture.getAbsolutePath());
            pictureView.setImageBitmap(myBitmap);
        }
    }

    @Override
    public void onLookupResult(DictionaryBase d, String searchKey, Object result, boolean scoring) {

    }

    @Override
    public void onLookupError(DictionaryBase d, String searchKey) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * For audio, language comes from the dictionary lookup, then from `resolveLanguage`. If both
     * fail, the activity is told that audio is unavailable. For the favorite button, the
     * word-list-changed flag is set and the toggle is handed to the activity with `dictIndex`.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.flash_audio) {
            String language = DictionaryLookup.getInstance().lookupLanguage(word);
            if (language == null) {
                language = resolveLanguage(word);
            }
            if (language == null) {
                FlashCardActivity activity = (FlashCardActivity) getActivity();
                if (activity != null)
                    activity.onAudioUnavailable(word);
            } else {
                if (audioButton != null && audioProgress != null) {
                    audioButton.setVisibility(View.GONE);
                    audioProgress.setVisibility(View.VISIBLE);
                }
                // This timestamp identifies the request, so only the matching completion event
                // restores the audio button.
                requestTime = System.currentTimeMillis();
                SpeechPlayer.getInstance().speakWord(word, false, requestTime);
            }
        }
        if (v.getId() == R.id.flag_button) {
            DictBoxApp.getInstance().wordListChanged = true;
            FlashCardActivity activity = (FlashCardActivity) getActivity();
            if (activity != null)
                activity.onFavoriteClicked(dictIndex, word);

        }
    }

    /**
     * Runs before `onCreateView`, so the image search settings and gesture detector are ready
     * before any touch or lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dictCache.premium = Boolean.TRUE;
        dictCache.synchronous = true;
        dictCache.cacheOnly = true;
        gestureDetector = new GestureDetector(getContext(), new FlashCardFragment.TapListener());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_flash_card, container, false);
        nextArea = rootView.findViewById(R.id.next_area);
        modeLayout = rootView.findViewById(R.id.mode_layout);
        meaningContainer = rootView.findViewById(R.id.meaning_container);
        nextArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleMode();
            }
        });

        pictureView = rootView.findViewById(R.id.flash_picture);
        audioButton = rootView.findViewById(R.id.flash_audio);
        audioButton.setOnClickListener(this);
        audioProgress = rootView.findViewById(R.id.flash_audio_progress);
        loadingBar = rootView.findViewById(R.id.loading_bar);

        favoriteButton = rootView.findViewById(R.id.flag_button);
        favoriteButton.setOnClickListener(this);
        updateFavoriteIcon();

        webView = rootView.findViewById(R.id.flash_meaning_web);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new FlashCardFragment.FlashCardWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A single tap cycles the mode. Otherwise paging is locked while a finger is down
                // and unlocked on release, and `false` lets the WebView still scroll.
                if (gestureDetector.onTouchEvent(event)) {
                    setLoadingState(false);
                    cycleMode();
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setLoadingState(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setLoadingState(false);
                        break;
                }
                return false;
            }
        });

        updateNightMode();

        webView.setBackgroundColor(Color.TRANSPARENT);
        // When this page finishes loading, `FlashCardWebClient` calls `onPageReady`.
        webView.loadUrl(getFlashCardUrl());
        wordView = rootView.findViewById(R.id.flash_word);
        wordView.setText(word);
        // The word starts hidden; `applyModeLayout` shows it in mode 1.
        wordView.setVisibility(View.GONE);

        FlashCardActivity activity = (FlashCardActivity) getActivity();
        if (activity != null) {
            this.flashMode = activity.flashMode;
        }
        applyModeLayout();
        openButton = rootView.findViewById(R.id.open_button);
        if (activity != null) {
            if (activity.isOpenButtonHidden())
                openButton.setVisibility(View.GONE);
            else
                openButton.setVisibility(View.VISIBLE);
        }
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashCardActivity activity = (FlashCardActivity) getActivity();
                if (activity != null) {
                    activity.openWord(word);
                }
            }
        });

        return rootView;
    }

    /**
     * Masks `uiMode` down to its night bits. Undefined values leave the flag unchanged, and
     * exceptions such as those from `getResources` while the fragment is detached are printed.
     */
    public void updateNightMode() {
        try {
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're in day time
                    nightModeOn = false;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're at night!
                    nightModeOn = true;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the WebView, drops view and listener references, cancels the picture request using the
     * same tag, cancels the meaning task and releases the translator.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        pauseWebView();
        webView = null;
        loadListener = null;
        if (this.dictCache != null)
            this.dictCache.cancelRequest("pic_dict_" + this.dictIndex);
        if (this.meaningTask != null)
            this.meaningTask.cancel(true);
        if (this.meaningLoader != null) {
            this.meaningLoader.release();
            this.meaningLoader.setCallback(null);
        }
    }

    /**
     * Each time the page becomes visible, a new task rebuilds the meaning. This can run before the
     * view exists, which is why the task checks `webView` for null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible == true) {
            meaningTask = new FlashCardFragment.MeaningLoadTask();
            meaningTask.execute("");
            if (!skipReload) {
                prefetchWord("setUserVisibleHint");
            }
        }
    }


    /**
     * Runs on the main thread. Events whose `sortOrder` differs from `requestTime` are ignored,
     * such as those for other cards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemInfo itemInfo) {
        if (requestTime == itemInfo.sortOrder) {
            if (audioButton != null && audioProgress != null) {
                audioButton.setVisibility(View.VISIBLE);
                audioProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registration here is paired with unregistration in `onStop`, so events arrive only while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returning true from `onSingleTapUp` makes `gestureDetector.onTouchEvent` report single taps,
     * which the WebView touch listener turns into mode changes.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

    }


}
