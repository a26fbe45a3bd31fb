package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryBase;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.OnlineTranslator;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.TextToSpeechHelper;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.Bookmark;
import com.dalvifen.dictbox.model.EntryComparator;
import com.dalvifen.dictbox.model.ItemInfo;
import com.dalvifen.dictbox.model.SiteItem;
import com.dalvifen.dictbox.model.SiteList;
import com.dalvifen.dictbox.model.SiteStore;
import app.ui.FaviconListAdapter;
import util.FileNameUtils;
import util.JsEscaper;
import textutils.TextFormatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity is also the TextToSpeech init listener: init status and activity results are
 * forwarded to the TextToSpeechHelper it owns.
 */
public class WebBrowserActivity extends BaseActivity implements TextToSpeech.OnInitListener {
    /**
     * Created in onCreate and shut down in onDestroy. The null checks in the callbacks cover calls
     * that arrive before it exists.
     */
    TextToSpeechHelper tts;
    /**
     * Holds the most recently started action mode, so the fragment can close the selection toolbar
     * once it has read the selected text.
     */
    ActionMode actionMode;
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        final Menu menu = mode.getMenu();
        actionMode = mode;
        // The item is added with no id (Menu.NONE), so its listener recognises it by title alone.
        // Returning false leaves the click unconsumed, so the normal menu handling still runs.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "DB Translate")
                .setEnabled(true)
                .setVisible(true)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item != null && item.getTitle() != null && item.getTitle().equals("DB Translate")) {
                            // The activity keeps no reference to the fragment, so the request goes
                            // through the bus. It is received by whichever BrowserFragment is
                            // currently registered between its onStart and onStop.
                            postTranslateEvent();
                        }
                        return false;
                    }
                })
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        // The custom item is added before super is called, so it is already in the menu the mode
        // shows.
        super.onActionModeStarted(mode);
    }

    private void postTranslateEvent() {
        // The ItemInfo title works as the event tag. The activity and BrowserFragment both
        // subscribe to ItemInfo and each acts only on its own title.
        EventBus.getDefault().post(new ItemInfo("TRANSLATE_NOW"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception thrown by the base class is swallowed, so the TTS helper still receives
        // the result below.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {

        }
        if (tts != null) {
            // The activity is passed as both the context and the init listener, matching the call
            // in onCreate.
            tts.onActivityResult(requestCode, resultCode, data, this, this);
        }
    }

    /**
     * Seeds the history list from a preset site list, but only when history is empty. Once any
     * entry exists, the presets are never added again on later launches. The preset file name
     * passes through toSiteName before the "pre_sites/" prefix is added.
     */
    private void loadSiteList() {
        SiteList historySiteList = SiteStore.getInstance().history;
        String siteCode = SiteStore.getInstance().toSiteName("english_sites.json");
        SiteList preSiteList = SiteStore.getInstance().getSite("pre_sites/" + siteCode);
        if (historySiteList.size() == 0) {
            for (int i=0; i<preSiteList.items.size(); i++) {
                Bookmark bm = preSiteList.items.get(i);
                historySiteList.addItem(bm.name(), bm.url());
            }
        }
    }

    /**
     * Shows history sites sorted by EntryComparator. Tapping a row asks for confirmation before
     * opening it, submitting the search box opens the typed address, and the filter menu item
     * toggles the search box and the delete buttons.
     */
    public static class HistoryFragment extends Fragment implements FaviconListAdapter.OnDeleteListener {
        ListView listView;
        SearchView searchView;
        /**
         * When true, the search view is hidden (GONE) and the adapter shows delete buttons. When
         * false, the search view is visible and there are no delete buttons. The filter item's
         * title is switched to match.
         */
        boolean searchVisible = false;
        MenuItem filterItem;

        @Override
        public void onDelete(String name, String url) {
            // Removes the entry from the "History" site list, then rebuilds the adapter the same
            // way reloadHistory does, so the row disappears and the delete-button state is kept.
            SiteList siteList = SiteStore.getInstance().getSite("History");
            siteList.removeItem(name, url);
            // Sorting a shallow clone leaves the order of the stored list untouched; only the
            // displayed copy is sorted.
            ArrayList list = (ArrayList) ((ArrayList) siteList.items).clone();
            Collections.sort(list, new EntryComparator());
            FaviconListAdapter adapter = new FaviconListAdapter(getContext(), (SiteItem[])list.toArray(new SiteItem[0]));
            adapter.showDelete = searchVisible;
            adapter.setListener(this);
            listView.setAdapter(adapter);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would
            // never be called.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.history_menu, menu);
            // Kept so onOptionsItemSelected can retitle the item on each toggle; it stays null
            // until the menu has been created.
            filterItem = (MenuItem) menu.findItem(R.id.action_filter);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.history_fragment, container, false);
            listView = (ListView) view.findViewById(R.id.listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Each adapter item is cast to Bookmark. Its URL is opened only through the
                    // age-confirmation dialog.
                    final Bookmark item = (Bookmark) listView.getAdapter().getItem(position);

                    confirmAndOpen(item.url());

                }
            });


            searchView = view.findViewById(R.id.search_view);
            // Keeps the search view from taking focus on its own when the fragment appears.
            searchView.setFocusable(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (query != null && query.length() > 0) {
                        String theUrl = query;
                        if (!theUrl.startsWith("http://") && !theUrl.startsWith("https://")) {
                            theUrl = "http://" + query;
                        }

                        openPage(theUrl);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing does not filter the list; only submission acts.
                    return false;
                }
            });


            return view;
        }

        /**
         * Only the positive button opens the page. The negative button and dismissing the dialog
         * both do nothing.
         */
        void confirmAndOpen(final String url) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            openPage(url);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("This site may contain the contents which may not suitable for teen or teenager. Make sure you are over 17+ age!").setPositiveButton("Sure", dialogClickListener)
                    .setNegativeButton("Not yet", dialogClickListener).show();
        }

        /**
         * The URL is passed as the "url" argument, which BrowserFragment.onCreate requires.
         * Because the fragment is replaced onto the back stack, Back returns to this list once the
         * page has no more WebView history.
         */
        void openPage(String url) {
            Fragment fragment = new BrowserFragment();
            Bundle b = new Bundle();
            b.putString("url", url);
            fragment.setArguments(b);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction tran = fm.beginTransaction();
            tran.replace(R.id.container, fragment);
            tran.addToBackStack(null);
            tran.commit();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            boolean handled = false;
            switch (id) {
                case R.id.action_filter:
                    // The flag flips first and the UI follows it: when it becomes true the title
                    // is set to show_filter and the search view is hidden; when false it is set to
                    // hide_filter and shown. reloadHistory then rebuilds the adapter so the delete
                    // buttons match the flag.
                    searchVisible = !searchVisible;
                    if (filterItem != null) {
                        if (searchVisible) {
                            filterItem.setTitle(getString(R.string.show_filter));
                            if (searchView != null) {
                                searchView.setVisibility(View.GONE);
                            }
                        } else {
                            filterItem.setTitle(getString(R.string.hide_filter));
                            if (searchView != null) {
                                searchView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    reloadHistory();
                    handled = true;
                    break;
            }

            return handled;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloading on each resume picks up entries that PageClient added to history while a
            // page was open.
            reloadHistory();
        }

        /**
         * Builds a fresh adapter from a sorted copy of the "History" list and applies the current
         * searchVisible to its delete buttons. Requires listView, so it must run after
         * onCreateView.
         */
        private void reloadHistory() {
            SiteList siteList = SiteStore.getInstance().getSite("History");
            ArrayList list = (ArrayList) ((ArrayList) siteList.items).clone();
            Collections.sort(list, new EntryComparator());
            FaviconListAdapter adapter = new FaviconListAdapter(getContext(), (SiteItem[])list.toArray(new SiteItem[0]));
            adapter.showDelete = searchVisible;
            adapter.setListener(this);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Holds two WebViews: pageView shows the site, and meaningView shows the meaning page inside
     * the search panel. Each has its own PageClient, and the client tells them apart by comparing
     * view identity.
     */
    public static class BrowserFragment extends Fragment {
        //the website to be loaded in this fragment
        String pageUrl = "https://vnexpress.net";
        WebView pageView;
        boolean pageLoaded = false;
        /**
         * The URL of the last pageView load that was recorded in history. It starts empty, so the
         * first finished load is always recorded.
         */
        String lastLoadedUrl = "";
        RelativeLayout loadingLayout;

        LayoutInflater layoutInflater;
        WebView meaningView;
        EditText wordInput;
        String meaningTemplate;
        ViewGroup resultContainer;
        ImageButton favoriteButton;
        /**
         * Raw list of Section objects. It is replaced on every meaning-page load, and lookUpWord
         * may insert an online-translator section at index 0 before rendering.
         */
        List lookupResults;
        ViewGroup searchPanel;
        ImageButton closeButton;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires arguments containing "url", as openPage supplies. If the key is absent,
            // pageUrl becomes null and the preset default is lost.
            pageUrl = getArguments().getString("url");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
            layoutInflater = inflater;
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.browser_fragment, container, false);
            loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);

            pageView = (WebView) view.findViewById(R.id.webView);
            pageView.setWebChromeClient(new WebChromeClient());
            // Both views enable JavaScript because the selection is read with evaluateJavascript
            // and the meaning page is driven entirely by javascript: URLs.
            pageView.getSettings().setAllowFileAccess(true);
            pageView.setWebViewClient(new PageClient());
            pageView.getSettings().setJavaScriptEnabled(true);
            // The load starts every time the view is created, so a recreated view opens pageUrl
            // again rather than the last page visited.
            pageView.loadUrl(pageUrl);


            searchPanel = view.findViewById(R.id.searchPanel);
            // The panel stays hidden until showMeaningOf opens it with a word.
            searchPanel.setVisibility(View.GONE);

            closeButton = view.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSearchPanelVisible(false);
                }
            });

            meaningView = (WebView) view.findViewById(R.id.webView2);
            meaningView.setWebChromeClient(new WebChromeClient());
            meaningView.getSettings().setAllowFileAccess(true);
            meaningView.setWebViewClient(new PageClient());
            meaningView.getSettings().setJavaScriptEnabled(true);

            ImageButton searchButton = (ImageButton) view.findViewById(R.id.searchButton);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null language, the speech player is left to choose how to speak the
                    // word.
                    searchWord(null);
                }
            });

            wordInput = (EditText) view.findViewById(R.id.wordInput);
            // The input cannot be edited by the user; it is filled only from a page selection or
            // from a word tapped in the meaning page.
            wordInput.setEnabled(false);
            // The template is read once per view creation; buildMeaningHtml copies it and fills
            // its placeholders for each section.
            meaningTemplate = AppUtils.readAsset("js/meaning_template.html");

            resultContainer = view.findViewById(R.id.resultContainer);

            favoriteButton = view.findViewById(R.id.favoriteButton);
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite();
                }
            });

            return view;
        }

        /**
         * An empty input does nothing. Otherwise the word is added to or removed from the bookmark
         * list, the list is flagged as changed with setDirty, and the star icon is refreshed.
         */
        private void toggleFavorite() {
            String query = wordInput.getText().toString();

            if (query.length() <= 0) {
                return;
            }


            if (WordListManager.getInstance().bookmarkList.containsWord(query)) {
                WordListManager.getInstance().bookmarkList.removeWord(query);
                WordListManager.getInstance().bookmarkList.setDirty(true);
                updateFavoriteIcon();
            }
            else {
                WordListManager.getInstance().bookmarkList.addWordIfAbsent(query);
                WordListManager.getInstance().bookmarkList.setDirty(true);
                updateFavoriteIcon();
            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The page view is paused before both views are destroyed. Only pageView is then
            // nulled, so canGoBack and goBackInPage become no-ops afterwards.
            pauseWebView();
            if (pageView != null) {
                pageView.destroy();
            }
            if (meaningView != null) {
                meaningView.destroy();
            }
            pageView = null;
        }

        // WebView.onPause is invoked through reflection
        private void pauseWebView() {
            // Does nothing when the view is already gone. Each reflective failure is printed and
            // ignored, so destruction continues.
            if (pageView != null) {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(pageView);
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

        private void translateSelection() {
            // The script returns the current selection. WebView delivers that result to the
            // callback as a JSON-encoded value, and trimPunctuation with PUNCTUATION is applied to
            // it before showMeaningOf receives it.
            this.pageView.evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                    if (value != null && value.trim().length() > 0) {
                        showMeaningOf(TextFormatter.trimPunctuation(value, TextFormatter.PUNCTUATION));
                    }
                    // The action mode is closed whether or not a word was shown. The null check
                    // covers a callback that arrives after the fragment has detached.
                    if (getActivity() != null) {
                        ((WebBrowserActivity) getActivity()).finishActionMode();
                    }
                }
            });
        }

        // A word tapped in the meaning page (switchToTapMode) is looked up in its turn.
        public void webview_onWLinkClicked(WebView view, String arg) {
            // The argument is URI-decoded, parsed as a JSON array, and element 1 is taken as the
            // word. For example, an argument that decodes to ["a","word."] gives "word" after
            // trimming punctuation. Any parse failure is printed and ignored. The method must stay
            // public with a (WebView, String) signature, because shouldOverrideUrlLoading finds it
            // through getMethod.
            try {
                String word = TextFormatter.trimPunctuation(new JSONArray(Uri.decode(arg)).optString(1), TextFormatter.PUNCTUATION);
                if (word.trim().length() > 0) {
                    showMeaningOf(word);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The selected or tapped word goes into the search panel, which shows its meaning.
        private void showMeaningOf(String word) {
            wordInput.setText(word.trim());
            // The panel only shows and loads the meaning page here. The lookup and rendering
            // happen later, in PageClient.onPageFinished, once that page has loaded.
            showMeaningPanel(!DictBoxApp.getPreferencesJson().optBoolean(AppConstants.SHOW_ADS_PREF, true));
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(ItemInfo m_event) {
            // Only the TRANSLATE_NOW title is handled; other ItemInfo events, such as the
            // activity's TRY_PLAY_OFFLINE, pass through.
            if (m_event != null && m_event.title.equals("TRANSLATE_NOW")){
                translateSelection();
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // The fragment is subscribed only while started, so translate requests posted while it
            // is stopped do not reach it.
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            super.onStop();

            EventBus.getDefault().unregister(this);
        }

        /**
         * Used by the activity's onBackPressed to decide between WebView history and the fragment
         * back stack.
         */
        public boolean canGoBack() {
            if (pageView != null) {
                return pageView.canGoBack();
            }

            return false;
        }

        /**
         * Shows a filled star when the input word is bookmarked and an outline otherwise. An empty
         * input leaves the icon unchanged.
         */
        private void updateFavoriteIcon() {
            String query = wordInput.getText().toString();

            if (query.length() <= 0) {
                return;
            }

            if (query.length() > 0) {
                if (WordListManager.getInstance().bookmarkList.containsWord(query)) {
                    favoriteButton.setImageResource(R.drawable.ic_action_favorite);
                }
                else {
                    favoriteButton.setImageResource(R.drawable.ic_action_favorite_outline);
                }
            }
        }



        /**
         * Handles page loads of the browsed page and of the meaning view.
         */
        private class PageClient extends WebViewClient {


            /**
             * Records pageView's current title and URL in the store's history, skipping pages with
             * no title or an empty one.
             */
            private void saveHistoryEntry() {
                if (pageView != null && pageView.getTitle() != null && pageView.getTitle().length() > 0) {
                    SiteStore.getInstance().history.addItem(pageView.getTitle(), pageView.getUrl());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // One client class serves both views, so the branch is chosen by which view
                // finished loading.
                if (view == pageView) {
                    // A finished load is recorded and the select-text hint is shown only when the
                    // URL differs from the last recorded one. Reloading the same URL therefore
                    // adds no duplicate entry.
                    if (!lastLoadedUrl.equals(url)) {
                        //save into history list
                        saveHistoryEntry();
                        lastLoadedUrl = url;
                        if (getActivity() != null) {
                            ((WebBrowserActivity) getActivity()).showSelectTextHint();
                        }

                    }

                    // The overlay is hidden after every page load and shown again in
                    // shouldOverrideUrlLoading for the next navigation.
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
                else if (view == meaningView) {
                    if (wordInput.getText() != null) {
                        String word = wordInput.getText().toString();

                        // The lookup runs only after the meaning page has loaded, because
                        // renderMeanings calls JavaScript functions that this page defines. The
                        // order is: search, then lookUpWord may prepend an online section, then
                        // render.
                        lookupResults = DictionaryLookup.getInstance().search(word);

                        try {
                            lookUpWord(word);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        renderMeanings(lookupResults, meaningView, word, false);
                    }

                    if (resultContainer != null) {
                        resultContainer.invalidate();
                    }
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){

                if (url.contains("dbevent://")) {
                    // Event URLs coming from the browsed page are still blocked (true is returned)
                    // but are not dispatched.
                    if (view != meaningView) {
                        //events are only accepted from the meaning page
                        return true;
                    }
                    String methodName = url.replace("dbevent://", "");

                    //Handle the event
                    String[] comps = methodName.split("&");

                    String method = comps[0];
                    String param = null;
                    if (comps.length > 1) {
                        param = comps[1];
                    }

                    try {
                        // Only public methods of BrowserFragment taking (WebView, String) can be
                        // found. Any lookup or invocation failure is printed, and true is still
                        // returned so the WebView never tries to navigate to the event URL.
                        final Method method2 = BrowserFragment.class.getMethod(method, WebView.class, String.class);
                        method2.invoke(BrowserFragment.this, view, param);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
                else {
                    // For ordinary navigation the loading overlay is shown, and the base class
                    // decides whether the WebView loads the URL itself.
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

        }


        /**
         * Decides whether to prepend an online-translator section to lookupResults. It does
         * nothing when the results or the query are null. Read-only sections are skipped, and any
         * other section whose source has C or D different from "en" cancels the online lookup.
         */
        private void lookUpWord(String query) {
            if (lookupResults != null) {
                if (query != null) {

                    boolean shouldLookupDict = true;
                    Iterator iterator = this.lookupResults.iterator();
                    while(iterator.hasNext()) {
                        Section s = (Section)iterator.next();
                        if (s.source.isReadOnly()) {
                            continue;
                        }

                        if (!s.source.C.equals("en") || !s.source.D.equals("en")) {
                            shouldLookupDict = false; //we won't need it
                        }
                    }

                    if (!shouldLookupDict) {
                        return;
                    }

                    //do a lookup in the online dictionary
                    String appLang = DictBoxApp.getInstance().getAppLanguage();
                    String targetLang = null;
                    String sourceLang = null;
                    // The language pair is chosen as follows. With an app language such as "fr",
                    // the query is matched against en and fr: a match on en gives en→fr, and
                    // anything else, including no match, gives fr→en. With an app language that is
                    // "en" or null, an English match gives en→first target language (or en if
                    // there is none), and otherwise the best match among the source languages plus
                    // en gives that language→en, defaulting to en.
                    if (appLang != null && !appLang.equals("en")) {
                        sourceLang = DictionaryLookup.getInstance().findBestMatch(query, Arrays.asList(new String[]{"en", appLang}));

                        if (sourceLang == null) {
                            sourceLang = appLang;
                        }

                        if (!sourceLang.equals("en")) {
                            sourceLang = appLang;
                            targetLang = "en";

                        } else {
                            sourceLang = "en";
                            targetLang = appLang;
                        }

                    } else {
                        sourceLang = DictionaryLookup.getInstance().findBestMatch(query, Arrays.asList(new String[]{"en"}));
                        if (sourceLang != null && sourceLang.equals("en")) {
                            //found source=en, now find target lang
                            List<String> langs = DictionaryLookup.getInstance().getTargetLanguages(true);
                            if (langs != null && langs.size() > 0) {
                                targetLang = langs.get(0);
                            } else {
                                targetLang = "en";
                            }
                            sourceLang = "en";
                        } else {
                            List<String> langs = DictionaryLookup.getInstance().getSourceLanguages(true);
                            langs.add("en");
                            sourceLang = DictionaryLookup.getInstance().findBestMatch(query, langs);

                            targetLang = "en";
                            if (sourceLang == null) {
                                sourceLang = "en";
                            }
                        }

                    }


                    if (targetLang != null) {
                        // An en→en pair adds nothing. Any other pair inserts the translator
                        // section at index 0, so it renders above the dictionary results.
                        if (!sourceLang.equals("en") || !targetLang.equals("en")) {
                            Section onlineTranslator = new Section();
                            onlineTranslator.title = query;
                            onlineTranslator.source = new OnlineTranslator(getContext(), sourceLang, targetLang, true);
                            onlineTranslator.body = ((OnlineTranslator)onlineTranslator.source).getDefinitionHtml(query);
                            lookupResults.add(0, onlineTranslator);
                        }
                    }
                }

            }
        }

        /**
         * Results of an async lookup arrive here as a String, which is HTML-encoded into a snippet
         * whose lang attribute is the translator's target language. The boolean is the lookup's
         * fromCache flag passed in from buildMeaningHtml: true shows the definition, false hides
         * the block. Null results are ignored.
         */
        private void showMeaning(DictionaryBase dict, String word, boolean fromActivity, Object results, String dictName) {
            OnlineTranslator dictionary = (OnlineTranslator) dict;
            if (results != null) {
                String json = (String) results;

                String htmlDef = "<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>";
                htmlDef = String.format(htmlDef, TextUtils.htmlEncode(word), dictionary.targetLang, TextUtils.htmlEncode(json));
                String defId = dictName;

                if (fromActivity) {
                    // Escaping lets the HTML sit inside a single-quoted JavaScript string in the
                    // URL. With dictName "x", the call becomes showOnlineDict('x-def', html, 'x',
                    // 'meaning-x').
                    String escaped = JsEscaper.escape(htmlDef);

                    String url = "javascript:showOnlineDict('%s','%s','%s','meaning-%s');";
                    url = String.format(url, defId+"-def", escaped, defId, defId);
                    meaningView.loadUrl(url);


                }
                else {  //hide
                    String url = "javascript:hideDictMeaning('%s');";
                    url = String.format(url,defId);
                    meaningView.loadUrl(url);

                }

            }
        }

        public String meaningPageUrl() {
            return "file:///android_asset/js/meaning.html";
        }

        public void goBackInPage() {

            if (pageView != null) {
                pageView.goBack();
            }
        }

        /**
         * A null list does nothing. A non-empty query is recorded in word history and the star
         * icon is refreshed. The HTML is then pushed in three javascript: calls that must stay in
         * this order: set the content, enable tap mode on the new content, and scroll to the top.
         */
        public void renderMeanings(List dictResults, WebView webView, String query, boolean fromActivity) {

            if (dictResults != null) {
                String htmlResults = "";

                if (query != null && (query.length() > 0)) {

                    if (query != null) {
                        WordListManager.getInstance().recordInHistory(query);
                    }

                }

                updateFavoriteIcon();

                //use template
                htmlResults = buildMeaningHtml(dictResults,query, webView);

                // Always empty, so setMeaningContent receives "[]" as its second argument.
                JSONArray dictNames = new JSONArray();


                String url = "javascript:setMeaningContent('%s','%s');";
                String escaped = JsEscaper.escape(htmlResults);
                url = String.format(url, escaped, dictNames.toString());
                webView.loadUrl(url);

                // Tap mode lets tapped words come back as dbevent links that reach
                // webview_onWLinkClicked.
                url = String.format("javascript:switchToTapMode(null);");
                webView.loadUrl(url);

                url = String.format("javascript:scrollToTopPage();");
                webView.loadUrl(url);

            }
        }

        /**
         * For each section, the entry HTML is parsed with Jsoup, its images are adjusted, and
         * cleanup specific to the shabdkosh dictionary is applied. A copy of the template is then
         * filled and the copies are concatenated in list order. Read-only sources also start an
         * async lookup whose result arrives later through showMeaning.
         */
        public String buildMeaningHtml(List dictResults, String query, WebView webView) {
            String htmlResult = "";
            Iterator iterator = dictResults.iterator();

            while(iterator.hasNext()) {
                Section info = (Section)iterator.next();


                Document doc = Jsoup.parse(info.buildHtml());

                //clean img
                Elements images = doc.select("img");
                for (Element image : images) {

                    // When the source hides images, only those whose class starts with "db"
                    // survive. For example, "dbicon" is kept, while "x-db" or a missing class
                    // (Jsoup returns "") is removed.
                    if (!info.source.showImages) {

                        //images whose class starts with "db" are kept
                        if (image.attr("class") == null || image.attr("class").indexOf("db") != 0) {
                            image.remove();
                        }

                    } else {
                        String imagePath =  image.attr("src"); //short image file name
                        if (imagePath != null) {
                            // When images are shown, each src is rewritten to the directory of the
                            // dictionary's path, followed by "res/" and the original file name.
                            // Jsoup returns "" for a missing attribute, so an image without a src
                            // still gets the rewritten prefix.
                            image.attr("src", FileNameUtils.getDirectory(info.source.path) + "res/" + imagePath);
                        }
                    }

                }

                // For the dictionary named "shabdkosh", all b, a and br elements are removed, and
                // every " by " is stripped from the resulting body.
                if (info.source.getDictionaryName().equals("shabdkosh")) {
                    //remove bold elements
                    Elements links = doc.select("b");
                    for (Element link : links) {
                        link.remove();
                    }

                    //remove links
                    links = doc.select("a");
                    for (Element link : links) {
                        link.remove();
                    }

                    //remove line breaks
                    links = doc.select("br");
                    for (Element link : links) {
                        link.remove();
                    }
                }

                String body = doc.body().html();

                if (info.source.getDictionaryName().equals("shabdkosh")) {
                    body = body.replace(" by ", "");
                }

                // String.replace fills every occurrence of each placeholder. __DISPLAY__ hides
                // read-only entries until their async result arrives. The word is HTML-encoded,
                // but the meaning is inserted as raw HTML. The meaning is filled last, so
                // placeholder-like text inside the body is never replaced.
                String entrySummary = meaningTemplate.replace("__DICT_ID__", info.source.getDictionaryName());
                if (info.source.isReadOnly()) {
                    entrySummary = entrySummary.replace("__DISPLAY__", "display:none;");
                } else {
                    entrySummary = entrySummary.replace("__DISPLAY__", "display:block;");
                }
                entrySummary = entrySummary.replace("__DICT_NAME__", info.source.getTitle());
                String content = TextUtils.htmlEncode(info.title);

                entrySummary = entrySummary.replace("__DICT_WORD__", content);
                entrySummary = entrySummary.replace("__DICT_MEANING__", body);


                htmlResult += entrySummary;

                if (info.source.isReadOnly()) {
                    // The query is copied to a final local so the anonymous listener can use it.
                    final String finalQuery = query;
                    ((DictionaryBase)info.source).lookupAsync(query, new DictionaryBase.DictionaryListener() {
                        @Override
                        public void onLookupResult(DictionaryBase source, String word, Object result, boolean fromCache) {
                            // Only results from OnlineTranslator sources other than the user,
                            // extra and default dictionaries are shown. This also guarantees that
                            // the cast in showMeaning succeeds. Lookup errors are ignored.
                            if (source != DictionaryLookup.getInstance().userDict && source != DictionaryLookup.getInstance().extraDict && (source == null || source != DictionaryLookup.getInstance().defaultDict) && source != null && source instanceof OnlineTranslator) {
                                showMeaning(source, finalQuery, fromCache, result, source.getDictionaryName());
                            }
                        }

                        @Override
                        public void onLookupError(DictionaryBase source, String error) {
                        }
                    });
                }
            }




            return htmlResult;
        }

        /**
         * The input is trimmed and spoken through SpeechPlayer. An empty input, or a view not yet
         * created, does nothing.
         */
        public void searchWord(String language) {

            String query = wordInput != null ? wordInput.getText().toString().trim() : "";

            if (query.length() > 0) {
                SpeechPlayer.getInstance().speakWordInLanguage(query, language, true, false, 0L);
            }
        }

        private void setSearchPanelVisible(boolean visible) {
            if (visible) {
                searchPanel.setVisibility(View.VISIBLE);
            }
            else {
                searchPanel.setVisibility(View.GONE);
            }
        }

        /**
         * Loading the meaning page triggers PageClient.onPageFinished for meaningView, which
         * performs the lookup for the word currently in wordInput.
         */
        public void showMeaningPanel(boolean showAd) {
            if (this.wordInput.getText() != null) {
                setSearchPanelVisible(true);
                meaningView.loadUrl(meaningPageUrl());
            }
        }
    }



    /**
     * Shown each time the browsed page finishes loading a new URL. It requires rootLayout in the
     * activity layout to be a CoordinatorLayout.
     */
    public void showSelectTextHint() {
        Snackbar.make((CoordinatorLayout) this.findViewById(R.id.rootLayout), "Select a text to translate", Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // In a browser page, Back first walks the WebView history. Once that is exhausted, the
        // default handling pops back to the history list, or finishes the activity when there is
        // no back-stack entry.
        if (fragment != null && fragment instanceof BrowserFragment) {
            BrowserFragment browserFragment = (BrowserFragment) fragment;
            if (browserFragment.canGoBack()) {
                browserFragment.goBackInPage();
            } else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // The action-bar up arrow behaves exactly like Back.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    public void registerEventBus() {
        // Unregistering first lets the method be called repeatedly without EventBus rejecting a
        // second registration of the same subscriber.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }
    @Override
    protected void onStart() {

        super.onStart();

        registerEventBus();

    }
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);

    }
    @Override
    protected void onStop() {
        super.onStop();
        try {
            // History added while browsing is persisted whenever the activity stops. Any save
            // failure is ignored, so unregistering still happens.
            SiteStore.getInstance().save();
        }catch (Exception e){}

        unregisterEventBus();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemInfo m_event) {
        // A TRY_PLAY_OFFLINE event passes its url and notes fields to the helper's speak call. Any
        // other title is ignored here.
        if (m_event.title.equals("TRY_PLAY_OFFLINE")) {
            if (tts != null) {
                tts.speak(m_event.url, m_event.notes, true);
            }
        }

    }

    @Override
    public void onInit(int status) {
        if (tts != null) {
            // Completes the helper's setup started by tts.init in onCreate.
            tts.onInitStatus(status);
        }
    }

    @Override
    protected void onDestroy() {
        if (tts != null) {
            // The helper is shut down before the base class tears the activity down.
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);


        ActionBar actionbar = getSupportActionBar();
        // Up clicks arrive in onOptionsItemSelected as android.R.id.home and are routed to
        // onBackPressed.
        actionbar.setDisplayHomeAsUpEnabled(true);


        tts = new TextToSpeechHelper();
        // The activity is passed as context and init listener; onInit receives the engine status
        // later.
        tts.init(true, this, this);

        // History is seeded before the first fragment is added, so the list the HistoryFragment
        // reads already contains the preset entries.
        loadSiteList();

        // Only on first creation. After recreation, the fragment manager restores the existing
        // fragments, and adding another one would stack a second history list.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tran = fm.beginTransaction();

            tran.add(R.id.container, new HistoryFragment());
            tran.commit();
        }


    }
}
