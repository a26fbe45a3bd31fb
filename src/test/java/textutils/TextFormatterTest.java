/*
 * Unit tests pinning down how TextFormatter removes punctuation, splits text into words and
 * decides that clipboard text holds no words.
 */
package textutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextFormatterTest {
    private static final String PUNCT = ".,?'\";:!|/()[]{}-_";

    @Test
    public void stripRemovesEverywhereTrimOnlyAtTheEnds() {
        // stripChars deletes the listed characters anywhere, even the apostrophe inside a word,
        // whereas trimChars stops at the first unlisted character from each end.
        assertEquals("dont stop", TextFormatter.stripChars("don't, stop!", PUNCT));
        assertEquals("don't, stop", TextFormatter.trimChars("(don't, stop!)", PUNCT));
        // a selection read from a WebView arrives JSON-quoted
        assertEquals("word", TextFormatter.trimPunctuation("\" word. \"", PUNCT));
    }

    @Test
    public void splitWordsDropsPunctuationAndEmptyPieces() {
        // The trailing "--" is all punctuation, so it yields no word at all rather than an empty
        // string.
        assertArrayEquals(new String[]{"Hello", "world"}, TextFormatter.splitWords("  Hello,  world! -- "));
        assertEquals(0, TextFormatter.splitWords("").length);
    }

    @Test
    public void clipboardTextWithoutWordsIsIgnored() {
        assertTrue(TextFormatter.shouldIgnore("12:30 / 45"));
        assertTrue(TextFormatter.shouldIgnore("https://example.org/a"));
        assertTrue(TextFormatter.shouldIgnore("me@example.org"));
        assertFalse(TextFormatter.shouldIgnore("bonjour"));
    }
}
