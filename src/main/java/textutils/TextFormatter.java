package textutils;

import java.util.ArrayList;
import java.util.List;

/**
 * Small text helpers for looked-up words: removing or trimming punctuation, splitting text into
 * words, and telling whether a clipboard text is worth a lookup.
 */
public class TextFormatter {

    public static final String PUNCTUATION = ".,?'\";:!|/()[]{}-_";

    /** Removes every character of `chars` from `text`. */
    public static String stripChars(String text, String chars) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (chars.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Removes characters of `chars` from both ends of `text`. */
    public static String trimChars(String text, String chars) {
        if (text == null) {
            return null;
        }
        int start = 0;
        int end = text.length();
        while (start < end && chars.indexOf(text.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        return text.substring(start, end);
    }

    /** Trims whitespace and the punctuation in `chars` from both ends of `text`. */
    public static String trimPunctuation(String text, String chars) {
        if (text == null) {
            return null;
        }
        String previous;
        do {
            previous = text;
            text = trimChars(text.trim(), chars);
        } while (!text.equals(previous));
        return text;
    }

    /** Splits `text` at whitespace into words without surrounding punctuation; empty pieces are dropped. */
    public static String[] splitWords(String text) {
        List<String> words = new ArrayList<>();
        if (text != null) {
            for (String part : text.trim().split("\\s+")) {
                String word = trimChars(part, PUNCTUATION);
                if (word.length() > 0) {
                    words.add(word);
                }
            }
        }
        return words.toArray(new String[0]);
    }

    /** True for text that is no word to look up: no letter at all, or a web address or e-mail. */
    public static boolean shouldIgnore(String text) {
        if (text == null) {
            return true;
        }
        String t = text.trim().toLowerCase();
        if (t.startsWith("http://") || t.startsWith("https://") || t.startsWith("www.") || t.matches("\\S+@\\S+\\.\\S+")) {
            return true;
        }
        for (int i = 0; i < t.length(); i++) {
            if (Character.isLetter(t.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The word as it is shown: trimmed, never null. */
    public static String format(String word) {
        return word == null ? "" : word.trim();
    }
}
