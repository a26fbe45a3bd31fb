/*
 * Stand-in for the on-device translation engine of ML Kit translate (com.google.mlkit:translate is
 * not served). A language's model is a word table, one "english<TAB>word" pair a line; English needs
 * none. Text goes through English: the whole text first, else word by word, keeping unknown words.
 */
package com.google.mlkit.nl.translate.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordTable {
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}']+");
    private final Map<String, String> toEnglish = new HashMap<>();
    private final Map<String, String> fromEnglish = new HashMap<>();

    public static WordTable read(File file) throws IOException {
        WordTable table = new WordTable();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] pair = line.toLowerCase(Locale.ROOT).split("\t");
            if (pair.length == 2) {
                table.fromEnglish.put(pair[0].trim(), pair[1].trim());
                table.toEnglish.put(pair[1].trim(), pair[0].trim());
            }
        }
        return table;
    }

    /** Translates with the source and target tables; a null table stands for English. */
    public static String translate(String text, WordTable source, WordTable target) {
        String whole = convert(text.trim(), source, target);
        if (whole != null) {
            return whole;
        }
        StringBuilder out = new StringBuilder();
        Matcher matcher = WORD.matcher(text);
        int last = 0;
        while (matcher.find()) {
            String word = convert(matcher.group(), source, target);
            out.append(text, last, matcher.start()).append(word != null ? word : matcher.group());
            last = matcher.end();
        }
        return out.append(text.substring(last)).toString().trim();
    }

    private static String convert(String text, WordTable source, WordTable target) {
        String key = text.toLowerCase(Locale.ROOT);
        String english = source == null ? key : source.toEnglish.get(key);
        if (english == null) {
            return null;
        }
        return target == null ? english : target.fromEnglish.get(english);
    }
}
