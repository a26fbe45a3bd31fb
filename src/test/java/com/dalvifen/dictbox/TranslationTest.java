/*
 * Tests translation from end to end under Robolectric: lookups on the main screen that fall
 * through to the translator section, offline language packs, and the screens for packs, language
 * choice, sentence translation and the translator's history and bookmarks. Before each test, the
 * app's start-up task is awaited, the recorded WebView URLs are cleared, and a local HTTP server
 * is started over a temporary folder that holds a French model file. The app is then pointed at
 * that server with French as its language. Results are read from the scripts StartApp.PageRecorder
 * keeps, from the history word list and from saved preferences.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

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
import org.robolectric.shadows.ShadowAlertDialog;

import app.bookmarks.BookmarkListFragment;
import com.dalvifen.dictbox.activity.BookmarkTranslatorActivity;
import com.dalvifen.dictbox.activity.LanguageActivity;
import com.dalvifen.dictbox.activity.OfflineTranslationActivity;
import com.dalvifen.dictbox.activity.SentTranslatorMainActivity;
import com.google.mlkit.common.model.RemoteModelManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;

import server.StandInServer;
import translate.TranslateModel;

/** Translation: the translator section of the main screen (offline pack or online), packs, translator screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PageRecorder.class)
public class TranslationTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Created in startServer and stopped in stopServer, so each test gets its own server over its
     * own folder.
     */
    private StandInServer server;
    private File root;

    @Before
    public void startServer() throws Exception {
        // Blocks until the app's start-up task is done, so it cannot overlap the test.
        DictBoxApp.getInstance().offlineDictTask.get();
        // PageRecorder.loaded is static, so URLs from earlier tests are dropped first.
        StartApp.PageRecorder.loaded.clear();
        root = temp.getRoot();
        // The only model file served: one English word and its French word per line, separated by
        // a tab; no file is written for German.
        write("translate/models/fr.txt", "house\tmaison\nthe\tla\nand\tet\ngarden\tjardin\n");
        server = new StandInServer(root, 0);
        DictBoxApp.putPreference(AppSettings.SERVER_URL_KEY, server.url());
        // With French as the app language, English text is translated into French.
        DictBoxApp.putPreference(AppConstants.PREF_APP_LANGUAGE, "fr");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Creates missing parent folders, so nested paths under root can be written.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Up to 200 rounds of idling the main looper and sleeping 20 ms, about four seconds; the final
     * assertTrue fails the test if the condition never held.
     */
    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String historyMeaning(String word) {
        WordEntry entry = WordListManager.getInstance().historyList.findWordByWord(word);
        // Null when the word is not in the history list.
        return entry == null ? null : entry.meaning;
    }

    private static MainActivity lookUp(String text) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.searchInput2.setText(text);
        // The search box's Done action starts the lookup; the activity is returned without waiting
        // for the result.
        activity.searchInput2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return activity;
    }

    private static OnlineTranslator translator(MainActivity activity) {
        for (Object section : activity.dictItems) {
            // Returns the first section whose source is an OnlineTranslator; null means the lookup
            // built no translator section.
            if (((Section) section).source instanceof OnlineTranslator) return (OnlineTranslator) ((Section) section).source;
        }
        return null;
    }

    /** A page script showed the translation in the translator section. */
    private static boolean shown(String translation) {
        for (String url : StartApp.PageRecorder.loaded) {
            // Matches a showOnlineDict call aimed at online_translator-def whose script contains
            // the text anywhere.
            if (url.startsWith("javascript:showOnlineDict('online_translator-def'") && url.contains(translation)) return true;
        }
        return false;
    }

    @Test
    public void aWordNoDictionaryHasIsTranslatedOnline() throws Exception {
        lookUp("maison");
        // Passes once the page has shown house and the history stores house as the meaning of
        // maison.
        await(() -> shown("house") && "house".equals(historyMeaning("maison")));
    }

    @Test
    public void thePairComesFromDetectionOverTheDictionariesAndTheAppLanguage() throws Exception {
        // a sentence no dictionary has, whose words en_basic knows: English, so into the app language
        MainActivity activity = lookUp("The house and the garden");
        // The pair is read right after lookUp returns, so the translator section is already built
        // before any translation arrives.
        assertEquals("en>fr", translator(activity).sourceLang + ">" + translator(activity).targetLang);
        // The expected text follows fr.txt word by word: the gives la, house gives maison, and
        // gives et, garden gives jardin.
        await(() -> shown("la maison et la jardin"));

        DictBoxApp.putPreference(AppConstants.PREF_APP_LANGUAGE, "en");
        assertNull(translator(lookUp("maison"))); // nothing to translate between English and English
    }

    @Test
    public void aPackTheServerHasNoModelForFailsAndIsNotInstalled() throws Exception {
        // A one-element array lets the anonymous listener set a flag the test can read.
        boolean[] failed = {false};
        OfflinePackManager.PackListener listener = new OfflinePackManager.PackListener() {
            public void onPackDownloaded(String code) {}
            // Only a failure reported for de sets the flag.
            public void onPackFailed(String code) { failed[0] = code.equals("de"); }
            public void onRefresh() {}
        };
        OfflinePackManager.getInstance().addListener(listener);
        // Asked for de_DE, the manager tracks the pack under the code de.
        OfflinePackManager.getInstance().downloadPack("de_DE");
        // The pack is listed as soon as its download starts.
        assertTrue(OfflinePackManager.getInstance().hasPack("de"));
        await(() -> failed[0]);
        // After the failure the pack is neither listed nor installed.
        assertFalse(OfflinePackManager.getInstance().hasPack("de") || OfflinePackManager.getInstance().isInstalled("de"));
        // Removes the listener so the shared manager keeps nothing from this test.
        OfflinePackManager.getInstance().removeListener(listener);
    }

    @Test
    public void aDownloadedPackTranslatesOfflineUntilRemoved() throws Exception {
        OfflineTranslationActivity screen = Robolectric.buildActivity(OfflineTranslationActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView1);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2); // English and the app language
        // Row 1 is French; tapping its icon starts the download from the server.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageView1).performClick();
        await(() -> OfflinePackManager.getInstance().isInstalled("fr"));
        String saved = new String(Files.readAllBytes(new File(DictBoxApp.getFilesDirPath(), "preferences.json").toPath()), StandardCharsets.UTF_8);
        assertEquals("[\"fr\"]", new JSONObject(saved).optString("offline-packs")); // a restart keeps the pack

        // Once the server is stopped, the lookup must be answered by the installed pack.
        server.stop();
        lookUp("maison");
        await(() -> shown("house"));

        // A fresh view of row 1 is built, so its icon matches the installed state.
        View row = list.getAdapter().getView(1, null, list);
        // Two taps on the icon, then the positive button of the latest alert dialog, remove the
        // pack.
        row.findViewById(R.id.imageView1).performClick();
        row.findViewById(R.id.imageView1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !OfflinePackManager.getInstance().isInstalled("fr"));
        // After removal, the ML Kit model manager must report the French model as not downloaded.
        assertFalse(RemoteModelManager.getInstance().isModelDownloaded(new TranslateModel.Builder("fr").build()).getResult());
    }

    @Test
    public void pickedTranslateLanguagesAreSavedAndKeptAsRecent() {
        LanguageActivity screen = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.language_list);
        pick(list, "de"); // the source side is shown first
        // The target radio button switches the list to the target side.
        screen.findViewById(R.id.radio_button_target).performClick();
        pick(list, "it");
        screen.findViewById(R.id.done_button).performClick();

        JSONObject prefs = DictBoxApp.getPreferencesJson();
        assertEquals("de", prefs.optString("GTSource"));
        assertEquals("it", prefs.optString("GTTarget"));
        // The saved recent source list must be exactly de, en, es and fr in that order; the recent
        // target list must start with it.
        assertEquals("[\"de\",\"en\",\"es\",\"fr\"]", prefs.optJSONArray("lang-source-recent").toString());
        assertEquals("it", prefs.optJSONArray("lang-target-recent").optString(0));
        // The result intent tells the caller the languages changed.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("change_languages", false));
    }

    private static void pick(ListView list, String code) {
        // Scans from the bottom and stops above position 0, so the first row is never picked. It
        // clicks the matching row with the highest position, and clicks nothing when none matches.
        for (int i = list.getAdapter().getCount() - 1; i > 0; i--) {
            if (code.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
    }

    @Test
    public void theSentenceTranslatorLooksUpTypedTextAfterThePause() {
        // The start-up task is kept before the screen opens, for the listener call made after
        // destroy.
        BackgroundLoadTask install = DictBoxApp.getInstance().offlineDictTask;
        ActivityController<SentTranslatorMainActivity> controller = Robolectric.buildActivity(SentTranslatorMainActivity.class).setup();
        SentTranslatorMainActivity screen = controller.get();
        EditText input = screen.findViewById(R.id.inputField);
        WebView page = screen.findViewById(R.id.webview2);
        // Two quick edits; only the last text, tree, is looked up once the pause has passed.
        input.setText("tre");
        input.setText("tree");
        // 999 ms after the last edit nothing has been evaluated; one more millisecond makes 1000,
        // which runs the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The page must get a setDictionaryMeaning call that carries the definition of tree.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("setDictionaryMeaning("));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("A tall plant"));

        controller.destroy();
        install.listener.onProgress(50); // the install goes on after the screen is gone
    }

    private static ListView historyPage(BookmarkTranslatorActivity screen) {
        // Idles first so fragment transactions commit before the pages are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            // The history page is the BookmarkListFragment whose wordlist argument is dbsHistory;
            // null comes back when no such page is attached.
            if (page instanceof BookmarkListFragment && "dbsHistory".equals(page.getArguments().getString("wordlist"))) {
                return page.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    @Test
    public void theTranslatorHistoryPickerReturnsARowAndCopiesAndDeletesRows() {
        // A French-to-English entry for maison with a note is saved, so the screen loads it as row
        // 0.
        WordList history = WordListManager.getInstance().getOrCreateList("dbsHistory");
        history.updateWord("maison", "house", "a note", "fr", "en", true, false);
        WordListManager.getInstance().saveListAs("dbsHistory", history);

        BookmarkTranslatorActivity screen = Robolectric.buildActivity(BookmarkTranslatorActivity.class).setup().get();
        // A plain click on row 0 returns its word, notes and both languages in the result intent.
        historyPage(screen).performItemClick(null, 0, 0);
        Intent picked = shadowOf(screen).getResultIntent();
        assertEquals(Arrays.asList("maison", "a note", "fr", "en"), Arrays.asList(picked.getStringExtra("word"),
                picked.getStringExtra("notes"), picked.getStringExtra("from"), picked.getStringExtra("to")));

        screen = Robolectric.buildActivity(BookmarkTranslatorActivity.class).setup().get();
        ListView rows = historyPage(screen);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0); // selects the row
        ((View) rows.getParent()).findViewById(R.id.copy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The copy dialog is a DialogFragment tagged CopyToWordListTranslatorDialog, found after
        // the idle commits it.
        DialogFragment copyTo = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CopyToWordListTranslatorDialog");
        ListView lists = copyTo.getDialog().findViewById(R.id.listView1);
        lists.performItemClick(null, 0, 0); // the only other translator list: bookmarks
        // The copied entry keeps its fr and en languages in dbsBookmark.
        assertTrue(WordListManager.getInstance().getOrCreateList("dbsBookmark").containsWordWithLang("maison", "fr", "en"));

        rows = historyPage(screen);
        // The row's delete button asks first; confirming removes maison from the history.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WordListManager.getInstance().getOrCreateList("dbsHistory").containsWordWithLang("maison", "fr", "en"));

        screen.getSupportActionBar().getCustomView().findViewById(R.id.radio_bookmark).performClick(); // the Bookmark tab is cleared
        // Clear on the Bookmark tab asks first; once confirmed, the entry copied above is gone
        // from dbsBookmark.
        screen.findViewById(R.id.btn_clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WordListManager.getInstance().getOrCreateList("dbsBookmark").containsWordWithLang("maison", "fr", "en"));
    }
}
