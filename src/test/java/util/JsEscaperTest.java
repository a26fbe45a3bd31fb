/*
 * Unit tests checking that JsEscaper.escape keeps quotes, backslashes, newlines and U+2028 inside
 * a quoted JavaScript literal, and that unescape reverses it and decodes a quoted
 * evaluateJavascript result.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsEscaperTest {

    @Test
    public void escapedTextStaysInsideAQuotedJsLiteral() {
        assertEquals("it\\'s \\\"a\\\"\\nC:\\\\x\\u2028", JsEscaper.escape("it's \"a\"\nC:\\x\u2028"));
        assertEquals("", JsEscaper.escape(null));
    }

    @Test
    public void unescapeReadsBackAnEvaluateJavascriptString() {
        assertEquals("line 1\nit's \"q\" \u00e9", JsEscaper.unescape("\"line 1\\nit's \\\"q\\\" \\u00e9\""));
        String text = "a'b\"c\\d\n\te";
        assertEquals(text, JsEscaper.unescape(JsEscaper.escape(text)));
    }
}
