/*
 * Writes small dictionaries with StarDictFiles into a temporary folder and reads them back through
 * StarDict. The tests cover 64-bit and 32-bit index offsets, typed and untyped definition fields,
 * a gzip-compressed data file, and prefix and phrase word lists.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.googlecode.toolkits.stardict.StarDict;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

/** The StarDict reader: index offsets, field types, compressed data, prefix and phrase searches. */
public class StarDictTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsEntriesByIndexOffsetAndTypeSequence() throws Exception {
        // Both dictionaries go into the same folder under different names, so their files do not
        // clash.
        File dir = tmp.getRoot();
        // 64-bit offsets; "tm": a NUL-terminated phonetic field, then the meaning up to the end
        StarDict typed = new StarDict(StarDictFiles.write(dir, "typed", true, false, new String[]{"sametypesequence=tm", "sourcelang=en"},
                "cat", "kat\0A small animal\nwith fur", "Dog", "dog\0An animal that barks").getPath(), false);
        assertEquals("kat<br>A small animal<br>with fur", typed.d("cat"));
        assertEquals("dog<br>An animal that barks", typed.d("dog"));
        assertNull(typed.d("bird"));
        assertEquals("en", typed.C);
        // without sametypesequence each field starts with its type; binary ones (upper case) are skipped
        StarDict mixed = new StarDict(StarDictFiles.write(dir, "mixed", false, false, new String[0],
                "sum", "m1 < 2\0W\0\0\0\3abch<b>x</b>\0").getPath(), false);
        assertEquals("1 &lt; 2<br><b>x</b>", mixed.d("sum"));
    }

    @Test
    public void readsGzipDictDz() throws Exception {
        // gzip is true here, so the data file is name.dict.dz and no plain .dict exists.
        StarDict dict = new StarDict(StarDictFiles.write(tmp.getRoot(), "zipped", false, true, new String[]{"sametypesequence=m"},
                "one", "first", "two", "second").getPath(), false);
        // lookupDefinition must read the second body, which begins at offset 5 after the 5-byte
        // first, from the compressed data.
        assertEquals("second", dict.lookupDefinition("two"));
        // getWordCount must equal the two pairs written.
        assertEquals(2, dict.getWordCount());
    }

    @Test
    public void findsWordsByPrefixAndPhrases() throws Exception {
        // The words are written out of order and in mixed case, so the results below cannot just
        // reflect the write order.
        StarDict dict = new StarDict(StarDictFiles.write(tmp.getRoot(), "words", false, false, new String[]{"sametypesequence=m"},
                "run out", "a", "Runway", "b", "run", "c", "ruin", "d", "run into", "e").getPath(), false);
        // The expected suggestions ignore case, since RUN matches both run and Runway, and come
        // sorted with run ahead of its longer phrases.
        assertEquals(Arrays.asList("run", "run into", "run out", "Runway"), dict.suggestWords("RUN"));
        // findRelatedWords is expected to return only entries that start with the word and a
        // space: run into and run out, but not run itself or Runway.
        assertEquals(Arrays.asList("run into", "run out"), dict.findRelatedWords("run"));
        assertFalse(dict.t("walk"));
    }
}
