/*
 * Exercises the app's dictionary layer under Robolectric against StarDict files written to disk.
 * It covers the first-start install of bundled dictionaries, the loading of every dictionary
 * folder on a later start, and failed archive extraction. It also covers lookup in dictionary
 * order, prefix suggestions, sentence dictionaries, disabling and reordering. Each test begins
 * only after the app object's offline install has finished, so the DictionaryLookup singleton
 * already holds the bundled dictionaries. Tests that add files call reloadDicts before searching,
 * and sources() turns results into "id:meaning" strings so order and content can be compared as
 * plain lists.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The dictionaries as the app object sets them up: install, loading, lookup, order. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryLookupTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private DictBoxApp app;

    /**
     * get() blocks until the background install task finishes, and idling the main looper then
     * runs whatever that task posted back. No test therefore sees a half-loaded dictionary list.
     */
    @Before
    public void waitForFirstStartInstall() throws Exception {
        app = DictBoxApp.getInstance();
        app.offlineDictTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the .ifo header lines shared by the test dictionaries; only the order value differs
     * between callers.
     */
    private static String[] ifo(int order) {
        return new String[]{"sametypesequence=m", "sourcelang=en", "targetlang=en", "order=" + order};
    }

    /** Two dictionaries with "zebra" in the extra folder; by its .ifo order a_test sorts after b_test. */
    private DictionaryLookup loadTwoDicts() throws Exception {
        File extra = new File(DictionaryLookup.getExtraDictsPathFor(true));
        StarDictFiles.write(extra, "a_test", false, false, ifo(2), "zebra", "A striped animal.", "zebu", "An ox.");
        StarDictFiles.write(extra, "b_test", false, false, ifo(1), "zebra", "Un zèbre.");
        DictionaryLookup lookup = DictionaryLookup.getInstance();
        // The files are written after the install has run, so without this reload the new folder
        // would not be searched.
        lookup.reloadDicts();
        return lookup;
    }

    /** "id:meaning" of the offline sections (online ones are filled in later); a speaker block may precede the meaning. */
    private static List<String> sources(List sections) {
        List<String> ids = new ArrayList<>();
        for (Object o : sections) {
            Section section = (Section) o;
            // Read-only sources are left out, so the list holds offline sections only.
            if (!section.source.isReadOnly()) {
                // The meaning is taken from after the last '>', so "<…>Un zèbre." gives "Un
                // zèbre.". A body with no '>' gives lastIndexOf -1, so the substring starts at 0
                // and the whole body is kept.
                ids.add(section.source.l() + ":" + section.body.substring(section.body.lastIndexOf('>') + 1).trim());
            }
        }
        return ids;
    }

    @Test
    public void firstStartInstallsBundledDictsAndAStartLoadsEveryFolder() throws Exception {
        assertTrue(new File(DictionaryLookup.getPredictsPathFor(true), "en_basic.ifo").exists());
        StarDictFiles.write(new File(DictionaryLookup.getExtraDictsPathFor(true), "pack"), "extra_test", false, false, ifo(0), "w", "m");
        // Granting the storage permission before the restart lets the base data directory be
        // scanned, so external_test is loaded alongside the pack in the extra folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StarDictFiles.write(new File(DictBoxApp.getBaseDataDir()), "external_test", false, false, ifo(0), "w", "m");

        app.onCreate(); // the next start
        DictionaryLookup lookup = DictionaryLookup.getInstance();
        // Besides the bundled en_basic and the two written dictionaries, notedict and wikipic must
        // be loaded after the restart.
        for (String id : new String[]{"en_basic", "extra_test", "external_test", "notedict", "wikipic"}) {
            assertTrue(id, lookup.isDictLoaded(id));
        }
        assertEquals("dbgdict_en", DictionaryLookup.getDbgDictionary().l());
        assertEquals("dbg_cam_en", DictionaryLookup.getCamDictionary().l());
    }

    @Test
    public void aBrokenArchiveLeavesTheInstalledDictsInPlace() throws Exception {
        File installed = new File(DictionaryLookup.getPredictsPath(), "en_old.ifo");
        PronunciationTest.write(installed, "sametypesequence=m");
        // A file that is not a zip is placed where installDicts looks for the package's main OBB.
        // The assertion below shows that the failed extraction does not remove the already
        // installed en_old.ifo.
        PronunciationTest.write(new File(DictionaryLookup.getObbDir(), "main.1." + app.getPackageName() + ".obb"), "not a zip");
        DictionaryLookup.installDicts(app, null, false);
        assertTrue(installed.exists());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("dicts/en_new.dict"));
            for (int i = 0; i < 2000; i++) out.write(("word" + i).getBytes(StandardCharsets.UTF_8));
        }
        // Keeping only the first half of the archive cuts it partway through. extractZipStream
        // must then return false rather than throw.
        InputStream cut = new ByteArrayInputStream(Arrays.copyOf(zip.toByteArray(), zip.size() / 2));
        assertFalse(new ZipExtractor().extractZipStream(cut, temp.getRoot(), null));
    }

    @Test
    public void lookupGivesEachDictsMeaningInDictOrder() throws Exception {
        DictionaryLookup lookup = loadTwoDicts();
        // b_test has order 1 and a_test order 2, so b_test answers first. The upper-case "TREE"
        // still finds the bundled en_basic entry.
        assertEquals(Arrays.asList("b_test:Un zèbre.", "a_test:A striped animal."), sources(lookup.search("zebra")));
        assertEquals(Arrays.asList("en_basic:A tall plant with a wooden trunk and branches."), sources(lookup.search("TREE")));
        assertTrue(lookup.search("qwertyuiop").isEmpty());
        List<String> words = new ArrayList<>();
        // Suggestions for the prefix "zeb" arrive as WordEntry2 objects, expected in the order
        // zebra, zebu.
        for (Object entry : lookup.searchSuggestions("zeb", null)) {
            words.add(((WordEntry2) entry).word);
        }
        assertEquals(Arrays.asList("zebra", "zebu"), words);
    }

    /** A sentence dictionary gives the sentences holding the word as it is written, and detects no language. */
    @Test
    public void sentenceDictMatchesTheWordLiterallyAndIsNotATextDict() throws Exception {
        File extra = new File(DictionaryLookup.getExtraDictsPathFor(true));
        // The source language is French and there is no order= line. The first headword holds
        // "etc." as a whole word, while the second holds it only inside "setc.", which must not
        // match.
        StarDictFiles.write(extra, "sents_fr", false, false, new String[]{"sametypesequence=m", "sourcelang=fr", "targetlang=en"},
                "des fruits, etc. et du pain", "Fruit, etc. and bread.", "setc. x", "Not it.");
        DictionaryLookup lookup = DictionaryLookup.getInstance();
        lookup.reloadDicts();
        List<String> found = sources(lookup.search("etc."));
        assertTrue(found.toString(), found.size() == 1 && found.get(0).startsWith("sents_fr:") && !found.toString().contains("Not it"));
        assertNull(lookup.findDictByLanguage("fr", true));
    }

    @Test
    public void disabledDictsAreSkippedAndAMovedDictKeepsItsPlace() throws Exception {
        DictionaryLookup lookup = loadTwoDicts();
        // Disabling is a stored preference keyed "ddisabled-" plus the id, and the very next
        // search honours it without a reload.
        DictBoxApp.putPreference("ddisabled-b_test", true);
        assertEquals(Arrays.asList("a_test:A striped animal."), sources(lookup.search("zebra")));

        DictBoxApp.putPreference("ddisabled-b_test", false);
        lookup.moveDictToTop("a_test");
        // The reload rebuilds the list from disk, so a_test still leading afterwards shows that
        // the moved position outlives a reload.
        lookup.reloadDicts();
        assertEquals(Arrays.asList("a_test:A striped animal.", "b_test:Un zèbre."), sources(lookup.search("zebra")));
    }
}
