package com.dalvifen.dictbox;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvifen.dictbox.model.ItemInfo;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named list of vocabulary words, stored individually in its own JSON file.
 *
 * Manages word additions, removals, updates, and dirty-flag-based persistence.
 */
public class WordList {
    public List groupActions;
    @Expose
    @SerializedName("list")
    public List<WordEntry> words = new ArrayList<WordEntry>();

    @Expose
    @SerializedName("name")
    public String name = "";

    @Expose
    @SerializedName("file-name")
    public String fileName = "";

    public boolean dirty;

    /**
     * Instances are not thread-safe; the recordLookup methods lock each formatter while using it.
     * They are not part of the list file.
     */
    transient SimpleDateFormat dateFormat;
    transient SimpleDateFormat dateFormatMs;

    public int groupDepth;

    /**
     * Saving uses this string as its lock so only one save runs at a time, while list edits lock
     * on the WordList instance itself.
     */
    String lock = "lock";
    String groupLock = "lock_group_action_list";


    /**
     * Creates a new {@code WordList} with the given name and initializes date formatters,
     * setting both the display name and the file name to the provided value.
     *
     * @param name the display name (and base file name) for this list
     */
    public WordList(String name) {
        super();
        this.name = name;
        this.fileName = name;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        dateFormatMs = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

        groupActions = new ArrayList();

    }

    /**
     * No-arg constructor. Initializes date formatters without setting the name or file name.
     */
    public WordList() {
        super();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        dateFormatMs = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

        groupActions = new ArrayList();
    }

    private static String formatDate(SimpleDateFormat format, Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }

    /**
     * Writes this word list to its JSON file, but only if the list has unsaved changes
     * (or when {@code force} is {@code true}).
     *
     * @param force when {@code true}, saves regardless of the {@link #dirty} flag
     */
    public void saveToFile(boolean force) {
        synchronized (lock) {
            if (!dirty && !force) {
                return;
            }
            // Cleared before writing, so edits made during the write mark the list dirty again; a
            // failed write sets it back.
            dirty = false;

            try {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String dir = WordListManager.getListFilePath("") + "/";

                File f = new File(dir);
                f.mkdirs();

                String path = dir + fileName + ".json";

                String result = "";
                Map map = new HashMap();
                // Taken under the list lock; a copy of the list is stored so Gson does not walk
                // the live list outside that lock.
                synchronized (this) {
                    map.put("name", name);
                    map.put("file-name", fileName);
                    map.put("list", new ArrayList<WordEntry>(words));
                }
                result = gson.toJson(map);
                Log.d("WordList", "saveWithForcing:path-" + path);
                FileUtils.write(new File(path), result, "UTF-8");
                Log.d("text", "save_word_success");

            } catch (Exception ex) {
                dirty = true;
                ex.printStackTrace();
                Log.d("text", "save_word_fail");
            }
        }
    }

    /**
     * Returns the number of words currently in this list.
     *
     * @return the total word count
     */
    public int getWordCount() {
        return words.size();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Searches the list for a word matching the given string.
     *
     * @param word  the word to search for
     * @param sensitive when {@code true}, performs a case-sensitive match
     * @return the matching {@link WordEntry}, or {@code null} if not found
     */
    WordEntry findWord(String word, boolean sensitive) {
        synchronized (this) {
            int index = indexOfWord(word, sensitive);
            if (index > -1) {
                return words.get(index);
            }

        }

        return null;
    }

    /**
     * Adds a word entry with the given notes, or, if it already exists, replaces it
     * with an incremented lookup count and moves it to the end of the list.
     *
     * @param word    the word to add or update
     * @param comment the notes to store
     */
    public void addWordWithNotes(String word, String comment) {
        synchronized (this) {
            if (word.length() > 0) {
                WordEntry w = new WordEntry(word);
                w.notes = comment;

                // indexOf uses WordEntry.equals, so only an entry with this word and empty
                // language codes is found and replaced.
                int index = words.indexOf(w);
                int count = 1;
                if (index >= 0) {
                    WordEntry wx = words.get(index);
                    count = wx.count + 1;
                    words.remove(index);
                }
                w.count = count;
                words.add(w);
            }
        }
    }

    /**
     * Adds a word entry with the given meaning, notes and language codes. If an equal entry
     * already exists, it is replaced (with its count incremented) when {@code override} is
     * {@code true}, or when {@code addToHistory} is {@code true}, in which case existing
     * notes are carried over.
     *
     * @param word        the word to add or update
     * @param meaning     the meaning to store
     * @param notes       the notes to store
     * @param translOuput the source language code
     * @param lang        the destination language code
     * @param override    if {@code true}, always replaces the existing entry
     * @param addToHistory if {@code true}, also stores the meaning as bingTrans and replaces an existing entry
     * @return {@code true} if the word was added or replaced
     */
    public boolean updateWord(String word, String meaning, String notes, String translOuput, String lang,
                              boolean override, boolean addToHistory) {
        synchronized (this) {
            // A null word throws here; an empty word changes nothing and returns false.
            if (word.length() > 0) {
                WordEntry w = new WordEntry(word);
                w.meaning = meaning;
                w.notes = notes;
                if (addToHistory) {
                    w.bingTrans = meaning;
                }
                w.sourceLang = translOuput;
                w.destLang = lang;

                int index = words.indexOf(w);
                int count = 1;
                if (index < 0) {
                    w.count = count;
                    words.add(w);
                    return true;
                } else {
                    WordEntry wx = words.get(index);
                    count = wx.count + 1;
                    // Without override an existing entry is replaced only when addToHistory is
                    // set; otherwise the list is unchanged and false is returned.
                    if (override == false) {

                        if (addToHistory) {
                            // Existing non-empty notes win over the notes passed in, so a history
                            // update does not wipe user notes.
                            if (wx.getUpdatedAt().length() > 0) {
                                w.notes = wx.notes;
                            }
                            words.remove(index);
                            w.count = count;
                            words.add(w);
                            return true;
                        }

                    } else {
                        words.remove(index);
                        w.count = count;
                        words.add(w);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds a new word entry only if it does not already exist in the list.
     *
     * @param word the word to add if not already present
     */
    public void addWordIfAbsent(String word) {
        synchronized (this) {
            if (word.length() > 0) {
                WordEntry w = new WordEntry(word);
                int index = words.indexOf(w);
                if (index >= 0) {
                    return;
                }
                words.add(w);
            }
        }
    }

    /**
     * Adds a new word entry, or if it already exists, increments its lookup count and
     * moves it to the end of the list.
     *
     * @param word the word to add or update
     */
    public void addOrIncrementWord(String word) {
        // Not synchronized, unlike the other add methods; callers must already hold the list lock
        // or be the only writer.
        if (word.length() > 0) {
            WordEntry w = new WordEntry(word);
            int index = words.indexOf(w);
            int count = 1;
            if (index >= 0) {
                WordEntry wx = words.get(index);
                count = wx.count + 1;
                words.remove(index);
            }
            w.count = count;
            words.add(w);
        }
    }

    /**
     * Records a word lookup with default metadata (current time, no forced count,
     * no grouped action reporting).
     *
     * @param word the word that was looked up
     */
    public void recordLookup(String word) {
        recordLookupWithAction(word, null, false, false, new HashMap(), new HashMap());
    }

    /**
     * Records a word lookup with full control over action details and grouping behavior.
     * <p>
     * Removes any existing entry for the word and appends a new one with an incremented
     * lookup count (or the explicit {@code count} from {@code wordInfo}). Trims the list
     * once it exceeds 40,000 entries, updates the save-needed flag, and posts a
     * word-action event.
     *
     * @param word           the word that was looked up
     * @param lookupTime     the time of the lookup, or {@code null} to use the current time
     * @param forceCount     when {@code true}, uses {@code totalCount + 1}
     * @param actionOnHistory when {@code true}, the event is deferred while a group is open
     * @param wordInfo       extra metadata map; keys {@code "count"}, {@code "notes"} are consumed
     * @param actionInfo     metadata used to construct the word-action map for the event
     */
    public void recordLookupWithAction(String word, Date lookupTime, boolean forceCount, boolean actionOnHistory, Map wordInfo, Map actionInfo) {
        if (word != null && word.length() > 0) {
            // update lookup count
            Date date = lookupTime;
            if (date == null) {
                date = new Date();
            }

            String dateString = formatDate(dateFormat, date);
            String dateExtString = formatDate(dateFormatMs, date);

            int totalCount = 0;
            WordEntry inHistoryItem = findWord(word, true);
            if (inHistoryItem != null) {
                totalCount = inHistoryItem.count + 1;
            }

            // The first repeat lookup jumps to 2: an existing entry with count 1 gives 2, and an
            // entry with count 0 gives 1, which is raised to 2.
            if (totalCount == 1) {
                totalCount = 2;
            }

            if (forceCount == true) {
                totalCount = totalCount + 1;
            } else {
                if (wordInfo.get("count") != null) {
                    // An explicit "count" in wordInfo replaces the computed value unless
                    // forceCount is set.
                    totalCount = AppSettings.toInt(wordInfo.get("count"));
                }
            }
            // generate items
            String notes = "";
            if (wordInfo.get("notes") != null) {
                notes = (String) wordInfo.get("notes");
            }

            // Removing the old entry first means the new entry is appended at the end, and the
            // removal event is posted before the add event. The removal gets a copy of actionInfo,
            // since it writes its own word_action into it and the add event is built from it.
            applyWordAction(word, new HashMap(actionInfo));

            Map wordEntryInfo;
            if (totalCount > 0) {
                wordEntryInfo = new HashMap();
                wordEntryInfo.put("word", word);
                wordEntryInfo.put(AppConstants.CREATION_DATE_KEY, dateString);
                wordEntryInfo.put("count", totalCount);
            } else {
                wordEntryInfo = new HashMap();
                wordEntryInfo.put("word", word);
                wordEntryInfo.put(AppConstants.CREATION_DATE_KEY, dateString);
            }

            // wordInfo keys override the computed ones, so a supplied "count" or date replaces the
            // values just put.
            wordEntryInfo.putAll(wordInfo);

            WordEntry w = new WordEntry(word);
            w.creationDate = dateString;
            w.creationDateExt = dateExtString;

            // A count of 0 or below is still shown in the event map but stored as 1.
            if (totalCount <= 0) {
                totalCount = 1;
            }

            w.count = totalCount;
            w.notes = notes;

            synchronized (this) {
                Log.d("text", "mWordCount:" + w.getWord() + "-" + w.getCount());
                words.add(w);
            }

            dirty = true;
            // build the word-action event for this list
            Map lookupEntryInfo = new HashMap();
            lookupEntryInfo.put("word-info", wordEntryInfo);
            lookupEntryInfo.put("word_action", AppConstants.WORD_ACTION_ADD);
            lookupEntryInfo.putAll(actionInfo);

            // Events are deferred only while a group is open and the caller asked for history
            // routing; otherwise they are posted at once.
            boolean simulatingGroupAction = groupDepth != 0 && actionOnHistory;
            if (simulatingGroupAction) {
                synchronized (groupLock) {
                    groupActions.add(lookupEntryInfo);
                }
            } else {
                ItemInfo itemInfo = new ItemInfo(AppConstants.EVENT_WORD_LIST_CHANGED);
                List actions = new ArrayList();
                actions.add(lookupEntryInfo);

                Map dicMap = new HashMap();
                dicMap.put("word-actions", actions);
                itemInfo.extras = dicMap;
                itemInfo.group = this;
                EventBus.getDefault().post(itemInfo);
            }

            boolean addWordCount = false;
            int wordCount2 = 0;
            synchronized (this) {
                wordCount2 = words.size();
            }
            // only maintain about 40K entries
            if (wordCount2 > 40000) {
                addWordCount = true;
            }
            // remove first entry if exists
            if (addWordCount) {
                removeAt(0, null, actionOnHistory);
            }

            return;
        }
    }

    /**
     * Records a word lookup with an explicit translation {@code meaning}; otherwise behaves
     * like {@link #recordLookupWithAction}.
     *
     * @param word        the word that was looked up
     * @param meaning     the translation result to store in the entry's meaning field
     * @param lookupTime  the time of the lookup, or {@code null} for the current time
     * @param forceCount  when {@code true}, uses {@code totalCount + 1}
     * @param actionOnHistory whether to route through the grouped-action list
     * @param wordInfo    extra metadata map; keys {@code "count"}, {@code "notes"} are consumed
     * @param actionInfo  metadata used to construct the word-action map for the event
     */
    public void recordLookupWithMeaning(String word, String meaning, Date lookupTime, boolean forceCount, boolean actionOnHistory, Map wordInfo, Map actionInfo) {
        if (word != null && word.length() > 0) {
            // update lookup count
            Date date = lookupTime;
            if (date == null) {
                date = new Date();
            }

            String dateString = formatDate(dateFormat, date);
            String dateExtString = formatDate(dateFormatMs, date);

            int totalCount = 0;

            WordEntry inHistoryItem = findWord(word, true);
            if (inHistoryItem != null) {
                totalCount = inHistoryItem.count + 1;
            }

            if (totalCount == 1) {
                totalCount = 2;
            }

            if (forceCount == true) {
                totalCount = totalCount + 1;
            } else {
                if (wordInfo.get("count") != null) {
                    totalCount = AppSettings.toInt(wordInfo.get("count"));
                }
            }

            // generate items
            String notes = "";
            if (wordInfo.get("notes") != null) {
                notes = (String) wordInfo.get("notes");
            }

            applyWordAction(word, new HashMap(actionInfo)); // a copy: the add event below is built from actionInfo
            Map wordEntryInfo;

            if (totalCount > 0) {
                wordEntryInfo = new HashMap();
                wordEntryInfo.put("word", word);
                wordEntryInfo.put(AppConstants.CREATION_DATE_KEY, dateString);
                wordEntryInfo.put("count", totalCount);
            } else {
                wordEntryInfo = new HashMap();
                wordEntryInfo.put("word", word);
                wordEntryInfo.put(AppConstants.CREATION_DATE_KEY, dateString);
            }
            wordEntryInfo.putAll(wordInfo);

            WordEntry w = new WordEntry(word);
            w.meaning = meaning;
            w.creationDate = dateString;
            w.creationDateExt = dateExtString;

            if (totalCount <= 0) {
                totalCount = 1;
            }

            w.count = totalCount;
            w.notes = notes;

            synchronized (this) {
                Log.d("text", "mWordCount:" + w.getWord() + "-" + w.getCount());
                words.add(w);
            }

            dirty = true;
            // build the word-action event for this list
            Map lookupEntryInfo = new HashMap();
            lookupEntryInfo.put("word-info", wordEntryInfo);
            lookupEntryInfo.put("word_action", AppConstants.WORD_ACTION_ADD);
            lookupEntryInfo.putAll(actionInfo);
            boolean groupedRecordAction = groupDepth != 0 && actionOnHistory;
            if (groupedRecordAction) {
                synchronized (groupLock) {
                    groupActions.add(lookupEntryInfo);
                }
            } else {
                ItemInfo itemInfo = new ItemInfo(AppConstants.EVENT_WORD_LIST_CHANGED);
                List actions = new ArrayList();
                actions.add(lookupEntryInfo);

                Map dicMap = new HashMap();
                dicMap.put("word-actions", actions);
                itemInfo.extras = dicMap;
                itemInfo.group = this;
                EventBus.getDefault().post(itemInfo);
            }

            boolean addWordCount = false;
            int wordCount2 = 0;
            synchronized (this) {
                wordCount2 = words.size();
            }
            // only maintain about 40K entries
            if (wordCount2 > 40000) {
                addWordCount = true;
            }
            // remove first entry if exists
            if (addWordCount) {
                removeAt(0, null, actionOnHistory);
            }

            return;
        }
    }

    /**
     * Records a simple word lookup with an explicit meaning, using default metadata.
     *
     * @param word            the word that was looked up
     * @param meaning         the translation to store
     * @param actionOnHistory whether to route through the grouped-action list
     */
    public void recordLookupSimple(String word, String meaning, boolean actionOnHistory) {
        recordLookupWithMeaning(word, meaning, null, false, actionOnHistory, new HashMap(), new HashMap());
    }

    /**
     * Records a word lookup without posting a word-action event for the new entry.
     *
     * @param word        the word that was looked up
     * @param lookupTime  the time of the lookup, or {@code null} for the current time
     * @param forceCount  when {@code true}, uses {@code totalCount + 1}
     * @param actionOnHistory unused
     * @param wordInfo    extra metadata map; keys {@code "count"}, {@code "notes"} are consumed
     * @param actionInfo  metadata passed along when the previous entry is removed
     */
    public void recordLookupSilently(String word, Date lookupTime, boolean forceCount, boolean actionOnHistory, Map wordInfo, Map actionInfo) {
        if (word != null && word.length() > 0) {
            // update lookup count
            Date date = lookupTime;
            if (date == null) {
                date = new Date();
            }

            String dateString = formatDate(dateFormat, date);
            String dateExtString = formatDate(dateFormatMs, date);

            int totalCount = 0;

            WordEntry inHistoryItem = findWord(word, true);
            if (inHistoryItem != null) {
                // Unlike the other record methods, the old count is kept without +1, and a result
                // of 0 is stored as is.
                totalCount = inHistoryItem.count;
            }

            if (forceCount == true) {
                totalCount = totalCount + 1;
            } else {
                if (wordInfo.get("count") != null) {
                    totalCount = AppSettings.toInt(wordInfo.get("count"));
                }
            }

            // generate items
            String notes = "";
            if (wordInfo.get("notes") != null) {
                notes = (String) wordInfo.get("notes");
            }

            // Removing the previous entry still posts a remove event even though no add event
            // follows.
            applyWordAction(word, actionInfo);

            WordEntry w = new WordEntry(word);
            w.creationDate = dateString;
            w.creationDateExt = dateExtString;
            w.count = totalCount;
            w.notes = notes;

            synchronized (this) {
                words.add(w);
            }

            dirty = true;

        }
    }

    /**
     * Increments the group nesting depth for this word list.
     * Each call must be balanced by a corresponding {@link #endGroup()} call.
     */
    public void beginGroup() {
        synchronized (groupLock) {
            groupDepth++;
        }
    }

    /**
     * Returns {@code true} if this list contains an entry equal to a new entry for the
     * given word, i.e. one with this word and empty language codes.
     *
     * @param word the word to check
     * @return {@code true} if such an entry exists in this list
     */
    public boolean containsWord(String word) {
        WordEntry w = new WordEntry(word);
        return words.contains(w);
    }

    /**
     * Returns {@code true} if this list contains an entry matching the given word
     * and both language codes.
     *
     * @param word       the word to check
     * @param sourceLang the source language code
     * @param destLang   the destination language code
     * @return {@code true} if an exact match exists
     */
    public boolean containsWordWithLang(String word, String sourceLang, String destLang) {
        // A length is never negative, so this never returns; a null word throws instead.
        if (word.length() < 0) {
            return false;
        }

        WordEntry w = new WordEntry(word);
        w.sourceLang = sourceLang;
        w.destLang = destLang;
        int index = words.indexOf(w);
        return index >= 0;
    }

    /**
     * Decrements the group nesting depth and posts any batched word actions
     * as a single event.
     */
    public void endGroup() {
        int groupDepthX = 0;
        synchronized (groupLock) {
            groupDepth--;
            groupDepthX = groupDepth;
        }

        // Extra endGroup calls are clamped back to 0 so later groups still batch correctly.
        if (groupDepthX < 0) {
            Log.d("text", "ERROR: too many end group call....");
            groupDepth = 0;
        }

        List actions = null;
        synchronized (groupLock) {
            if (groupActions.size() > 0) {
                // The batch is copied and cleared under groupLock so events added during posting
                // go into the next batch.
                actions = (ArrayList) ((ArrayList) groupActions).clone();
                groupActions.clear();
            }
        }


        if (actions != null && actions.size() > 0) {
            ItemInfo itemInfo = new ItemInfo(AppConstants.EVENT_WORD_LIST_CHANGED);
            Map dicMap = new HashMap();
            dicMap.put("word-actions", actions);
            itemInfo.extras = dicMap;
            itemInfo.group = this;
            EventBus.getDefault().post(itemInfo);
        }
    }

    /**
     * Searches for the index of a word in the list.
     *
     * @param word          the word to find
     * @param caseSensitive when {@code true}, performs an exact string comparison;
     *                      when {@code false}, also tries a lowercase variant
     * @return the zero-based index of the first matching entry, or {@code -1} if not found
     */
    int indexOfWord(String word, boolean caseSensitive) {
        synchronized (this) {
            int index = 0;
            for (WordEntry w : words) {
                // An exact match is tried before the lowercase comparison, so with mixed case the
                // first exact or case-folded hit in list order wins.
                if (word.equals(w.getWord())) {
                    return index;
                }

                if (caseSensitive == false) {
                    if (word.toLowerCase().equals(w.getWord().toLowerCase())) {
                        return index;
                    }
                }

                index++;
            }
        }

        return -1;
    }

    /**
     * Returns a shallow copy of the internal words list, taken under the
     * {@code this} lock so the returned list is safe to iterate while the original
     * continues to change.
     */
    public List copyWords() {
        synchronized (this) {
            return (List) ((ArrayList) words).clone();
        }
    }

    String getDisplayName() {
        // The list stored as "Bookmarks" is shown to users as "Starred"; matchesName accepts both
        // names.
        if (name.equals("Bookmarks")) {
            return "Starred";
        }

        return name;
    }

    /**
     * Linear search by word string (not by WordEntry equals, which also checks language).
     */
    public WordEntry findWordByWord(String word) {
        // Unsynchronized; concurrent removal can cause an out-of-range read.
        int size = words.size();
        for (int i = 0; i < size; i++) {
            String wordx = words.get(i).word;
            if (word.equals(wordx)) {
                return words.get(i);
            }
        }

        return null;
    }

    /**
     * Returns {@code true} if this list's name matches the given name case-insensitively.
     * Also returns {@code true} for "STARRED" if the list is named "Bookmarks".
     */
    boolean matchesName(String name2) {
        if (name2 == null) {
            return false;
        }

        if (name.toUpperCase().equals(name2.toUpperCase())) {
            return true;
        }

        if (name2.toUpperCase().equals("STARRED")) {
            if (name.equals("Bookmarks")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the entry that matches the given word string and language codes, if present.
     *
     * @param word       the word to remove
     * @param sourceLang the source language code to narrow the match
     * @param destLang   the destination language code to narrow the match
     */
    public void removeWordWithLang(String word, String sourceLang, String destLang) {
        synchronized (this) {
            WordEntry wc = new WordEntry(word);
            wc.sourceLang = sourceLang;
            wc.destLang = destLang;

            int index = words.indexOf(wc);
            if (index >= 0) {
                words.remove(index);
            }
        }
    }

    /**
     * Removes the entry whose word string matches the given string (by equality of
     * {@link WordEntry} objects, which compares both word and language fields).
     *
     * @param word the word to remove
     */
    public void removeWord(String word) {
        WordEntry wc = new WordEntry(word);
        // Matches only entries with empty language codes, since the probe entry has none.
        synchronized (this) {
            words.remove(wc);
        }
    }

    /**
     * Removes the first entry for the given word and posts a remove event, with no extra metadata.
     *
     * @param word the word to remove
     */
    public void markWordAction(String word) {
        applyWordAction(word, new HashMap());
    }

    /**
     * Removes the first entry whose word string matches {@code wordString} and whose
     * title matches {@code path} (when {@code path} is non-null), firing a remove event.
     */
    void removeMatchingWord(String wordString, String path, boolean actionOnHistory) {
        int indexOfWord = 0;
        synchronized (this) {
            for (indexOfWord = 0; indexOfWord < words.size(); indexOfWord++) {
                WordEntry w = words.get(indexOfWord);
                String word = w.getWord();
                if (wordString.equals(word)) {
                    // A null path matches any entry with the word; otherwise only the entry whose
                    // title (timestamp) equals path is removed.
                    if ((path != null && w.getTitle().equals(path)) || path == null) {
                        removeAt(indexOfWord, null, actionOnHistory);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes the first entry whose word string matches, firing a remove event that
     * carries the given action metadata.
     */
    public void applyWordAction(String wordString, Map actionInfo) {
        int indexOfWord = 0;
        synchronized (this) {
            for (indexOfWord = 0; indexOfWord < words.size(); indexOfWord++) {
                WordEntry w = words.get(indexOfWord);
                String word = w.getWord();

                if (wordString.equals(word)) {
                    // Removing while iterating is fine here because the method returns right
                    // after.
                    removeAt(indexOfWord, actionInfo, true);
                    return;
                }
            }
        }
    }

    /**
     * Removes the first entry whose word string matches, firing a remove event.
     */
    public void removeWordAndNotify(String wordString, boolean actionOnHistory) {
        removeMatchingWord(wordString, null, actionOnHistory);
    }

    /**
     * Removes the entry at the given index, firing a remove event with default metadata.
     *
     * @param index the zero-based index of the entry to remove
     */
    public void removeWordAt(int index) {
        removeAt(index, null, true);
    }

    /**
     * Core remove implementation: extracts the entry map, removes it from the list,
     * marks dirty, and posts a remove event (or defers it if in a group).
     *
     * @param index          the zero-based index of the entry to remove
     * @param actionInfo     map of extra metadata to attach to the event (may be {@code null})
     * @param recordInHistory when {@code true}, allows the event to be deferred for group batching
     */
    void removeAt(int index, Map actionInfo, boolean recordInHistory) {
        if (actionInfo == null) {
            actionInfo = new HashMap();
        }
        Map wordEntryInfo;
        synchronized (this) {
            // An index out of range throws IndexOutOfBoundsException before anything changes.
            WordEntry wc = words.get(index);
            wordEntryInfo = wc.toMap();
            words.remove(index);
        }
        dirty = true;
        if (wordEntryInfo != null) {
            // The entry fields are copied both at the top level and under "word-info" so listeners
            // can read either form.
            actionInfo.putAll(wordEntryInfo);
            actionInfo.put("word-info", wordEntryInfo);
            actionInfo.put("word_action", AppConstants.WORD_ACTION_REMOVE);
        }

        boolean simulatingGroupAction = groupDepth != 0 && recordInHistory;
        if (simulatingGroupAction) {
            // Deferred actions are added under groupLock, as in endGroup and the record methods.
            synchronized (groupLock) {
                groupActions.add(actionInfo);
            }
        } else {
            ItemInfo itemInfo = new ItemInfo(AppConstants.EVENT_WORD_LIST_CHANGED);
            List actions = new ArrayList();
            actions.add(actionInfo);

            Map dicMap = new HashMap();
            dicMap.put("word-actions", actions);
            itemInfo.extras = dicMap;
            itemInfo.group = this;
            EventBus.getDefault().post(itemInfo);
        }
    }

}
