/*
 * Robolectric tests of the web dictionaries for the current word, the built-in web reader and the
 * picture dictionary. Each test reads files that it writes into a temporary folder, which serves
 * as the root of a StandInServer whose URL is stored in the SERVER_URL_KEY preference. The Pages
 * shadow replaces WebView: it fetches real http pages with Jsoup to get their titles and image
 * sources, and it answers selection scripts from a static field. Because `Pages.loaded` and
 * `Pages.selection` are static, they carry state between tests, so `loaded` is cleared before each
 * test and mid-test wherever only later loads matter. Asynchronous app work is awaited with
 * `until`, which runs the main looper between polls.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import com.dalvifen.dictbox.activity.WebDictsOfLangActivity;
import com.dalvifen.dictbox.model.ItemInfo;
import com.dalvifen.dictbox.model.ImageSearchLoader;
import com.dalvifen.dictbox.model.SiteList;
import com.dalvifen.dictbox.model.SiteStore;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import server.StandInServer;

/**
 * Web dictionaries for the current word, the built-in web reader and the picture dictionary, with
 * pages, the web-dictionary catalogue and image results from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebDictsTest.Pages.class)
public class WebDictsTest {
    /**
     * Holds the server's files; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * A new server is created for each test and stopped in `stopServer`.
     */
    private StandInServer server;

    /**
     * Beside recording what the app loads, this WebView fetches http pages for their title, runs
     * the image script's job (collect the page's img sources, at most "var max") and answers a
     * selection query with the text the user selected.
     */
    @Implements(WebView.class)
    public static class Pages extends StartApp.PageRecorder {
        /**
         * Returned by `evaluateJavascript` for any script that asks for the selection; a test sets
         * it before triggering the lookup.
         */
        static String selection = "";
        @RealObject
        WebView real;
        /**
         * The last non-javascript URL loaded. The image step below uses it to know which page to
         * scan.
         */
        String page = "";
        /**
         * Taken from the fetched page before the load is recorded, so `getTitle` already answers
         * for the new page. Example: loading the server's story.html gives "A story".
         */
        String title = "";

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Script URLs leave `page` and `title` alone, so they keep describing the document
            // that is shown.
            if (!url.startsWith("javascript:")) {
                page = url;
                title = url.startsWith("http") ? fetch(url).title() : "";
            }
            super.loadUrl(url);
            if (url.startsWith("javascript:")) {
                // Reacts only when the loaded script carries the onLoaded event and the current
                // page came over http. For other pages there is nothing to fetch.
                if (url.contains("dbevent://onLoaded") && page.startsWith("http")) {
                    // Reads N from "var max = N;" in the script. If that text is missing, the
                    // whole URL remains and parseInt throws, which fails the test.
                    int max = Integer.parseInt(url.replaceAll("(?s).*var max = (\\d+);.*", "$1"));
                    JSONArray items = new JSONArray();
                    for (Element img : fetch(page).select("img")) {
                        // Keeps the first `max` img src values in document order. For example, max
                        // 2 on a page with three images keeps the first two.
                        if (items.length() < max) items.put(img.attr("src"));
                    }
                    // Gives the app's WebViewClient a URL with the event name followed by the
                    // URI-encoded JSON object {"items":[...]}. This is the same channel the page
                    // script's event would use.
                    getWebViewClient().shouldOverrideUrlLoading(real,
                            "dbevent://onLoaded&" + Uri.encode("{\"items\":" + items + "}"));
                }
            }
        }

        /**
         * Empty for non-http pages and before any load.
         */
        @Implementation
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Wraps the selection in double quotes because WebView hands script results back as
            // JSON values. Any other script never gets its callback called.
            if (script.contains("getSelection()") && callback != null) callback.onReceiveValue("\"" + selection + "\"");
        }

        private static Document fetch(String url) {
            // Runs synchronously on the calling thread. A failed fetch becomes an unchecked
            // exception, so the test stops at once.
            try {
                return Jsoup.connect(url).get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Before
    public void startAppAndServer() throws Exception {
        // `loaded` is static on the recorder and would otherwise still hold URLs from an earlier
        // test.
        Pages.loaded.clear();
        server = new StandInServer(temp.getRoot(), 0);
        // Points the app's online requests at this test's server.
        DictBoxApp.putPreference(AppSettings.SERVER_URL_KEY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1500 times, 20 ms apart, so about 30 s. It does not fail on timeout; the
        // assertions that follow do. Idling the main looper lets callbacks posted by background
        // work run.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs anything the final successful poll left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String path, String text) throws Exception {
        // Paths are relative to the server root. For example "webdicts/en.json" becomes a file in
        // the folder the server serves.
        FileUtils.write(new File(temp.getRoot(), path), text, StandardCharsets.UTF_8);
    }

    /** The app's start: the main screen, once the bundled dictionaries are installed. */
    private static MainActivity main() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the bundled-dictionary task to clear, so later steps do not race the install.
        until(() -> DictBoxApp.getInstance().offlineDictTask == null);
        return main;
    }

    private static void type(MainActivity main, String word) {
        main.searchInput2.setText(word);
        // Sends the keyboard's Done action, which starts the lookup just as the user would. The
        // idle then lets the result display.
        main.searchInput2.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webDictionariesAreAddedFromTheCatalogueOrderedAndOpenedForTheWord() throws Exception {
        // The main screen is started before the catalogue file exists, so only the language screen
        // reads it.
        MainActivity main = main();
        write("webdicts/en.json", "[{\"title\":\"Alpha\",\"url\":\"http://alpha.test/?w=__WORD__\"},"
                + "{\"title\":\"Beta\",\"url\":\"http://beta.test/__WORD__\"},{\"title\":\"Gamma\",\"url\":\"http://g.test/__WORD__\"}]");
        ActivityController<WebDictsOfLangActivity> langDicts = Robolectric.buildActivity(WebDictsOfLangActivity.class,
                new Intent().putExtra("mLangCode", "en")).setup();
        ListView catalogue = langDicts.get().findViewById(R.id.list);
        // The catalogue arrives from the server asynchronously, so the test waits until all three
        // entries are in the adapter.
        until(() -> catalogue.getAdapter() != null && catalogue.getAdapter().getCount() == 3);
        // A row view built with a null convertView is bound to entry i, so checking its switch
        // turns that dictionary on.
        for (int i = 0; i < 3; i++) {
            ((SwitchCompat) catalogue.getAdapter().getView(i, null, catalogue).findViewById(R.id.switch1)).setChecked(true);
        }
        langDicts.pause().stop(); // leaving the screen saves the switched-on dictionaries

        // The order screen lists the dictionaries that were switched on.
        ReOrderActivity reorder = Robolectric.buildActivity(ReOrderActivity.class).setup().get();
        ListView order = reorder.findViewById(2131296619);
        // Clicking the row's check box marks it for deletion. `deleteSelectedItems` then removes
        // it without showing the confirm dialog.
        order.getAdapter().getView(0, null, order).findViewById(R.id.checkBox).performClick();
        reorder.deleteSelectedItems(); // the delete button's confirmed action
        assertEquals(2, order.getAdapter().getCount());
        ((com.mobeta.android.dslv.DragSortListView) order).moveItem(1, 0); // a drag and drop

        // the main screen's online tabs and its web dictionaries button use the same list
        type(main, "happy");
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The online tabs are checked at the end of the tab row, so the last tab shows the final
        // dictionary in the stored order.
        assertEquals("Beta", tabs.getTabAt(tabs.getTabCount() - 1).getText().toString()); // the online tabs, in order
        // The web dictionaries button starts OnlineActivity. Its intent is replayed so the new
        // activity gets the same extras.
        main.onWebDictionaries();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OnlineActivity.class.getName(), started.getComponent().getClassName());
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class, started).setup().get();
        ListView engines = online.findViewById(R.id.listView); // unpaid: the list that opens the browser
        assertEquals(2, engines.getAdapter().getCount());
        // Tapping the first engine starts a browser intent whose data is the URL with the word
        // filled in.
        engines.performItemClick(null, 0, 0);
        assertEquals("http://alpha.test/?w=happy", shadowOf(online).getNextStartedActivity().getDataString());
    }

    @Test
    public void webReaderOpensAPageLooksUpTheSelectedOrTappedWordAndKeepsHistory() throws Exception {
        // Written before the reader opens, so the server can serve it when the query is submitted.
        write("story.html", "<html><head><title>A story</title></head><body>The happy river.</body></html>");
        MainActivity main = main();
        ListView quickActions = main.findViewById(R.id.list_result);
        // Clicks every quick-action row whose size is 3 and whose id is 24. The row is matched by
        // values, not by its label.
        for (int i = 0; i < quickActions.getAdapter().getCount(); i++) {
            WordSettings row = (WordSettings) quickActions.getAdapter().getItem(i);
            if (row.getSize() == 3 && row.getId() == 24) quickActions.performItemClick(null, i, 0);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<WebBrowserActivity> reader = Robolectric.buildActivity(WebBrowserActivity.class, started).setup();
        WebBrowserActivity browser = reader.get();
        ListView sites = browser.findViewById(R.id.listView);
        // The list is seeded from the pre_sites lists, so it has entries before the user visits
        // any site.
        assertTrue(sites.getAdapter().getCount() >= 3); // seeded from pre_sites

        ((SearchView) browser.findViewById(R.id.search_view)).setQuery(server.url() + "/story.html", true);
        // The idle lets the submitted URL load. The shadow's `loadUrl` then fetches the page and
        // records "A story" as its title.
        shadowOf(Looper.getMainLooper()).idle();
        // Set before the event is posted, because the translate action asks the WebView for the
        // selection through `evaluateJavascript`.
        Pages.selection = "happy.";
        EventBus.getDefault().post(new ItemInfo("TRANSLATE_NOW")); // the "DB Translate" selection action
        shadowOf(Looper.getMainLooper()).idle();
        View panel = browser.findViewById(R.id.searchPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        String meaning = "";
        // Keeps the last meaning script, since `loaded` holds every URL the WebViews loaded.
        for (String url : Pages.loaded) if (url.startsWith("javascript:setMeaningContent(")) meaning = url;
        assertTrue(meaning, meaning.contains("happy"));

        // A tab-separated model line maps "river" to "rivière". Setting the app language to fr
        // makes the translator use this file.
        write("translate/models/fr.txt", "river\trivi\u00e8re\n");
        DictBoxApp.putPreference(AppConstants.PREF_APP_LANGUAGE, "fr");
        WebView meaningView = browser.findViewById(R.id.webView2); // a word tapped in the meaning
        // Cleared so that the searches below see only what the tap loads.
        Pages.loaded.clear();
        // Calls the meaning view's client directly with the link event the page would send. Its
        // argument is a URI-encoded JSON array of three strings.
        shadowOf(meaningView).getWebViewClient().shouldOverrideUrlLoading(meaningView,
                "dbevent://webview_onWLinkClicked&" + Uri.encode("[\"The\",\"river.\",\"\"]"));
        // The translator section is shown last, so its appearance means the new meaning has loaded
        // as well.
        until(() -> String.join("", Pages.loaded).contains("javascript:showOnlineDict('online_translator-def'"));
        for (String url : Pages.loaded) if (url.startsWith("javascript:setMeaningContent(")) meaning = url;
        assertTrue(meaning, meaning.contains("river"));
        String translated = "";
        for (String url : Pages.loaded) if (url.startsWith("javascript:showOnlineDict(")) translated = url;
        assertTrue(translated, translated.contains("rivi\u00e8re"));

        // The favorite button bookmarks the word now shown in the panel, which after the tap is
        // "river".
        browser.findViewById(R.id.favoriteButton).performClick();
        assertTrue(WordListManager.getInstance().bookmarkList.containsWord("river"));
        reader.pause().stop(); // the site lists are saved when the reader stops
        String history = FileUtils.readFileToString(new File(SiteStore.getSitesPath("History.json")), StandardCharsets.UTF_8);
        // The history entry stores the title that `getTitle` gave and the page URL.
        assertTrue(history.contains("A story") && history.contains("/story.html"));
    }

    @Test
    public void changedPictureIsSavedShownAndClearedWithTheCache() throws Exception {
        // Two copies of the same PNG give the image search two results to show.
        byte[] png = pngBytes();
        Files.createDirectories(new File(temp.getRoot(), "images/cat").toPath());
        Files.write(new File(temp.getRoot(), "images/cat/1.png").toPath(), png);
        Files.write(new File(temp.getRoot(), "images/cat/2.png").toPath(), png);
        MainActivity main = main();
        type(main, "cat");
        // This must open the image picker for result with request code 5. The request is kept so
        // its result can be delivered back.
        main.changePictureImage(main.mainWebView, "cat");
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5, request.requestCode);

        OnlineImagesActivity images = Robolectric.buildActivity(OnlineImagesActivity.class, request.intent).setup().get();
        GridView grid = images.findViewById(R.id.imageGrid);
        // Results load asynchronously. The wait ends once both served images are in the grid.
        until(() -> grid.getAdapter().getCount() == 2);
        // Picking an image saves it and finishes the picker. The result carries the saved path.
        grid.performItemClick(null, 1, 0);
        until(images::isFinishing);
        Intent result = shadowOf(images).getResultIntent();
        String path = result.getStringExtra(AppConstants.EXTRA_IMAGE_PATH);
        assertEquals(ImageSearch.getOriginPath("cat"), path);
        // Saving the choice also writes a thumbnail next to the original.
        assertTrue(new File(ImageSearch.getThumbPath("cat")).exists());

        // Delivers the picker's result to the main screen. The main screen then sends the saved
        // file's URL to its page.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertTrue(shadowOf(main.mainWebView).getLastLoadedUrl().contains("updatePicDictWithURL('file:///" + path));
        main.showPicDict("cat", false); // the picture section shows the cached picture
        // With no new pick, the section falls back to the file saved above.
        assertTrue(shadowOf(main.mainWebView).getLastLoadedUrl().contains("file:///" + path));

        ImageSearch.clearPicCache();
        // Clearing the cache removes the saved original for the word.
        assertFalse(ImageSearch.hasOriginal("cat"));
    }

    @Test
    public void imageSearchUrlIsBuiltFromTheServerSettingWithTheWordEncoded() throws Exception {
        // The word is form-encoded: the space becomes '+' and '&' becomes "%26", so "ice cream&co"
        // gives "ice+cream%26co". The rest of the query is fixed text after the server setting's
        // URL.
        assertEquals(server.url() + "/search?q=ice+cream%26co&tbm=isch&source=lnms&sa=X",
                new ImageSearchLoader(DictBoxApp.getInstance()).buildSearchUrl("ice cream&co"));
    }

    @Test
    public void siteListsMergeByUrlAndStarredNamesTheBookmarks() {
        SiteList list = SiteStore.getInstance().getSite("pre_sites/english_sites");
        int seeded = list.size();
        assertTrue(seeded > 0);
        // A URL already in the list is not added again, whatever the title.
        list.addItem("Again", list.items.get(0).url); // the same url is not added twice
        // An entry with an empty URL is rejected, so the size stays at the seeded count.
        list.addItem("No url", "");
        assertEquals(seeded, list.size());
        // Removal matches the URL and ignores the title passed in.
        list.removeItem("any title", list.items.get(0).url);
        assertEquals(seeded - 1, list.size());
        // Identity checks: these names return the store's own bookmark and history objects, not
        // copies.
        assertTrue(SiteStore.getInstance().getSite("starred") == SiteStore.getInstance().bookmarks);
        assertTrue(SiteStore.getInstance().getSite("history") == SiteStore.getInstance().history);
    }

    @Test
    public void onlinePictureIsDecodedFromBase64AndSavedOnlyWhenItIsAnImage() throws Exception {
        Files.createDirectories(new File(temp.getRoot(), "images/dog").toPath());
        // The server serves this file for "dog". The lookup below should save it and report where.
        Files.write(new File(temp.getRoot(), "images/dog/1.png").toPath(), pngBytes());
        // A one-element array lets the anonymous listener hand its result back to the test. "none"
        // means no answer yet.
        final String[] answer = {"none"};
        new ImageSearch(false).lookupAsync("dog", new DictionaryBase.DictionaryListener() {
            @Override
            public void onLookupResult(DictionaryBase dict, String word, Object result, boolean found) {
                answer[0] = (String) result;
            }

            @Override
            public void onLookupError(DictionaryBase dict, String word) {
            }
        });
        until(() -> !"none".equals(answer[0]));
        assertEquals(ImageSearch.getOriginPath("dog"), answer[0]);
        // The saved file must match the served bytes exactly, so the image is stored as received.
        assertTrue(java.util.Arrays.equals(pngBytes(), Files.readAllBytes(new File(answer[0]).toPath())));

        // A data URL whose payload is not valid base64 is refused.
        assertFalse(ImageSearch.savePicture("owl", "data:image/png;base64,@@not base64@@"));
        assertFalse(ImageSearch.savePicture("owl", "http://127.0.0.1/owl.png"));
        // Neither refused save leaves a file behind for the word.
        assertFalse(ImageSearch.hasOriginal("owl"));
    }

    private static byte[] pngBytes() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Encodes a blank 4×3 RGB image as PNG. The dog test compares the output of two calls, so
        // it relies on the encoder giving the same bytes for the same image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
