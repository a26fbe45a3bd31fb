/*
 * Checks word lists as WordListManager keeps them: lists written with saveToFile come back after
 * the manager is dropped, the JSON file holds only exported fields under hyphenated names,
 * repeated lookups merge into one entry while language pairs keep entries apart, and two
 * comparators order entries. WordListManager.instance is static state shared by every test, so it
 * is cleared after each test, and restart() clears it mid-test to force a reload from disk.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvifen.dictbox.model.ItemCountComparator;
import com.dalvifen.dictbox.model.ItemDateComparator;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordListsTest {

    @After
    public void forgetManager() {
        // Without this reset the next test would get a manager that already holds this test's
        // lists in memory.
        WordListManager.instance = null;
    }

    /** A new start is simulated by dropping the manager, so it loads every list from disk again. */
    private WordListManager restart() {
        WordListManager.instance = null;
        return WordListManager.getInstance();
    }

    @Test
    public void wordsAddedToHistoryBookmarksAndNewListAreReadBackOnNewStart() {
        WordListManager manager = WordListManager.getInstance();
        manager.historyList.recordLookup("apple");
        // Each list is written before the restart, because only what reached its file can be found
        // afterwards.
        manager.historyList.saveToFile(true);
        manager.bookmarkList.recordLookup("pear");
        manager.bookmarkList.saveToFile(true);
        WordList trip = manager.getOrCreateList("Trip");
        trip.recordLookup("ticket");
        trip.saveToFile(true);
        manager.saveListAs("Trip", trip);

        // Lists are expected as <name>.json in a "lists" folder under the app's files directory;
        // the bookmark file's name is not checked.
        File lists = new File(DictBoxApp.getInstance().getFilesDir(), "lists");
        assertTrue(new File(lists, "History.json").exists());
        assertTrue(new File(lists, "Trip.json").exists());

        // From here the fixed lists and findList("Trip") must be filled from the files, since
        // every in-memory list went with the old manager.
        WordListManager again = restart();
        assertNotNull(again.historyList.findWordByWord("apple"));
        assertNotNull(again.bookmarkList.findWordByWord("pear"));
        assertNotNull(again.findList("Trip").findWordByWord("ticket"));
    }

    @Test
    public void listFileKeepsOnlyExportedFieldsUnderTheirJsonNames() throws Exception {
        WordList list = new WordList("Travel");
        list.updateWord("tree", "arbre", "a note", "en", "fr", false, false);
        // Set to true before saving, so the missing "starred" key in the file shows that this
        // field is left out even when it is set.
        list.words.get(0).starred = true;
        list.saveToFile(true);

        JSONObject json = new JSONObject(FileUtils.readFileToString(
                new File(WordListManager.getListFilePath("Travel.json")), "UTF-8"));
        assertEquals("Travel", json.getString("file-name"));
        JSONObject word = json.getJSONArray("list").getJSONObject(0);
        assertEquals("en", word.getString("source-lang"));
        assertEquals("fr", word.getString("dest-lang"));
        assertFalse(word.has("starred"));

        WordEntry back = WordListManager.getInstance().loadList("Travel").words.get(0);
        assertEquals("arbre", back.meaning);
        assertEquals("a note", back.notes);
        // The creation stamp must survive the save and load round trip unchanged.
        assertEquals(list.words.get(0).creationDateExt, back.creationDateExt);

        // A name under the pre_lists/ prefix gives a list that already holds words, although the
        // test adds none.
        WordList bundled = WordListManager.getInstance().getOrCreateList("pre_lists/list_1228_ielts");
        assertTrue(bundled.getWordCount() > 0);
    }

    @Test
    public void repeatedWordKeepsOneEntryAndLanguagesTellEntriesApart() {
        WordList list = new WordList("Mixed");
        list.recordLookup("cat");
        list.recordLookup("dog");
        list.recordLookup("cat");
        // Two lookups of "cat" give one entry, not two. Its count becomes 2 and it is expected at
        // index 1, after "dog".
        assertEquals(2, list.getWordCount());
        assertEquals("cat", list.words.get(1).word);
        assertEquals(2, list.words.get(1).count);

        list.updateWord("dog", "chien", "", "en", "fr", false, false);
        // The same word stored with the en→fr pair counts as a separate third entry beside the
        // plain "dog".
        assertEquals(3, list.getWordCount());
        assertTrue(list.containsWordWithLang("dog", "en", "fr"));

        list.removeWord("dog");
        // Removing by the bare word leaves the en→fr entry. containsWord then reports false
        // although that entry remains, so it does not match entries stored with languages.
        assertFalse(list.containsWord("dog"));
        assertTrue(list.containsWordWithLang("dog", "en", "fr"));
        assertNull(list.findWordByWord("bird"));
    }

    @Test
    public void countOrderBreaksTiesByWordAndDateOrderPutsNewestFirst() {
        WordEntry a = new WordEntry("alpha");
        WordEntry b = new WordEntry("beta");
        WordEntry c = new WordEntry("gamma");
        a.count = 2;
        b.count = 5;
        c.count = 2;
        // The stamps are strings ordered with gamma newest, then alpha, then beta oldest.
        a.creationDateExt = "2024-01-01-00-00-00-000";
        b.creationDateExt = "2023-01-01-00-00-00-000";
        c.creationDateExt = "2025-01-01-00-00-00-000";
        List<WordEntry> words = new ArrayList<>(List.of(c, a, b));

        Collections.sort(words, new ItemCountComparator());
        // Highest count first: beta has 5. Alpha and gamma tie at 2 and fall back to word order,
        // so alpha comes before gamma.
        assertEquals(List.of(b, a, c), words);
        Collections.sort(words, new ItemDateComparator());
        // Newest stamp first (gamma, alpha, beta), whatever order the count sort left.
        assertEquals(List.of(c, a, b), words);
    }
}
