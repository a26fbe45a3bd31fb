// Stands in for com.googlecode.toolkits.stardict.StarDict, the StarDict reader library (served by no
// registry). Only the members the app calls, under the names it calls them; written from the callers.
// Reads <path>.ifo, <path>.idx and <path>.dict or the gzip <path>.dict.dz.
// Besides the standard .ifo keys (bookname, wordcount, idxoffsetbits, sametypesequence) it reads
// sourcelang (C), targetlang (D), order (E), parentof (H: a shared dictionary that others name as
// their parent) and parent (parentName).
package com.googlecode.toolkits.stardict;

import org.apache.commons.io.IOUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StarDict {
    private static final int SUGGESTION_LIMIT = 30;
    private static final int RELATED_LIMIT = 10;

    /** Display name: the .ifo bookname, changed by y(). */
    public String B;
    /** Source and target language codes. */
    public String C;
    public String D;
    /** Added to the default display order. */
    public int E;
    /** Set for a shared dictionary that other dictionaries name as their parent. */
    public String H;
    /** Base path: the files' path without extension. */
    public String path;
    /** Whether entries' pictures are shown: set when a res/ folder is next to the files. */
    public boolean showImages;
    public String parentName;
    public StarDict parentDict;

    private String id;
    private boolean zipMode;
    private int wordCount;
    private boolean offset64;
    private String sameTypeSequence;

    private String[] words;
    private Location[] locations;
    private Integer[] sorted;
    private Map<String, Integer> exact;
    private Map<String, Integer> folded;
    private RandomAccessFile dictFile;
    private byte[] dictData;

    public StarDict() {
    }

    public StarDict(String dictionaryName, boolean isZipMode) {
        String base = dictionaryName.endsWith(".ifo")
                ? dictionaryName.substring(0, dictionaryName.length() - 4) : dictionaryName;
        path = base;
        zipMode = isZipMode;
        id = new File(base).getName();
        showImages = new File(new File(base).getParentFile(), "res").isDirectory();
        readInfo(new File(base + ".ifo"));
    }

    private void readInfo(File ifo) {
        try {
            for (String line : new String(Files.readAllBytes(ifo.toPath()), StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                switch (key) {
                    case "bookname": B = value; break;
                    case "wordcount": wordCount = Integer.parseInt(value); break;
                    case "idxoffsetbits": offset64 = value.equals("64"); break;
                    case "sametypesequence": sameTypeSequence = value; break;
                    case "sourcelang": C = value; break;
                    case "targetlang": D = value; break;
                    case "order": E = Integer.parseInt(value); break;
                    case "parentof": H = value; break;
                    case "parent": parentName = value; break;
                    default: break;
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** Loads the index and opens the data file; does nothing when already loaded. */
    public synchronized void b() {
        if (words != null || path == null) {
            return;
        }
        try {
            byte[] idx = Files.readAllBytes(new File(path + ".idx").toPath());
            List<String> wordList = new ArrayList<>();
            List<Location> locList = new ArrayList<>();
            int pos = 0;
            while (pos < idx.length) {
                int end = pos;
                while (idx[end] != 0) {
                    end++;
                }
                wordList.add(new String(idx, pos, end - pos, StandardCharsets.UTF_8));
                pos = end + 1;
                long offset;
                if (offset64) {
                    offset = readInt(idx, pos) << 32 | readInt(idx, pos + 4);
                    pos += 8;
                } else {
                    offset = readInt(idx, pos);
                    pos += 4;
                }
                locList.add(new Location(offset, (int) readInt(idx, pos)));
                pos += 4;
            }
            File plain = new File(path + ".dict");
            File dz = new File(path + ".dict.dz");
            if (dz.exists() && (zipMode || !plain.exists())) {
                dictData = gunzip(dz);
            } else {
                dictFile = new RandomAccessFile(plain, "r");
            }
            String[] w = wordList.toArray(new String[0]);
            exact = new HashMap<>();
            folded = new HashMap<>();
            for (int i = 0; i < w.length; i++) {
                exact.putIfAbsent(w[i], i);
                folded.putIfAbsent(fold(w[i]), i);
            }
            sorted = new Integer[w.length];
            for (int i = 0; i < w.length; i++) {
                sorted[i] = i;
            }
            Arrays.sort(sorted, (a, c) -> fold(w[a]).compareTo(fold(w[c])));
            locations = locList.toArray(new Location[0]);
            wordCount = w.length;
            words = w;
        } catch (IOException e) {
            e.printStackTrace();
            reset();
        }
    }

    /** Closes the dictionary when it is switched off; a later lookup loads it again. */
    public synchronized void B() {
        reset();
    }

    /** Drops the loaded index and closes the data file; the next lookup loads them again. */
    public synchronized void reset() {
        words = null;
        locations = null;
        sorted = null;
        exact = null;
        folded = null;
        dictData = null;
        if (dictFile != null) {
            try {
                dictFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dictFile = null;
        }
    }

    private static long readInt(byte[] b, int pos) {
        return ((b[pos] & 0xffL) << 24) | ((b[pos + 1] & 0xffL) << 16) | ((b[pos + 2] & 0xffL) << 8) | (b[pos + 3] & 0xffL);
    }

    private static byte[] gunzip(File file) throws IOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return IOUtils.toByteArray(in);
        }
    }

    private static String fold(String word) {
        return word.toLowerCase(Locale.ROOT);
    }

    /** Index of the word: an exact match first, else a case-insensitive one; -1 when absent. */
    public synchronized int r(String word) {
        b();
        if (words == null || word == null) {
            return -1;
        }
        Integer i = exact.get(word);
        if (i == null) {
            i = folded.get(fold(word));
        }
        return i == null ? -1 : i;
    }

    /** Whether the dictionary has the word. */
    public boolean t(String word) {
        return r(word) >= 0;
    }

    /** The entry of the word in this dictionary as HTML, or null. */
    public synchronized String d(String word) {
        int i = r(word);
        return i < 0 ? null : getExplanationAt(i, locations[i]);
    }

    /** The entry of the word, looked up in the parent dictionary when this one lacks it. */
    public String f(String word) {
        String result = d(word);
        if (result == null && parentDict != null) {
            result = parentDict.d(word);
        }
        return result;
    }

    public String lookup(String word) {
        return f(word);
    }

    public String lookupDefinition(String word) {
        return f(word);
    }

    public String getDefinitionHtml(String word) {
        return f(word);
    }

    /** Reads the entry at loc (the location of word number idx) and renders its fields as HTML. */
    public synchronized String getExplanationAt(int idx, Location loc) {
        if (loc == null) {
            if (locations == null || idx < 0 || idx >= locations.length) {
                return null;
            }
            loc = locations[idx];
        }
        byte[] data = new byte[loc.size];
        try {
            if (dictData != null) {
                System.arraycopy(dictData, (int) loc.offset, data, 0, loc.size);
            } else if (dictFile != null) {
                dictFile.seek(loc.offset);
                dictFile.readFully(data);
            } else {
                return null;
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        }
        return render(data);
    }

    /**
     * With sametypesequence the type letters are left out of the data and the last field has no
     * terminator or size; without it each field starts with its type letter. Lower-case types are
     * NUL-terminated text, upper-case ones have a 4-byte size.
     */
    private String render(byte[] data) {
        StringBuilder html = new StringBuilder();
        int pos = 0;
        int field = 0;
        while (pos < data.length) {
            char type;
            boolean last;
            if (sameTypeSequence != null && sameTypeSequence.length() > 0) {
                if (field >= sameTypeSequence.length()) {
                    break;
                }
                type = sameTypeSequence.charAt(field);
                last = field == sameTypeSequence.length() - 1;
            } else {
                type = (char) data[pos++];
                last = false;
            }
            field++;
            int start = pos;
            int end;
            if (Character.isUpperCase(type)) {
                if (last) {
                    end = data.length;
                } else {
                    int size = (int) readInt(data, pos);
                    start = pos + 4;
                    end = start + size;
                }
                pos = end;
                continue; // binary data (sound, picture) is not shown
            }
            if (last) {
                end = data.length;
            } else {
                end = start;
                while (end < data.length && data[end] != 0) {
                    end++;
                }
            }
            pos = end + 1;
            String text = new String(data, start, end - start, StandardCharsets.UTF_8);
            if (html.length() > 0) {
                html.append("<br>");
            }
            if (type == 'h' || type == 'g' || type == 'x') {
                html.append(text);
            } else {
                html.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"));
            }
        }
        return html.toString();
    }

    /** Words that contain the text (contains) or start with it, ignoring case, in index order. */
    public synchronized List<String> j(String word, boolean contains) {
        b();
        List<String> list = new ArrayList<>();
        if (words == null || word == null) {
            return list;
        }
        String key = fold(word);
        if (contains) {
            for (String w : words) {
                if (fold(w).contains(key)) {
                    list.add(w);
                }
            }
            return list;
        }
        for (int i = firstWithPrefix(key); i < sorted.length && fold(words[sorted[i]]).startsWith(key); i++) {
            list.add(words[sorted[i]]);
        }
        return list;
    }

    private int firstWithPrefix(String key) {
        int lo = 0;
        int hi = sorted.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (fold(words[sorted[mid]]).compareTo(key) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Up to 30 words starting with the input, ignoring case. */
    public ArrayList suggestWords(String inputWord) {
        List<String> all = j(inputWord, false);
        return new ArrayList<>(all.subList(0, Math.min(SUGGESTION_LIMIT, all.size())));
    }

    /** Up to 10 phrases that start with the word followed by a space or a hyphen. */
    public List findRelatedWords(String word) {
        List<String> list = new ArrayList<>();
        if (word == null || word.length() == 0) {
            return list;
        }
        for (String w : j(word, false)) {
            if (w.length() > word.length() && (w.charAt(word.length()) == ' ' || w.charAt(word.length()) == '-')) {
                list.add(w);
                if (list.size() >= RELATED_LIMIT) {
                    break;
                }
            }
        }
        return list;
    }

    public int getWordCount() {
        return wordCount;
    }

    /** Display name. */
    public String k() {
        return B;
    }

    public void y(String name) {
        B = name;
    }

    /** Id: the file name without extension; used as the key of order and enabled state. */
    public String l() {
        return getDictionaryName();
    }

    public String getDictionaryName() {
        return id;
    }

    public String getId() {
        return l();
    }

    public String getTitle() {
        return k();
    }

    public String getName() {
        return getTitle();
    }

    public String getDefinition() {
        return k();
    }

    public String getPath() {
        return path;
    }
}
