/*
 * Drives MainActivity end to end under Robolectric. Each test starts the screen through screen or
 * start, which wait for the app's offline dictionary install. It then acts through the search box,
 * WebView client URLs, dialogs and menu items. It checks the activity's fields, the
 * WordListManager lists and the scripts recorded by StartApp.PageRecorder. Work that finishes off
 * the main thread, such as online sections and the history save, is waited on with await, which
 * polls for about 4 seconds. The recorded script list is static and shared by all tests, so it is
 * cleared before each one.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.model.DictionaryItem;
import com.dalvifen.dictbox.model.ListItem;
import com.dalvifen.dictbox.model.SortOption;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * The main screen's jobs from the app's start: lookups, result rows and links, history, shared
 * text, bookmarks and notes, dictionary title actions and the drawer. The meaning page is read
 * from the scripts the app sends to it (StartApp's recording WebView).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PageRecorder.class)
public class MainActivityTest {
    /**
     * Gives each test a fresh directory; the lookup test lays out the files its StandInServer
     * serves under this root.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * loaded is a static list, so without this, sent() and sections() could match pages recorded
     * by an earlier test.
     */
    @Before
    public void clearPage() {
        StartApp.PageRecorder.loaded.clear();
    }

    /**
     * Runs every task already queued on the main looper, so UI work posted by a click or text
     * change is done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity and waits until the bundled dictionaries are installed. */
    private static MainActivity start(Intent intent) throws InterruptedException {
        return screen(intent).get();
    }

    /**
     * setup() takes the activity through create, start and resume. The loop polls until
     * offlineDictTask is null, for at most 200 passes of 20 ms (about 4 s). Each pass idles the
     * main looper so that callbacks posted there can run, including whatever clears the field. The
     * last idle flushes work posted after the loop ends. The controller is returned so that a
     * caller can drive later lifecycle steps, as the history test does with pause and stop.
     */
    private static ActivityController<MainActivity> screen(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (int i = 0; i < 200 && DictBoxApp.getInstance().offlineDictTask != null; i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        return screen;
    }

    /**
     * Each pass sleeps 20 ms for background threads and also advances the paused main looper's
     * clock by 20 ms, so delayed posts fire too. After 200 passes, about 4 s, the final assertTrue
     * fails the test if the condition never held.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A page script that starts with the call and holds the text was sent. */
    private static boolean sent(String call, String text) {
        // Every recorded script is checked, not only the newest, so a match from any earlier load
        // in the same test counts; an empty text matches any script that starts with call.
        for (String url : StartApp.PageRecorder.loaded) {
            if (url.startsWith(call) && url.contains(text)) return true;
        }
        return false;
    }

    private static void type(MainActivity activity, String word) {
        // Setting the text and then sending the Done editor action submits the word as if from the
        // keyboard; the idle lets the lookup's UI work complete.
        activity.searchInput2.setText(word);
        activity.searchInput2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** The dictionary ids of the sections of the last meaning page sent. */
    private static List<String> sections() {
        // With no setMeaningContent script recorded, page stays empty and the method returns an
        // empty list.
        String page = "";
        for (String url : StartApp.PageRecorder.loaded) {
            // A later match overwrites an earlier one, so only the last meaning page is parsed.
            if (url.startsWith("javascript:setMeaningContent(")) page = url;
        }
        List<String> ids = new ArrayList<>();
        // The page HTML sits inside a JavaScript string, so its quotes appear as backslash-quote;
        // the pattern captures the word characters after class=\"dict\" id=\", e.g.
        // id=\"en_basic\" yields en_basic.
        Matcher m = Pattern.compile("class=\\\\\"dict\\\\\" id=\\\\\"(\\w+)").matcher(page);
        while (m.find()) ids.add(m.group(1));
        return ids;
    }

    @Test
    public void typedWordShowsEachDictionarySectionWithTabs() throws Exception {
        PronunciationTest.write(new File(temp.getRoot(), "wiki/happy.txt"), "Happiness is a state of mind.");
        PronunciationTest.write(new File(temp.getRoot(), "urban/happy.txt"), "glad all day\tso happy today\n");
        PronunciationTest.write(new File(temp.getRoot(), "spell/en.txt"), "happy\nharpy\nhappen\nsad\n");
        // The server serves the files under the temp root. wiki and urban hold a page for happy,
        // and spell/en.txt is the word list the misspelling step ranks against.
        StandInServer server = new StandInServer(temp.getRoot(), 0);
        // Points the app's server URL preference at this server, so the online sections below are
        // fetched from the files just written.
        DictBoxApp.putPreference(AppSettings.SERVER_URL_KEY, server.url());
        // The finally block resets the paid flag and stops the server even when an assertion
        // fails, so later tests don't start as paid users or with a live server.
        try {
            MainActivity activity = start(new Intent());
            type(activity, "happy");

            assertEquals("happy", activity.currentWord);
            assertTrue(WordListManager.getInstance().historyList.containsWord("happy"));
            assertEquals("en_basic", sections().get(0));
            assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount()); // All, Definition, Synonym, Related
            // The online section arrives after the page is first sent, so it is awaited rather
            // than checked at once.
            await(() -> sent("javascript:showOnlineDict('wikipedia-def'", "Happiness is a state of mind."));
            assertFalse(sections().contains("urbandict")); // the slang section is for paid users

            // hideDictMeaning is matched with an empty text, which any script starting with that
            // call satisfies, because contains("") is true.
            type(activity, "cat"); // no encyclopedia page: the section is hidden
            await(() -> sent("javascript:hideDictMeaning('wikipedia')", ""));

            // A word no dictionary knows gives a page with no section ids, or none at all, and
            // both give an empty list.
            type(activity, "zzqx");
            assertTrue(sections().isEmpty());

            // Only the text is set, with no Done action, so no lookup runs; the suggestion list
            // reacts to the text change and is awaited until it is visible with rows.
            activity.searchInput2.setText("hapy"); // misspelt: the closest listed words are offered
            RecyclerView suggestions = activity.findViewById(R.id.recyclerview);
            await(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getChildCount() > 0);
            // The first child of the first suggestion row is the TextView holding the suggested
            // word.
            TextView first = (TextView) ((android.view.ViewGroup) suggestions.getChildAt(0)).getChildAt(0);
            assertEquals("happy", first.getText().toString());
            first.performClick();
            idle();
            assertEquals("happy", activity.currentWord);

            // The dictionaries are reloaded after the paid flag is set, so the next lookup
            // includes the slang section that was left out above.
            SettingsPremiumTest.setPaid(true);
            DictionaryLookup.getInstance().reloadDicts();
            type(activity, "happy");
            await(() -> sent("javascript:showOnlineDict('urbandict-def'", "glad all day"));
        } finally {
            SettingsPremiumTest.setPaid(false);
            server.stop();
        }
    }

    @Test
    public void emptySearchBoxShowsQuickActions() throws Exception {
        MainActivity activity = start(new Intent());
        // Nothing has been typed yet, so the result list is what the screen shows for an empty
        // box.
        ListView rows = activity.findViewById(R.id.list_result);
        assertEquals(View.VISIBLE, activity.resultLayout.getVisibility());
        assertTrue(rows.getAdapter().getCount() > 0);
        assertEquals(3, ((WordSettings) rows.getAdapter().getItem(0)).getSize());
        assertEquals(16, activity.mainWebView.getSettings().getDefaultFontSize()); // the first start keeps the default font size
    }

    @Test
    public void tappedRowAndWordLinkAreLookedUp() throws Exception {
        MainActivity activity = start(new Intent());
        // The text is set without Done. Advancing the clock 400 ms lets delayed filtering run, and
        // then the loop polls up to 100 times for a row whose word is run. If no such row appears,
        // run stays -1.
        activity.searchInput2.setText("ru");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        ListView rows = activity.findViewById(R.id.list_result);
        int run = -1;
        for (int i = 0; i < 100 && run < 0; i++) {
            Thread.sleep(20);
            idle();
            for (int r = 0; r < rows.getAdapter().getCount(); r++) {
                if ("run".equals(((WordSettings) rows.getAdapter().getItem(r)).getWord())) run = r;
            }
        }
        // Passing a null view with position run simulates the row tap that looks the word up.
        rows.performItemClick(null, run, 0);
        idle();
        assertEquals("run", activity.currentWord);

        // Cleared so that sections() below reads only the page produced by the link.
        StartApp.PageRecorder.loaded.clear();
        shadowOf(activity.mainWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mainWebView, "bword://cat");
        idle();
        assertEquals("cat", activity.searchInput.getText().toString());
        assertEquals("en_basic", sections().get(0));
    }

    @Test
    public void backAndForwardWalkTheHistoryWithinItsBounds() throws Exception {
        ActivityController<MainActivity> screen = screen(new Intent());
        MainActivity activity = screen.get();
        type(activity, "cat");
        type(activity, "dog");
        type(activity, "house");
        // One back press from house, the newest word, lands on dog.
        activity.onPrevButtonClicked(null);
        assertEquals("dog", activity.currentWord);
        // 50 presses exceed the history's length, and the position stays at the entry at index 0.
        // That entry can be a word left by an earlier test, since the history is a shared
        // singleton.
        for (int i = 0; i < 50; i++) activity.onPrevButtonClicked(null);
        assertEquals(WordListManager.getInstance().historyList.words.get(0).word, activity.currentWord);
        // Forward likewise stops at the newest entry, house.
        for (int i = 0; i < 50; i++) activity.onNextButtonClicked(null);
        assertEquals("house", activity.currentWord);

        screen.pause().stop(); // leaving the app saves the history in the background
        WordList history = WordListManager.getInstance().historyList;
        await(() -> !history.dirty);
        // Entering the block waits until any thread holding history.lock releases it, so the file
        // write that cleared dirty has ended before the lists are read again.
        synchronized (history.lock) { } // the save that cleared the flag has written the file
        // Dropping the singleton makes getInstance build a new manager, which loads the lists from
        // the saved file.
        WordListManager.instance = null; // a new start reads the lists again
        assertTrue(WordListManager.getInstance().historyList.containsWord("house"));
    }

    @Test
    public void sharedAndProcessedTextIsLookedUpInTheApp() throws Exception {
        // setPackage limits resolution to this app, so the assertion below checks that the
        // manifest routes plain-text ACTION_SEND to MainActivity.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "tree")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(send, 0).activityInfo.name);
        start(new Intent()); // the dictionaries are installed on the app's first start
        MainActivity activity = start(send);
        assertEquals("tree", activity.currentWord);
        assertEquals("en_basic", sections().get(0));

        // ACTION_PROCESS_TEXT carries its word in EXTRA_PROCESS_TEXT, and starting the screen with
        // it both looks the word up and adds it to history.
        Intent process = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "river");
        activity = start(process);
        assertEquals("river", activity.currentWord);
        assertTrue(WordListManager.getInstance().historyList.containsWord("river"));
    }

    @Test
    public void starTogglesTheBookmarkAndANoteShowsAsUserNotes() throws Exception {
        MainActivity activity = start(new Intent());
        type(activity, "lamp");
        // The star opens the dialog tagged BookmarkDialog, and picking the Bookmarks list toggles
        // the word: the first pick adds lamp and the second removes it.
        activity.favoriteButton.performClick();
        pick(activity, "BookmarkDialog", "Bookmarks");
        assertTrue(WordListManager.getInstance().bookmarkList.containsWord("lamp"));
        activity.favoriteButton.performClick();
        pick(activity, "BookmarkDialog", "Bookmarks");
        assertFalse(WordListManager.getInstance().bookmarkList.containsWord("lamp"));

        // The test looks up a NotesDialog fragment right after this call, so it relies on this
        // SortOption value opening that dialog.
        activity.onItemSelected(new SortOption("", "", 6));
        idle();
        DialogFragment notes = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NotesDialog");
        ((EditText) notes.getView().findViewById(R.id.input1)).setText("my note");
        // OK saves the note, and the next meaning page carries a notedict section for it.
        notes.getView().findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(sections().contains("notedict"));
    }

    /** Taps the row with the given label in the list of the dialog shown under the tag. */
    private static void pick(MainActivity activity, String tag, String label) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The bookmark dialog's list has the id listView1, while the other dialogs use listView.
        ListView list = dialog.getView().findViewById(tag.equals("BookmarkDialog") ? R.id.listView1 : R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The label is compared with the text field of the row's type: ListItem.text, then
            // SortOption.title, and otherwise the row is cast to DictionaryItem and name is used,
            // so any other row type throws ClassCastException.
            if (label.equals(item instanceof ListItem ? ((ListItem) item).text
                    : item instanceof SortOption ? ((SortOption) item).title : ((DictionaryItem) item).name)) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Reached only when no row's label matches, which fails the calling test and names the
        // label.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void titleActionsReorderAndCollapseAndQuickNavigationJumps() throws Exception {
        MainActivity activity = start(new Intent());
        type(activity, "sun");
        // Simulates the page reporting a tap on en_basic's title, which shows the dialog picked
        // from below.
        activity.webview_onDictTitleClicked(activity.mainWebView, "en_basic");
        pick(activity, "QuickDictOrderDialog", "Move Down");
        // Move Down swaps en_basic with its neighbour, so it becomes the second section of the new
        // page.
        assertEquals("en_basic", sections().get(1));
        activity.webview_onDictTitleClicked(activity.mainWebView, "en_basic");
        pick(activity, "QuickDictOrderDialog", "Move to First");
        assertEquals("en_basic", sections().get(0));
        activity.webview_onDictTitleClicked(activity.mainWebView, "en_basic");
        pick(activity, "QuickDictOrderDialog", "Manage Dictionaries");
        // Manage Dictionaries starts DictsManagerActivity, read from the intents the shadow
        // recorded.
        assertEquals(DictsManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity.mainWebView).getWebViewClient()
                .shouldOverrideUrlLoading(activity.mainWebView, "dbevent://onMeaningHidden&en_basic");
        assertTrue(activity.getHiddenDicts().contains("en_basic"));

        // A double tap opens the quick navigation dialog. Picking a dictionary's name sends the
        // exact jumpToSelectDict script with its id.
        activity.doubleTapOnWebView(activity.mainWebView, "");
        pick(activity, "QuickNavigationDialog", "English Dictionary");
        assertTrue(StartApp.PageRecorder.loaded.contains("javascript:jumpToSelectDict('en_basic');"));
    }

    @Test
    public void upButtonMovesASectionBeforeItsNeighbourButNotTheFirst() throws Exception {
        MainActivity activity = start(new Intent());
        type(activity, "star");
        List<String> before = sections();
        WebViewClient page = shadowOf(activity.mainWebView).getWebViewClient();
        // The first section has nothing above it, so the page comes back in the same order. This
        // needs at least two sections, or before.get(1) below throws.
        page.shouldOverrideUrlLoading(activity.mainWebView, "dbevent://onMoveUpButtonClicked&" + before.get(0));
        assertEquals(before, sections());
        // Moving the second section up swaps the first two, e.g. [a, b, ...] becomes [b, a, ...].
        page.shouldOverrideUrlLoading(activity.mainWebView, "dbevent://onMoveUpButtonClicked&" + before.get(1));
        assertEquals(Arrays.asList(before.get(1), before.get(0)), sections().subList(0, 2));
        // The original first section is now second, so moving it up restores the starting order.
        page.shouldOverrideUrlLoading(activity.mainWebView, "dbevent://onMoveUpButtonClicked&" + before.get(0));
        assertEquals(before, sections());
    }

    @Test
    public void drawerOpensAndItsEntriesOpenTheirScreens() throws Exception {
        MainActivity activity = start(new Intent());
        GoogleNavigationDrawer drawer = activity.findViewById(R.id.google_navigation_drawer);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The drawer slides in with an animation; advancing the clock 1 s and running one scroll
        // frame lets it reach the open state.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll(); // the animation frame that ends the slide
        idle();
        assertTrue(drawer.isDrawerMenuOpen());

        // The menu is taken as the drawer's last child view.
        ListView menu = (ListView) drawer.getChildAt(drawer.getChildCount() - 1);
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // getView builds each row so the click passes a real view, position and id, as a tap
            // would.
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
            idle();
            Intent next;
            // Every intent started by the click is drained. Intents without a component are
            // skipped, so only explicit screens are collected by short class name.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) opened.add(next.getComponent().getShortClassName());
            }
        }
        // containsAll lets the menu open screens besides these, and the message lists what was
        // opened when a screen is missing.
        assertTrue(opened.toString(), opened.containsAll(Arrays.asList(".DictsManagerActivity",
                ".activity.AccountActivity", ".activity.WebBrowserActivity", ".activity.WordReminderActivity",
                ".activity.DownloadDictsPackActivity", ".activity.PreferenceActivity", ".activity.ListFlashCardActivity")));
        List<String> messages = new ArrayList<>();
        // Only dialogs with a standard message view are read. The About dialog is found by its
        // first line, and the translator prompt by its whole text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) messages.add(message.getText().toString());
        }
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("Version: 1.0\n"))); // About
        assertTrue(messages.toString(), messages.contains("The voice translator is available on the store. Install it now?"));
    }
}
