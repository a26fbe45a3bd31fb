/*
 * Turns text into the body of a JavaScript string literal and back. escape writes each quote,
 * backslash, control character and line separator in its backslash form. unescape drops one pair
 * of enclosing double quotes, then reads each backslash pair back as one character. Null gives an
 * empty string both ways.
 */
package util;

/**
 * Escapes text for use inside a quoted JavaScript string literal, and turns such an escaped
 * literal (as returned by WebView.evaluateJavascript) back into plain text.
 */
public class JsEscaper {

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                // JavaScript counts U+2028 and U+2029 as line terminators, so like \n they are
                // written escaped.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public static String unescape(String text) {
        if (text == null) {
            return "";
        }
        // Only a matching pair of quotes is removed; a lone leading or trailing quote is kept.
        if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') {
            text = text.substring(1, text.length() - 1);
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash as the last character has nothing to escape and is copied as is.
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                continue;
            }
            char n = text.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    // The four characters after the u are read as hex, so at least four must
                    // follow, or substring or parseInt throws.
                    sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                // Any other escaped character, such as a backslash, ' or ", stands for itself.
                default: sb.append(n);
            }
        }
        return sb.toString();
    }
}
