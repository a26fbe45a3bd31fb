/*
 * Robolectric tests of the word-list features: the star dialog on the main screen, the list
 * screen's tabs, creating, renaming and deleting lists, sorting, copying and deleting rows, and
 * sharing. WordListManager is a shared singleton. Clearing its instance before and after each
 * test, and through `restart()` mid-test, makes later assertions read what was saved to disk.
 * Helpers find dialog fragments by tag and list pages by their "wordlist" argument, and they idle
 * the main looper so queued UI work has run. `waitFor` polls for asynchronous results and fails on
 * timeout.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.model.SortOption;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.bookmarks.WordListFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The word lists screen and its dialogs, reached from the main screen; a new start drops the manager. */
@RunWith(RobolectricTestRunner.class)
public class WordListsScreenTest {

    /**
     * Called mid-test as well, so that the next `manager()` call builds a new manager from the
     * saved files.
     */
    @Before
    @After
    public void restart() {
        WordListManager.instance = null;
    }

    private static WordListManager manager() {
        return WordListManager.getInstance();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, so about 10 s. The final assertion turns a
        // timeout into a test failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the bundled-dictionary task to clear before the test drives the screen.
        waitFor(() -> DictBoxApp.getInstance().offlineDictTask == null);
        return activity;
    }

    /** History holds pear and an older apple, each with a meaning; a user list "Trip" exists. */
    private static void someWords() {
        manager().historyList.updateWord("pear", "a fruit", "", "", "", false, false);
        manager().historyList.updateWord("apple", "red fruit", "", "", "", false, false);
        // Gives the word at index 1 an earlier creation stamp than pear. The history's default
        // order therefore puts pear at row 0, as the tests assert.
        manager().historyList.words.get(1).creationDateExt = "2024-01-01-00-00-00-000";
        // Written to disk so that the screens, and a manager rebuilt after `restart()`, see these
        // words.
        manager().historyList.saveToFile(true);
        // Creates the user list that the tab and rename tests expect.
        manager().getOrCreateList("Trip");
    }

    private static BookmarkActivity openLists() throws InterruptedException {
        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        // The list pages are attached after setup, so the screen counts as open only once the
        // History page exists.
        waitFor(() -> page(activity, "History") != null);
        return activity;
    }

    private static WordListFragment page(BookmarkActivity activity, String list) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Pages are matched by the list name in their "wordlist" argument, not by tab
            // position.
            if (f instanceof WordListFragment && list.equals(f.getArguments().getString("wordlist"))) {
                return (WordListFragment) f;
            }
        }
        return null;
    }

    private static ListView rows(BookmarkActivity activity, String list) {
        // Only valid once the page's view has been created, which `openLists` waits for.
        return page(activity, list).getView().findViewById(R.id.history_list);
    }

    private static String rowText(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        // Joins the word and its detail with a colon. For example, the pear row gives "pear:a
        // fruit".
        return ((TextView) row.findViewById(R.id.list_item_text)).getText() + ":"
                + ((TextView) row.findViewById(R.id.list_item_detail)).getText();
    }

    private static ListView dialogList(Activity activity, String tag, int id) {
        // Idles first so that the dialog fragment's commit has run and its tag can be found.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getView().findViewById(id);
    }

    private static void clickRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((SortOption) list.getAdapter().getItem(i)).title)) {
                // Position and id are both i. If no option has the title, an AssertionError names
                // it.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Types a name into the open InputDialog and presses its button. */
    private static void enterName(Activity activity, String tag, String name) {
        // Lets the dialog's pending commit finish before its view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getView().findViewById(R.id.editText)).setText(name);
        dialog.getView().findViewById(R.id.button).performClick();
        // Runs whatever the button posted, such as the toast or the list creation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void starDialogPutsTheWordIntoAnyListAndTakesItOut() throws Exception {
        // The list must exist before the main screen starts, so the star dialog offers it.
        manager().getOrCreateList("Trip");
        MainActivity main = startMain();
        main.setCurrentWord("lamp");
        // The star action opens BookmarkDialog. Picking a row there puts the current word into
        // that list.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        clickRow(dialogList(main, "BookmarkDialog", R.id.listView1), "Trip");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        clickRow(dialogList(main, "BookmarkDialog", R.id.listView1), main.getString(R.string.Remembered));

        // The manager is rebuilt, so the checks below read the saved files.
        restart();
        assertTrue(manager().findList("Trip").containsWord("lamp"));
        assertTrue(manager().rememberedList.containsWord("lamp"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        // Picking a list that already holds the word takes it out again.
        clickRow(dialogList(main, "BookmarkDialog", R.id.listView1), "Trip");
        restart();
        assertFalse(manager().findList("Trip").containsWord("lamp"));
    }

    @Test
    public void tabsShowEachListAndATappedRowIsLookedUpOnTheMainScreen() throws Exception {
        someWords();
        MainActivity main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_wordbook));
        // The wordbook action starts the list screen for a result. This intent is kept so the
        // result can be delivered back.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        BookmarkActivity lists = openLists();

        ViewPager pager = lists.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add("" + pager.getAdapter().getPageTitle(i));
        // The four built-in lists come first, in this order, and user lists follow.
        assertEquals(List.of(lists.getString(R.string.history1), lists.getString(R.string.favourites),
                lists.getString(R.string.notes), lists.getString(R.string.remember), "Trip"), titles);
        ListView history = rows(lists, "History");
        assertEquals("pear:a fruit", rowText(history, 0));

        // Tapping a row closes the screen with that word as its result.
        history.performItemClick(null, 0, 0);
        assertTrue(lists.isFinishing());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(lists).getResultIntent());
        // Delivering the result makes the tapped word the main screen's current word.
        assertEquals("pear", main.currentWord);
    }

    @Test
    public void newListsRenameAndDeleteRefuseEmptyAndTakenNames() throws Exception {
        someWords();
        // Gives Trip a word, so the test can check that the rename keeps the list's contents.
        manager().findList("Trip").recordLookup("ticket");
        manager().findList("Trip").saveToFile(true);
        BookmarkActivity lists = openLists();
        lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        enterName(lists, "WordListActionDialog", "");
        // An empty name leaves the dialog open.
        assertNotNull(lists.getSupportFragmentManager().findFragmentByTag("WordListActionDialog"));
        enterName(lists, "WordListActionDialog", "Work");
        lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        // "trip" differs from "Trip" only in case and is still refused, so name checks ignore
        // case.
        enterName(lists, "WordListActionDialog", "trip");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't create"));
        // Four built-in pages plus Trip and Work.
        assertEquals(6, ((ViewPager) lists.findViewById(R.id.pager)).getAdapter().getCount());

        restart();
        // Rebuilding the manager means the order screen sees Work as saved.
        WordListOrderActivity order = Robolectric.buildActivity(WordListOrderActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) order.findViewById(android.R.id.content)).getChildAt(0);
        DragSortListView listView = (DragSortListView) root.getChildAt(1);
        // Tapping a row opens the rename dialog for it. Row 0 is Trip, which ends up as Journey.
        listView.performItemClick(null, 0, 0);
        enterName(order, "RenameWordListDialog", "Work");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't create"));
        listView.performItemClick(null, 0, 0);
        enterName(order, "RenameWordListDialog", "Journey");

        // The drag list's remove of row 1 (Work) asks for confirmation. The delete happens only
        // after the positive button is pressed.
        listView.removeItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        restart();
        // Only the user lists are listed, so Journey is the only name left.
        assertEquals(List.of("Journey"), names());
        assertTrue(manager().findList("Journey").containsWord("ticket"));
        // Both the renamed list's old file and the deleted list's file are gone.
        assertFalse(new File(WordListManager.getListFilePath("Trip.json")).exists());
        assertFalse(new File(WordListManager.getListFilePath("Work.json")).exists());
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        // Takes each option's list name in the stored order.
        for (Object option : manager().getWordListInfo()) names.add(((SortOption) option).listName);
        return names;
    }

    @Test
    public void sortChoiceOrdersTheRowsAndIsKept() throws Exception {
        someWords();
        BookmarkActivity lists = openLists();
        assertEquals("pear:a fruit", rowText(rows(lists, "History"), 0));
        lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        // "By Word" sorts alphabetically, which puts apple before pear.
        clickRow(dialogList(lists, "SortDialog", R.id.listView), "By Word");
        // The sort rebuilds the pages, so the test waits for History to be attached again.
        waitFor(() -> page(lists, "History") != null);
        assertEquals("apple:red fruit", rowText(rows(lists, "History"), 0));
        lists.finish();
        // A newly opened screen still sorts by word, so the choice was stored.
        assertEquals("apple:red fruit", rowText(rows(openLists(), "History"), 0));
    }

    private static void select(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        ((CheckBox) view.findViewById(R.id.cbx_enable)).setChecked(true);
    }

    @Test
    public void selectedRowsAreCopiedToAnotherListAndDeletedAfterConfirmation() throws Exception {
        someWords();
        BookmarkActivity lists = openLists();
        WordListFragment history = page(lists, "History");
        ListView list = rows(lists, "History");
        // A long press on row 0 (pear) selects it and shows the copy and delete buttons.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // pear
        history.getView().findViewById(R.id.btnCopy).performClick();
        clickRow(dialogList(lists, "CopyToWordListDialog", R.id.listView1), lists.getString(R.string.Bookmarks));
        waitFor(() -> manager().bookmarkList.containsWord("pear"));
        // The progress dialog closes once the copy task has finished.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the copy task has saved the list

        select(rows(lists, "History"), 0);
        page(lists, "History").getView().findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !manager().historyList.containsWord("pear"));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the delete task has saved the list

        restart();
        // After the rebuild, only the copied word is in Bookmarks, and only the deleted word is
        // gone from History.
        assertTrue(manager().bookmarkList.containsWord("pear"));
        assertFalse(manager().bookmarkList.containsWord("apple"));
        assertFalse(manager().historyList.containsWord("pear"));
        assertTrue(manager().historyList.containsWord("apple"));
    }

    @Test
    public void shareSendsTheListsWordsAsText() throws Exception {
        someWords();
        BookmarkActivity lists = openLists();
        lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        Intent chooser = shadowOf(lists).getNextStartedActivity();
        // The share action starts a chooser that wraps the real ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Each word is followed by a newline, in the History page's order: pear, then apple.
        assertEquals("pear\napple\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
