/*
 * Covers the flash card features under Robolectric. These are choosing and previewing a list,
 * paging through cards with meanings from the installed dictionaries, card settings kept in
 * preferences, the word list picker under shuffling, sort order, and the word overlay service with
 * its screen-on activity. Lists come from the static WordListManager instance, which is cleared
 * before and after every test so each test starts from the lists on disk. bookmark() adds words to
 * the bookmark list and saves them so newly built screens see them. Screens are chained by
 * building each activity with start() from the intent the previous one fired, checking its target
 * class with cls().
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.bookmarks.FlashCardFragment;
import app.ui.WordListPagerAdapter;

import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.activity.FlashCardWordListPreviewActivity;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.activity.OverlayActivity;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.SortOption;
import com.dalvifen.dictbox.service.OverlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlashCardTest {
    /**
     * The application object, used for preferences, started and stopped services, broadcasts and
     * string lookups.
     */
    private final DictBoxApp app = DictBoxApp.getInstance();

    /** Another test may leave its manager behind: start from the lists on disk. */
    @Before
    @After
    public void forgetManager() {
        // Clearing the static field keeps a manager built by an earlier test from being reused.
        WordListManager.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so its views exist by
     * the time the test reads them.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Resolves an intent's target component to a Class so it can be compared with the expected
     * activity or service.
     */
    private static Class<?> cls(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName());
    }

    private static WordListPagerAdapter pages(FlashCardActivity cards) {
        return (WordListPagerAdapter) ((ViewPager) cards.findViewById(R.id.pager)).getAdapter();
    }

    /**
     * Opens cards for the named list directly, skipping the list and preview screens; several
     * tests reuse these exact extras.
     */
    private static Intent cardsOf(String list) {
        return new Intent(DictBoxApp.getInstance(), FlashCardActivity.class)
                .putExtra("wordlist", list).putExtra("wordlist_type", 4);
    }

    private static void bookmark(String... words) {
        for (String w : words) {
            WordListManager.getInstance().bookmarkList.addWordIfAbsent(w);
        }
        // saveToFile(true) writes the list so screens that read the lists see the added words.
        WordListManager.getInstance().bookmarkList.saveToFile(true);
    }

    /** Clicks the row of the flash card list screen that stands for the given list. */
    private static Intent clickList(ListFlashCardActivity screen, String listName) {
        ListView list = screen.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SortOption) list.getAdapter().getItem(i)).listName.equals(listName)) {
                // The click uses a null view, so the screen must act on the position alone. The
                // returned intent is null when the click starts nothing, which the empty-list test
                // relies on.
                list.performItemClick(null, i, i);
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        // An unknown list name fails the test, with the name as the message.
        throw new AssertionError(listName);
    }

    private static FlashCardFragment card(FlashCardActivity activity, int index) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Cards are matched by dictIndex, the page index they were built for, because the
            // pager can also keep fragments for neighbouring pages.
            if (f instanceof FlashCardFragment && ((FlashCardFragment) f).dictIndex == index) {
                return (FlashCardFragment) f;
            }
        }
        return null;
    }

    /** Job 1: list screen -> preview -> one card per word, with its meaning from the installed dictionary; star marks it remembered. */
    @Test
    public void listPreviewThenCardsShowWordAndItsMeaning() throws Exception {
        app.offlineDictTask.get(); // the bundled dictionaries, loaded as the main screen does
        idle();
        DictionaryLookup.getInstance().reloadDicts();
        // Overriding the executor with Runnable::run makes AsyncTask background work run inline,
        // so the meaning loads without extra waits.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bookmark("tree", "apple");
        ListFlashCardActivity lists = start(ListFlashCardActivity.class, null);
        Intent preview = clickList(lists, "Bookmarks");
        assertEquals(FlashCardWordListPreviewActivity.class, cls(preview));

        FlashCardWordListPreviewActivity previewScreen = start(FlashCardWordListPreviewActivity.class, preview);
        previewScreen.findViewById(R.id.textView_start_flashcard).performClick();
        FlashCardActivity cards = start(FlashCardActivity.class, shadowOf(previewScreen).getNextStartedActivity());
        ViewPager pager = cards.findViewById(R.id.pager);
        WordListPagerAdapter adapter = (WordListPagerAdapter) pager.getAdapter();
        assertEquals(2, adapter.getCount());

        // The card order is not assumed, so the test first finds the page holding "tree"; with two
        // pages, the other one is 1 - treeAt.
        int treeAt = adapter.getWordAt(0).equals("tree") ? 0 : 1;
        pager.setCurrentItem(treeAt, false);
        idle();
        FlashCardFragment treeCard = card(cards, treeAt);
        assertEquals("tree", ((TextView) treeCard.getView().findViewById(R.id.flash_word)).getText().toString());
        treeCard.onPageReady(true, false); // the meaning page has loaded
        idle();
        WebView web = treeCard.getView().findViewById(R.id.flash_meaning_web);
        // The last URL loaded into the card's WebView carries en_basic's definition of "tree".
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("A tall plant"));
        View star = treeCard.getView().findViewById(R.id.flag_button);
        star.performClick(); // remembered, and out again
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("tree"));
        star.performClick();
        assertFalse(WordListManager.getInstance().rememberedList.containsWord("tree"));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)); // a tap on the meaning
        web.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(pager.onTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 5, 5, 0))); // swiping still works

        pager.setCurrentItem(1 - treeAt, false); // next / previous card
        idle();
        // The fragment for the other page carries that page's word.
        assertEquals(adapter.getWordAt(1 - treeAt), card(cards, 1 - treeAt).word);
    }

    /** An empty list is neither previewed nor studied: the list screen says so. */
    @Test
    public void emptyListSaysSo() throws Exception {
        ListFlashCardActivity lists = start(ListFlashCardActivity.class, null);
        // Clicking Notes starts nothing because that list is empty in a fresh run; an alert
        // explains why instead.
        assertNull(clickList(lists, "Notes"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pls_bookmark_some_words), shadowOf(dialog).getMessage().toString());
    }

    /** Card settings are kept: font size, hide-word (new cards start on the meaning), night mode (theme). */
    @Test
    public void cardSettingsAreKept() throws Exception {
        bookmark("apple");
        ActivityController<FlashCardActivity> controller = Robolectric.buildActivity(FlashCardActivity.class, cardsOf("Bookmarks")).setup();
        FlashCardActivity activity = controller.get();
        // With default settings flashMode starts at 1. Menu item 3 opens the settings dialog
        // fragment tagged "flashcard_settings".
        assertEquals(1, activity.flashMode);
        assertTrue(shadowOf(activity).clickMenuItem(3));
        idle();
        View dialog = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("flashcard_settings")).getView();

        // Size 4 is stored as the saved font size, and the card's WebView shows it as text zoom
        // 50.
        activity.onSizeChanged(4);
        assertEquals(4, AppUtils.getSavedFontSize());
        WebView web = card(activity, 0).getView().findViewById(R.id.flash_meaning_web);
        assertEquals(50, web.getSettings().getTextZoom());

        ((CheckBox) dialog.findViewById(R.id.hide_word)).setChecked(true);
        // Checking hide_word stores HIDE_WORD_FLASHCARD as 1 and switches the open activity's
        // flashMode from 1 to 3. A newly started card screen then reads back both that mode and
        // the zoom of 50.
        idle();
        assertEquals(1, DictBoxApp.getPreferencesJson().optInt("HIDE_WORD_FLASHCARD"));
        assertEquals(3, controller.get().flashMode);
        FlashCardActivity next = start(FlashCardActivity.class, cardsOf("Bookmarks"));
        assertEquals(3, next.flashMode);
        assertEquals(50, ((WebView) card(next, 0).getView().findViewById(R.id.flash_meaning_web)).getSettings().getTextZoom());

        // The night mode choice is stored, so the theme is reset to 0 here before later tests run.
        next.onOptionToggled(true, 0);
        assertTrue(AppUtils.isNightMode());
        AppUtils.setTheme(app, 0); // the night mode outlives the test
    }

    /** Job 2 and the card order rule: the word list shows the cards' (shuffled) order and returns the picked index. */
    @Test
    public void wordListPicksACardInTheShuffledOrder() throws Exception {
        bookmark("d", "b", "a", "c", "e");
        ActivityController<FlashCardActivity> controller = Robolectric.buildActivity(FlashCardActivity.class, cardsOf("Bookmarks")).setup();
        // With five words, shuffling stores the new order as "randomIndex" in the activity's
        // intent. Sorting a copy must give 0..4, which shows it is a permutation with no word lost
        // or repeated.
        assertTrue(shadowOf(controller.get()).clickMenuItem(1)); // shuffle
        idle();
        int[] order = controller.getIntent().getIntArrayExtra("randomIndex");
        int[] sorted = order.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, sorted);
        FlashCardActivity cards = controller.get();
        WordListPagerAdapter pages = pages(cards);

        assertTrue(shadowOf(cards).clickMenuItem(2)); // word list
        Intent pick = shadowOf(cards).getNextStartedActivityForResult().intent;
        assertEquals(FlashCardWordListActivity.class, cls(pick));
        // SCROLLTOPOSITION carries the current card, 0 before any paging. The final check shows
        // that a value of -1 makes the list view-only.
        assertEquals(0, pick.getIntExtra("SCROLLTOPOSITION", -1));
        FlashCardWordListActivity listScreen = start(FlashCardWordListActivity.class, pick);
        ListView list = listScreen.findViewById(R.id.listView1);
        // The list screen's rows follow the pager's shuffled order one for one.
        for (int i = 0; i < 5; i++) {
            assertEquals(pages.getWordAt(i), list.getAdapter().getItem(i));
        }
        // Tapping row 3 finishes the list screen with RESULT_OK and FLASHCARDINDEX 3. Delivering
        // that result back moves the pager to page 3.
        list.performItemClick(null, 3, 3);
        assertTrue(listScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(listScreen).getResultCode());
        Intent result = shadowOf(listScreen).getResultIntent();
        assertEquals(3, result.getIntExtra("FLASHCARDINDEX", -1));

        shadowOf(cards).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(3, ((ViewPager) cards.findViewById(R.id.pager)).getCurrentItem());

        // Opened only to look (position -1, as from the main screen), a tap returns nothing.
        pick.putExtra("SCROLLTOPOSITION", -1);
        FlashCardWordListActivity viewOnly = start(FlashCardWordListActivity.class, pick);
        ((ListView) viewOnly.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        assertFalse(viewOnly.isFinishing());
    }

    /** Sorted "By Word", the cards follow the alphabet. */
    @Test
    public void cardsFollowTheListSortOrder() throws Exception {
        bookmark("pear", "apple", "melon");
        // With SORTBY set to "By Word", the bookmark order pear, apple, melon becomes apple,
        // melon, pear on the cards.
        DictBoxApp.putPreference("SORTBY", "By Word");
        FlashCardActivity cards = start(FlashCardActivity.class, cardsOf("Bookmarks"));
        assertEquals("apple melon pear", pages(cards).getWordAt(0) + " " + pages(cards).getWordAt(1) + " " + pages(cards).getWordAt(2));
    }

    /** Job 3: the overlay switch starts the service, a list is chosen, screen-on shows a word of it; off stops it. */
    @Test
    public void wordOverlayShowsAWordOfTheChosenList() throws Exception {
        ActivityController<WordOverlaySettingActivity> controller = Robolectric.buildActivity(WordOverlaySettingActivity.class).setup();
        WordOverlaySettingActivity settings = controller.get();
        ListView rows = settings.findViewById(R.id.listView);
        View switchRow = rows.getAdapter().getView(0, null, rows);
        // One click stores OVERLAY_ENABLED_KEY and starts OverlayService. Building row 0 again
        // must show the switch on without starting the service a second time.
        switchRow.findViewById(R.id.toggle_view).performClick();
        assertTrue(DictBoxApp.getPreferencesJson().optBoolean(AppConstants.OVERLAY_ENABLED_KEY));
        assertEquals(OverlayService.class, cls(shadowOf(app).getNextStartedService()));
        assertTrue(((CompoundButton) rows.getAdapter().getView(0, null, rows).findViewById(R.id.toggle_view)).isChecked());
        assertNull(shadowOf(app).getNextStartedService()); // showing the switch on starts nothing again

        // Row 1 opens the list chooser for a result. Passing the chooser's result intent back
        // makes getSelectedWordList return the chosen list's name.
        rows.performItemClick(null, 1, 1);
        Intent choose = shadowOf(settings).getNextStartedActivityForResult().intent;
        ListFlashCardActivity lists = start(ListFlashCardActivity.class, choose);
        clickList(lists, "pre_lists/list_common_verbs");
        assertTrue(lists.isFinishing());
        shadowOf(settings).receiveResult(choose, Activity.RESULT_OK, shadowOf(lists).getResultIntent());
        assertEquals("pre_lists/list_common_verbs", WordOverlaySettingActivity.getSelectedWordList());

        // Once the service has been created and started, a screen-on broadcast makes the app start
        // OverlayActivity.
        Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(OverlayActivity.class, cls(shown));
        OverlayActivity overlay = start(OverlayActivity.class, shown);
        String word = ((TextView) overlay.findViewById(R.id.overlay_word_label)).getText().toString();
        // The shown word must be one of the four that this test expects in
        // pre_lists/list_common_verbs.
        assertTrue(word, Arrays.asList("bring", "choose", "explain", "remember").contains(word));
        TextView definition = overlay.findViewById(R.id.overlay_words_label);
        // The toggle label reveals the definition, the favourite button bookmarks the shown word,
        // and the search button starts an activity with the word as its "word" extra.
        overlay.findViewById(R.id.toggle_label).performClick();
        assertEquals(View.VISIBLE, definition.getVisibility());
        overlay.findViewById(R.id.overlay_favorite_button).performClick();
        assertTrue(WordListManager.getInstance().bookmarkList.containsWord(word));
        overlay.findViewById(R.id.overlay_search_button).performClick();
        assertEquals(word, shadowOf(overlay).getNextStartedActivity().getStringExtra("word"));

        // The switch view built earlier is clicked again, which turns the overlay off and stops
        // the service.
        switchRow.findViewById(R.id.toggle_view).performClick();
        assertEquals(OverlayService.class, cls(shadowOf(app).getNextStoppedService()));
    }

    /** With the overlay switched on, the app's start starts the service too; the main screen opens the flash card lists. */
    @Test
    public void mainScreenStartsTheOverlayWhenSwitchedOnAndOpensFlashCards() throws Exception {
        DictBoxApp.putPreference(AppConstants.OVERLAY_ENABLED_KEY, true);
        MainActivity main = start(MainActivity.class, null);
        boolean started = false;
        // Drains every service started at launch, since the main screen may start several, and
        // records whether any of them was OverlayService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= cls(i) == OverlayService.class;
        }
        assertTrue(started);

        // openFlashCards is called directly and must start the flash card list screen.
        main.openFlashCards();
        assertEquals(ListFlashCardActivity.class, cls(shadowOf(main).getNextStartedActivity()));
    }
}
