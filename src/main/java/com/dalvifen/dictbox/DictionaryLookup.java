/*
 * Keeps the ordered list of loaded dictionaries and answers word lookups, suggestions and language
 * guesses against it, with a cache of short plain meanings that a background task fills.
 * Dictionary files are installed from an OBB archive or from bundled assets into a predicts
 * folder. Installs extract into a temporary folder and move it into place only after a complete
 * extraction. loadDicts then scans folders for .ifo files, builds dictionaries through createDict
 * and appends them along with built-in dictionaries. List order lives in the app's JSON
 * preferences: saveOrder writes each position, dictOrder reads it back or derives a default, and
 * sortDicts reorders by it.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.googlecode.toolkits.stardict.StarDict;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class DictionaryLookup {
    /**
     * Only lookups whose trimmed, lower-cased word is in this set are cut short by isIgnored;
     * searchSuggestions and MeaningTask filter the same word with their own checks.
     */
    private static final Set ignoredDicts = new HashSet<>(Arrays.asList("rubikcube"));
    /**
     * Set and cleared inside the class lock by both install methods; an install that finds it set
     * returns without doing anything.
     */
    public static boolean installing = false;

    /**
     * Created in loadDicts when samples are loaded; its getPosition() places newly forced
     * dictionaries just before it.
     */
    public ImageSearch userDict;
    /**
     * Appended by loadDicts only under the package, kids-app and ads conditions checked there;
     * reloadDicts resets it to null so it is rebuilt.
     */
    public ExtraDictionary extraDict;
    public LangPairDictionary defaultDict;
    /**
     * The user-notes dictionary; dictOrder gives it a default order of -1, and countEditableDicts
     * never counts it.
     */
    public UserNotesDictionary fallbackDict;
    /**
     * Assigned as a side effect of createDict for paths containing "dbgdict"; loadDicts keeps it
     * out of the list but still calls b() on it.
     */
    public SynonymDictionary dbgDict;
    /**
     * Assigned as a side effect of createDict for paths containing "dbg_cam"; handled like dbgDict
     * in loadDicts.
     */
    public DefinitionDictionary camDict;

    boolean fromAssets;

    /**
     * The ordered dictionary list, also used as its own lock; every change to it happens inside
     * synchronized (dicts), and snapshotDicts hands out copies.
     */
    ArrayList dicts = null;

    /**
     * Word to plain-meaning cache written by MeaningTask.onPostExecute; guarded by locking on the
     * map itself, and an empty string is stored when no meaning was found.
     */
    public HashMap meanings;

        /**
         * Target folder for installDicts, under the app data directory.
         */
        public static String getPredictsPath() {
            return DictBoxApp.getAppDataDir() + "/predicts";
    }

    public static String getExtraDictsPath() {

        return DictBoxApp.getAppDataDir() + "/extradicts";
    }

    /**
     * fromFiles true picks the app files directory, false the app data directory; reloadDicts
     * always passes true.
     */
    public static String getExtraDictsPathFor(boolean fromFiles) {

        if(fromFiles)
        return DictBoxApp.getFilesDirPath() + "/extradicts";
        else {
            return DictBoxApp.getAppDataDir() + "/extradicts";
        }
    }

    public static String getPredictsPathFor(boolean fromFiles) {
            if(fromFiles)
                return DictBoxApp.getFilesDirPath() + "/predicts";
            else {
                return DictBoxApp.getAppDataDir() + "/predicts";
            }
    }
        public DictionaryLookup(boolean rs) {
        fromAssets = rs;

        dicts = new ArrayList();
        meanings = new HashMap();
    }

    /**
     * Null becomes "", otherwise trimmed and lower-cased with Locale.ROOT so the result does not
     * vary with the device locale; for example " RubikCube " becomes "rubikcube".
     */
    private static String normalizeWord(String word) {
        if (word == null) {
            return "";
        }
        return word.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * An empty normalized word is never ignored, so null or blank input falls through to the
     * normal lookup path.
     */
    private static boolean isIgnored(String word) {
        String normalized = normalizeWord(word);
        return !normalized.isEmpty() && ignoredDicts.contains(normalized);
    }

    public static boolean isAvailable() {
        return true;
    }

    /**
     * The shared instance is the dictManager field of the application object, so DictBoxApp owns
     * its lifetime.
     */
    public static DictionaryLookup getInstance() {
        synchronized (DictionaryLookup.class) {
            return DictBoxApp.getInstance().dictManager;
        }
    }

    /**
     * Returns the first file in the OBB folder whose name contains "main.", ".obb" and the package
     * name, in whatever order listFiles gives; null when the folder is missing or nothing matches.
     */
    public static String findObbFile() {
        File obbDir = new File(getObbDir());
        File files[] = obbDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().indexOf("main.") >= 0 && file.getName().indexOf(".obb")>=0 &&
                        file.getName().indexOf(DictBoxApp.getInstance().getPackageName())>=0) {
                    return file.getAbsolutePath();
                }
            }
        }
        return  null;
    }

    /**
     * Builds <external storage>/Android/obb/<package name>.
     */
    public static String getObbDir() {
        Context context = DictBoxApp.getInstance();
        String obbDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + context.getPackageName();
        return obbDirPath;
    }
    public static boolean hasObbFile() {
        return new File(getObbPath(DictBoxApp.getInstance())).exists();
    }
    /**
     * Builds the exact expected OBB path from the installed versionCode, for example versionCode
     * 12 gives .../Android/obb/com.dalvifen.dictbox/main.12.com.dalvifen.dictbox.obb.
     */
    public static String getObbPath(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int obbVersion = pInfo.versionCode;
        String obbFileName = "main." + obbVersion + "." + context.getPackageName() + ".obb";
        String obbDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + context.getPackageName();
        obbDirPath = String.format("%s/%s", obbDirPath, obbFileName);
        return obbDirPath;
    }

    /**
     * Installs dictionaries from an OBB archive when one is found, otherwise optionally copies the
     * bundled "dicts" asset folder; the whole install runs under the class lock.
     */
    public static void installDicts(Context context, ProgressCallback progress, boolean copyDictsFromAssets) {
        synchronized (DictionaryLookup.class) {
            if (installing) {
                Log.v("", "installing, quit");
                return;
            }
            installing = true;
            AssetManager assetManager = context.getAssets();
            String obbPath = findObbFile();
            // The file named after the current versionCode takes precedence over whichever
            // matching file the folder scan returned.
            if (hasObbFile()) {
                obbPath = getObbPath(DictBoxApp.getInstance());
            }
            if (obbPath != null && new File(obbPath).exists()) {
                //installing
                String dataDirPath = null;
                dataDirPath = DictBoxApp.getAppDataDir();
                String predictsPath = getPredictsPath();
                try {
                    if (!new File(dataDirPath).exists()) {
                        new File(dataDirPath).mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The temporary folder is deleted and recreated first, so files left over from an
                // earlier extraction cannot be moved into predicts.
                String tempDirPath = dataDirPath + "/tmp/dicts";
                try {
                org.apache.commons.io.FileUtils.deleteQuietly(new File(tempDirPath));
                org.apache.commons.io.FileUtils.forceMkdir(new File(tempDirPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The installed dicts are replaced only when the whole archive was extracted.
                if (new ZipExtractor().extractZipFile(new File(obbPath), new File(tempDirPath), progress)) {
                    // The old predicts folder is deleted before the move because Commons IO
                    // moveDirectory fails when the destination already exists.
                    org.apache.commons.io.FileUtils.deleteQuietly(new File(predictsPath));
                    try {
                        org.apache.commons.io.FileUtils.moveDirectory(new File(tempDirPath), new File(predictsPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (copyDictsFromAssets) {
                Log.v(AppConstants.LOG_TAG, "copying from assets");
                try {
                    String predictsPath = getPredictsPath();
                    org.apache.commons.io.FileUtils.forceMkdir(new File(predictsPath));
                    // With maxDepth 1 each child keeps the "dicts/" prefix, so an asset
                    // dicts/x.ifo ends up at <predicts>/dicts/x.ifo.
                    copyAssetDir(assetManager, getPredictsPath(), "dicts", 1);
                } catch (Exception e) {

                }
            }
            // Cleared after either branch, and also when there was neither an OBB file nor a
            // request to copy assets.
            installing = false;
        }
    }


    /**
     * Same flow as installDicts, but the source is the bundled asset "dicts/dicts.zip" and the
     * target is the files-dir predicts folder. Nothing is extracted when that asset cannot be
     * opened, and nothing is replaced when it cannot be extracted whole.
     */
    public static void installDictsFromAssets(Context context, ProgressCallback progress, boolean copyDictsFromAssets) {
        synchronized (DictionaryLookup.class) {
            Log.d("text", "checkToInstallDictsFromAsset");
            if (installing) {
                Log.v("", "installing, quit");
                return;
            }
            installing = true;
            AssetManager assetManager = context.getAssets();
                // When copyDictsFromAssets is false the method only sets and clears the installing
                // flag.
                if (copyDictsFromAssets) {
                    String dataDirPath = null;
                    dataDirPath = DictBoxApp.getInstance().getFilesDirPath();
                    Log.d("text", "checkToInstallDictsFromAsset:"+dataDirPath);
                    String predictsPath = getPredictsPathFor(true);
                    try {
                        if (!new File(dataDirPath).exists()) {
                            new File(dataDirPath).mkdirs();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Same temporary-folder scheme as installDicts, but under the files directory.
                    String tempDirPath = dataDirPath + "/tmp/dicts";
                    try {
                        org.apache.commons.io.FileUtils.deleteQuietly(new File(tempDirPath));
                        org.apache.commons.io.FileUtils.forceMkdir(new File(tempDirPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    InputStream inputStream = null;
                    try {
                        inputStream = assetManager.open("dicts/dicts.zip");

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The null check short-circuits, so a missing asset never reaches the
                    // extractor and the installed predicts folder stays untouched.
                    if(inputStream!=null && new ZipExtractor().extractZipStream(inputStream, new File(tempDirPath), progress)){
                        org.apache.commons.io.FileUtils.deleteQuietly(new File(predictsPath));
                        try {
                            org.apache.commons.io.FileUtils.moveDirectory(new File(tempDirPath), new File(predictsPath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            installing = false;
        }
    }
    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, the caller
     * does that.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buff = new byte[1024];
        int len = 0;
        while ((len = is.read(buff)) != -1) {
            os.write(buff, 0, len);
        }
    }

    /**
     * Copies one asset file to destination; exceptions are logged by message rather than thrown,
     * so callers never learn of a failed copy.
     */
    private static void copyAsset(AssetManager assetManager, String filename, String destination, long length) {


        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            out = new FileOutputStream(destination);
            copyStream(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {

            Log.e("tag", e.getMessage());
        }

    }

    /**
     * Walks an asset path recursively: an entry whose list is empty is treated as a file, anything
     * else as a folder. At maxDepth 1 or more a child path is srcDir + "/" + child; at depth 0 the
     * bare child name is used. Files are copied only when missing at the target or shorter than
     * the asset. An IOException from list or openFd logs srcDir and skips that entry.
     */
    public static void copyAssetDir(AssetManager assetManager, String outDir,
                                    String srcDir, int maxDepth) {

        try {

            String[] list = assetManager.list(srcDir);
            if (list.length > 0) {
                // directory
                new File(outDir + File.separator + srcDir).mkdirs();
                for (int i = 0; i < list.length; ++i) {
                    if (maxDepth >= 1) {
                        copyAssetDir(assetManager, outDir, srcDir + "/" + list[i],
                                maxDepth + 1);
                    } else {

                        copyAssetDir(assetManager, outDir, list[i], maxDepth + 1);
                    }
                }
            } else {
                // file, so we copy it to the output.

                AssetFileDescriptor assetFd = assetManager.openFd(srcDir);
                // The asset length from its file descriptor is what the existing file's size is
                // compared against below.
                long length = assetFd.getLength();
                assetFd.close();
                String outFilename = outDir + File.separator + srcDir;


                // A trailing ".mp3" is cut off the output name, so the asset dicts/a.dict.mp3 is
                // written as <outDir>/dicts/a.dict, while the size check still uses the asset's
                // own length.
                if(srcDir.endsWith(".mp3")) {
                    outFilename = outFilename.substring(0, outFilename.length() - 4);
                }
                File desFile = new File(outFilename);
                Boolean flag = false;
                // A copy is made when the target is missing or smaller than the asset; an equal or
                // larger file is left as it is.
                if(desFile.exists() == false) {
                    flag = true;
                }
                else if(desFile.length()<length) {
                    flag = true;
                }

                if(flag) {
                    copyAsset(assetManager, srcDir, outFilename, length);
                }
            }
        } catch (IOException e) {
            Log.v("exception", "list error:"+srcDir);
        }
    }
    /**
     * Pulls a short meaning out of HTML for two known source ids: for l() equal to "hd_en2vi" the
     * text of the first div with class m, and for any l() containing "com_" the text of the first
     * span whose style attribute is font-weight:bold. Empty text falls through to the next rule;
     * null means MeaningTask must strip the HTML itself.
     */
    private String extractMeaning(Section section) {
        StarDict dict = section.source;
        if (dict != null) {
            if (section.source.l().equals("hd_en2vi")) {
                String html = section.body;
                Document doc = Jsoup.parse(html);
                Element ele = doc.select("div.m").first();
                if (ele != null) {
                    String meaning = ele.text();

                    if (meaning != null && meaning.length() > 0) {
                        return meaning;
                    }
                }
            }

            if (section.source.l().contains("com_") ) {
                String html = section.body;
                Document doc = Jsoup.parse(html);
                Element ele = doc.select("span[style=font-weight:bold]").first();
                if (ele != null) {
                    String meaning = ele.text();
                    if (meaning != null && meaning.length() > 0) {
                        return meaning;
                    }
                }
            }
        }
        return null;
    }

    public static DefinitionDictionary getCamDictionary() {
        return getInstance().camDict;
    }

    public static SynonymDictionary getDbgDictionary() {
        return getInstance().dbgDict;
    }

    /**
     * Returns a copy, so a caller iterating it is not affected by later list changes made under
     * the lock.
     */
    public List getDicts() {
        return snapshotDicts();
    }

    /**
     * Preference key holding a dictionary's disabled flag, for example id "abc" gives
     * "ddisabled-abc".
     */
    String disabledKey(String dictId) {
        return String.format("ddisabled-%s", dictId);
    }

    public Section lookupWord(String word) {
        return lookupWordExcluding(word, null);
    }

    /**
     * Returns a section for the first dictionary, in list order, whose lookup gives non-null,
     * skipping dictionaries whose l() is in exceptionSource; unlike lookupAllDicts it does not
     * consult isDisabled. Returns null when no dictionary has the word.
     */
    public Section lookupWordExcluding(String word, List exceptionSource) {

        String result = null;

        List dicts = snapshotDicts();
        Iterator it = dicts.iterator();
        while (it.hasNext()) {
            DictBase dict = (DictBase) it.next();

            if(exceptionSource!=null) {
                if(exceptionSource.indexOf(dict.l())>=0)
                continue;
            }
            try {
                // NFC turns a letter plus combining accent into one precomposed character, so "e"
                // followed by U+0301 is looked up as "é"; repeating this on each pass changes
                // nothing after the first.
                word = Normalizer.normalize(word, Normalizer.Form.NFC);
            } catch ( Exception e) {
                e.printStackTrace();
            }
            result = dict.lookup(word);

            if (result != null) {
                Section section = new Section();
                section.title = word;
                section.body = result;
                section.source = dict;
                return section;
            }
        }
        return null;
    }

    // Prefers a "com_" dictionary; otherwise returns the first other dictionary that has the word.
    public Section lookupComDict(String word, List exceptionSource) {

        Section section = null;
        boolean found = false;

        List dicts = snapshotDicts();
        Iterator it = dicts.iterator();
        while (it.hasNext()) {
            DictBase dict = (DictBase) it.next();

            // Parsed as (excluded) || (!com && found): once a non-"com_" hit is stored, later
            // non-"com_" dictionaries are skipped, but "com_" ones are still tried. For the list A
            // (plain, has word), B (plain), C (com_x, has word), A is stored, B is skipped and C's
            // section is returned; if C lacked the word, A's section would be returned.
            if(exceptionSource!=null && exceptionSource.indexOf(dict.l())>=0 || !dict.l().contains("com_") && found) {
                continue;
            }
            try {
                word = Normalizer.normalize(word, Normalizer.Form.NFC);
            } catch ( Exception e) {
                e.printStackTrace();
            }
            String result = dict.lookup(word);

            if (result != null) {
                section = new Section();
                section.title = word;
                section.body = result;
                section.source = dict;
                if (dict.l().contains("com_")) {
                    return section;
                }
                found = true;
            }
        }
        return section;
    }


    /**
     * Returns the visible text of the first hit outside "englishwordforms", going through the
     * shared instance rather than this one, or "" when no dictionary has the word. Hidden divs and
     * img, style, script, br and hr elements are removed outright, so text on either side of a
     * removed br runs together, unlike MeaningTask, which puts a space in their place.
     */
    public String getPlainMeaning(String word) {
        String result = null;
        List excep = Arrays.asList("englishwordforms");
        DictionaryLookup mg = DictionaryLookup.getInstance();
        Section sec = mg.lookupWordExcluding(word, excep);
        if (sec != null) {
            String html = sec.body;
            Document doc = Jsoup.parse(html);
            String[] unwantedTags = new String[5]; // add the unwanted tags to the array
            unwantedTags[0] = "img";
            unwantedTags[1] = "style";
            unwantedTags[2] = "script";
            unwantedTags[3] = "br";
            unwantedTags[4] = "hr";
            Elements divs = doc.select("div");
            for (Element div : divs) {
                String styleAttr = div.attr("style");
                // Both words are searched separately, so "display:none" and "display: none" both
                // match, as does any style that merely contains both words.
                if (styleAttr != null && styleAttr.indexOf("none") >= 0 && styleAttr.indexOf("display") >= 0) {
                    div.remove();
                }
            }
            try {
                for (String unwantedTag : unwantedTags) {
                    Elements elements = doc.getElementsByTag(unwantedTag);
                    for (Element element : elements) {
                        element.remove();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Jsoup text() already collapses whitespace; the replace covers any newline left in
            // the result.
            result = doc.body().text().replace("\n", " ");
        }
        return result == null ? "" : result;
    }

    /**
     * Returns C of the first dictionary, in list order, for which r(word) is non-negative and C is
     * set; null otherwise. The lock is held for the whole scan.
     */
    public String lookupLanguage(String word) {
        synchronized (dicts) {
            Iterator it = dicts.iterator();
            while (it.hasNext()) {
                StarDict d = (DictBase) it.next();
                if (d.r(word) >= 0) {
                    if (d.C != null)
                        return d.C;
                }
            }
        }
        return null;
    }

    /**
     * Skips dictionaries where isDisabled() is true. With a non-null langCode, only dictionaries
     * whose C equals it are used. Entries are added only if the list does not already contain an
     * equal entry, then sorted case-insensitively by word.
     */
    public List searchSuggestions(String word, String langCode) {
        // A null word throws here, before any dictionary is consulted.
        word = Normalizer.normalize(word, Normalizer.Form.NFC);
        List list = new ArrayList();

        List dicts = snapshotDicts();
        Iterator it = dicts.iterator();
        while (it.hasNext()) {
            DictBase dict = (DictBase) it.next();
            if (dict.isDisabled()) {
                continue;
            }
            if (langCode != null) {
                if (!langCode.equals(dict.C)) {
                    continue;
                }

            }
            List words = dict.suggestWords(word);
            Iterator wordst = words.iterator();
            while (wordst.hasNext()) {
                String aword = (String) wordst.next();
                WordEntry2 entry = new WordEntry2(aword, dict);
                // This check is exact and case-sensitive, unlike isIgnored, so "RubikCube" from a
                // dictionary still shows.
                if(entry.word.equals("rubikcube")) {
                    continue;
                }
                if (!list.contains(entry)) {
                    list.add(entry);
                }
            }
        }
        // Collections.sort is stable, so entries equal apart from letter case keep the order in
        // which the dictionaries produced them.
        Collections.sort(list, new WordComparator());
        return list;
    }

    /**
     * Formatted variant of lookupAllDicts, so the bodies carry the speaker markup from
     * formatMeaning.
     */
    public List lookupAll(String word) {
        return lookupAllDicts(word, true);
    }

    /**
     * The sections shown for a word, in dictionary order: those of lookupAll plus an empty one for
     * each enabled online (DictionaryBase) dictionary, whose content comes later from lookupAsync.
     * A word that no offline dictionary has gives no sections.
     */
    public List search(String word) {
        List found = lookupAll(word);
        if (found.isEmpty()) {
            return found;
        }
        List list = new ArrayList();
        Iterator it = snapshotDicts().iterator();
        while (it.hasNext()) {
            DictBase dict = (DictBase) it.next();
            if (dict.isDisabled()) {
                continue;
            }
            // The empty online section goes before any sections found for the same dictionary, and
            // sections end up grouped in list order.
            if (dict instanceof DictionaryBase) {
                Section section = new Section();
                section.title = word;
                section.body = "";
                section.source = dict;
                list.add(section);
            }
            for (Object section : found) {
                // Matched by identity, so each found section appears once, under the dictionary
                // that produced it.
                if (((Section) section).source == dict) {
                    list.add(section);
                }
            }
        }
        return list;
    }

    /**
     * Makes sure the picture cache folder exists before thumbnails are looked up.
     */
    public void prepare() {
        new File(ImageSearch.getThumbPath("")).getParentFile().mkdirs();
    }

    /**
     * Builds one section per enabled dictionary that has a definition or related words for the
     * word. Related words with a non-empty definition become subsections; a dictionary with
     * related words but no definition of its own gets an empty body. Null or ignored words give an
     * empty list.
     */
    public List lookupAllDicts(String word, boolean formatted) {
        List list = new ArrayList();
        if (word == null) {
            return list;
        }
        if (isIgnored(word)) {
            return list;
        }
        word = Normalizer.normalize(word, Normalizer.Form.NFC);

        List dicts = snapshotDicts();
        Iterator it = dicts.iterator();
        while (it.hasNext()) {
            DictBase dict = (DictBase) it.next();
            if (dict.isDisabled()) {
                continue;
            }
            String body = dict.lookupDefinition(word);
            List relatedWords = dict.findRelatedWords(word);
            if (body == null && relatedWords.size() <= 0) {
                continue;
            }
            if (body == null) {
                body = "";
            }
            Section section = new Section();
            section.body = body;
            section.title = word;
            section.source = dict;
            List subSections = new ArrayList();
            Iterator rit = relatedWords.iterator();
            while (rit.hasNext()) {
                String related = (String) rit.next();
                String relatedBody = dict.lookupDefinition(related);
                if (relatedBody != null && relatedBody.length() > 0) {
                    Section sub = new Section();
                    sub.source = dict;
                    sub.subSections = null;
                    sub.title = related;
                    sub.body = relatedBody;
                    subSections.add(sub);
                }
            }
            section.subSections = subSections;
            list.add(section);
        }
        // Walks the sections in order. A section whose C is non-null and differs from the first
        // formatted language gets formatMeaning. After any "en" source, accents are off for later
        // ones. For sources with C en, vi, en, null, the first gets the US/UK block, vi gets a
        // speaker button, and the second en and the null one stay as they are.
        if (formatted) {
            // sections in the same language as the first formatted one are left as they are
            String firstLang = null;
            boolean withAccents = true;
            Iterator sit = list.iterator();
            while (sit.hasNext()) {
                Section section = (Section) sit.next();
                String lang = section.source.C;
                if (lang != null && !lang.equals(firstLang)) {
                    StarDict source = section.source;
                    section.body = formatMeaning(section.body, source.C, source.l(), withAccents);
                    if (section.source.C != null && section.source.C.equals("en")) {
                        withAccents = false;
                    }
                    if (section.source.C != null && firstLang == null) {
                        firstLang = section.source.C;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Counts dictionaries that are not read-only, leaving out the user-notes dictionary even
     * though it is in the list.
     */
    public int countEditableDicts() {
        int count;
        synchronized (dicts) {
            count = 0;
            Iterator it = dicts.iterator();
            while (it.hasNext()) {
                DictBase dict = (DictBase) it.next();
                if (!dict.isReadOnly() && dict != this.fallbackDict) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True for words whose lookup produced "", since MeaningTask caches empty results too.
     */
    public boolean hasCachedMeaning(String word) {
        synchronized (meanings) {
            return meanings.containsKey(word);
        }
    }

    /**
     * org.json getBoolean throws when the key is missing, so a dictionary without a stored flag
     * counts as enabled; the exception is printed and false is returned.
     */
    public boolean isDictDisabled(String dictId) {

        String key = disabledKey(dictId);
        boolean value = false;
        try {
            value = DictBoxApp.getPreferencesJson().getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v("", "key: " + key + " disabled: " + value);
        return value;
    }

    /**
     * Matches on l() under the list lock; loadDicts uses it so that loading the same folder twice
     * adds no duplicates.
     */
    public boolean isDictLoaded(String dictId) {
        synchronized (dicts) {
            Iterator it = dicts.iterator();
            while (it.hasNext()) {
                StarDict dict = (StarDict) it.next();
                if (dict.l().equals(dictId)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Every dictionary except an ImageSearch counts as external.
     */
    public boolean isExternal(DictBase dict) {
        if (dict instanceof ImageSearch) {
            return false;
        }
        return true;
    }

    public void loadDictsDir(String dirPath, boolean loadSamples) {

        loadDicts(dirPath, loadSamples, false);

    }

    /**
     * Prepends a right-floated pronunciation block to meaning and returns "" for null or empty
     * input. For an "en" source with removeText true and a name without "sents", the block has US
     * and UK speaker spans. For other names without "sents" it is a button that calls
     * onDictSpeakerClicked with name. With a null sourceLang the result is " " + meaning.
     */
    public String formatMeaning(String meaning, String sourceLang, String name, boolean removeText) {

        String proStr = "";
        if (meaning == null || meaning.length() == 0) {
            return "";
        }
      if(sourceLang!=null) {
            if (sourceLang.equals("en") && removeText && !name.contains("sents")) {

                proStr = "<div class='procont' style='float:right;display:block;'> <span lang='en-US' onclick=''>us<input class='b-sspk-ex'/></span> <span lang='en-GB' onclick=''> uk<input class='b-sspk-ex'/></span></div>";
            } else if (!name.contains("sents")) {
                // name is inserted into the JavaScript call as is, inside double quotes.
                proStr = String.format("<div class='procont' style='float:right;display:block;'><input class='button-dict-speaker' onclick='onDictSpeakerClicked(\"%s\")'/></div>", name);

            }
        }

        String detail = String.format("%s %s", proStr, meaning);


        return detail;
    }


    /**
     * Scans dirPath recursively for .ifo files, builds each dictionary from the path without its
     * extension, and adds the ones not yet loaded. Dictionaries whose H is set go only into
     * children, keyed by l(), and are used as parents. When loadSamples is set, missing built-ins
     * are appended and the order is sorted and saved. A missing or non-directory path does
     * nothing.
     */
    public void loadDicts(String dirPath, boolean loadSamples, boolean forced) {
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            List newDicts = new ArrayList();
            Map children = new HashMap();
            Iterator it = org.apache.commons.io.FileUtils.iterateFiles(dir, (String[]) null, true);
            while (it.hasNext()) {
                File f = (File) it.next();
                if (org.apache.commons.io.FilenameUtils.getExtension(f.getName()).equals("ifo")) {
                    if(f.getName().indexOf(".") != 0) {
                        //skip hidden files
                        String rootName = org.apache.commons.io.FilenameUtils.getBaseName(f.getName());
                        String dictBasePath = org.apache.commons.io.FilenameUtils.removeExtension(f.getAbsolutePath());

                        StarDict newDict = (StarDict) this.createDict(dictBasePath, false);
                        // createDict has just assigned dbgDict or camDict for matching paths, so
                        // this comparison is what keeps those two out of the list.
                        if (newDict != this.dbgDict && newDict != this.camDict) {
                            if (newDict.H != null) {
                                children.put(newDict.l(), newDict);
                            } else {
                                newDicts.add(newDict);
                            }
                        }
                    }
                }
            }
            Iterator nit = newDicts.iterator();
            while (nit.hasNext()) {
                DictBase nd = (DictBase) nit.next();
                // b() is skipped for dictionaries marked disabled, but they are still added to the
                // list so they can be shown and re-enabled.
                if (!this.isDictLoaded(nd.l())) {
                    if(!isDictDisabled(nd.l())) {
                        nd.b();
                    }
                    // The parent is only looked up among H dictionaries from this same scan; when
                    // found it is linked and b() is called on it, even if the child is disabled.
                    if (nd.parentName != null) {
                        DictBase parent = (DictBase) children.get(nd.parentName);
                        if (parent != null) {
                            nd.parentDict = parent;
                            parent.b();
                        }
                    }
                    synchronized (dicts) {
                        this.dicts.add(nd);
                    }
                    // optInt returns -1 when no order is stored, and only then is the new
                    // dictionary given a display order one before userDict's position.
                    if (forced) {
                        String nameKey = this.orderKey(nd.l());
                        int savedValue = DictBoxApp.getPreferencesJson().optInt(nameKey, -1);
                        if (savedValue == -1 && this.userDict != null) {
                            Log.v("x", "y");
                            nd.setDisplayOrder(this.userDict.getPosition() - 1);
                        }
                    }
                }
            }
            if (this.dbgDict != null) {
                this.dbgDict.b();
            }
            if (this.camDict != null) {
                this.camDict.b();
            }

            if(loadSamples) {
                if (this.fallbackDict == null) {
                    this.fallbackDict = new UserNotesDictionary();
                    synchronized (dicts) {
                        this.dicts.add(this.fallbackDict);
                    }
                }
                if (this.extraDict == null) {
                    // extraDict is added only when the package name lacks "dictboxur", the app is
                    // not the kids app, and ads are either off or full ads are allowed.
                    if (DictBoxApp.getInstance().getPackageName().indexOf("dictboxur") < 0 &&  !DictBoxApp.isKidsApp()) {
                        if (!AppConstants.SHOW_ADS || DictBoxApp.canShowFullAds()) {
                            this.extraDict = new ExtraDictionary();
                            synchronized (dicts) {
                                this.dicts.add(this.extraDict);
                            }
                        }
                    }
                }
                if (defaultDict == null) {
                    // The field is set even in the kids app, where the dictionary is not listed,
                    // so later loads never add it either.
                    this.defaultDict = new LangPairDictionary("en", "x", "y");
                    if (!DictBoxApp.isKidsApp()) {
                        synchronized (dicts) {
                            this.dicts.add(this.defaultDict);
                        }
                    }
                }
                if (this.userDict == null) {
                    this.userDict = new ImageSearch(true);
                    synchronized (dicts) {
                        this.dicts.add(this.userDict);
                    }
                }
                // Sorting first uses stored orders or dictOrder's defaults for new dictionaries;
                // saving then writes the resulting indexes, so later sorts keep this order.
                this.sortDicts();
                this.saveOrder();
            }
        }
    }

    /**
     * False when the last displayed section comes from the named dictionary, meaning it cannot
     * move further down.
     */
    public boolean isAllowedAtEnd(String name, List dictList) {
        if(dictList!=null && dictList.size() > 0) {
            Section section = ((Section) dictList.get(dictList.size() - 1));
            if(section.source!=null && section.source.l().equals(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null names are ignored; otherwise MeaningTask runs on the shared TaskQueue with the name as
     * its only argument, and completion is called after the result is cached.
     */
    public void fetchMeaningAsync(String name, StringCallback completion) {
        if (name != null) {
            MeaningTask task = new MeaningTask(completion);
            TaskQueue.getInstance().submit(task, new String[]{name});
        }
    }

    /**
     * False when the first displayed section is from an OnlineTranslator or from the named
     * dictionary itself.
     */
    public boolean isAllowedAtStart(String name, List dictList) {

        if(dictList!=null && dictList.size() > 0) {
            Section section = ((Section) dictList.get(0));
            if(section.source!=null) {
                if(section.source instanceof OnlineTranslator) {
                    return false;
                }

                if(section.source.l().equals(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves a dictionary to the list position of the dictionary shown right after it, skipping
     * dictionaries that have no section. With list A, B, C and sections A, C, moving A down gives
     * secondDictIndex 2; moveDict(0, 2) yields B, C, A. Nothing moves when the dictionary is
     * unknown, its section is the last one, or the next section's dictionary is at index 0.
     */
    public void moveDictDown(String dicId, List dictList) {
           if(dictList == null) {
               return;
           }
           // Locks the section list first and then dicts, the same order as moveDictUp.
           synchronized(dictList) {
               synchronized (dicts) {
                   DictBase dic = findDictByName(dicId);
                   int selectedIndex = dicts.indexOf(dic);

                   //search in sections
                   int sectionIndex = -1;
                   for(int i=0;i<dictList.size(); i++) {
                       Section sec = (Section)dictList.get(i);
                       if(sec.source != null && sec.source.l()!=null && sec.source.l().equals(dicId)) {
                           sectionIndex = i;
                           break;
                       }
                   }
                   int secondIndex = sectionIndex + 1;
                   int secondDictIndex = -1;
                   if(secondIndex>=0 && secondIndex<=dictList.size()-1 && dictList.get(secondIndex)!=null && ((Section)dictList.get(secondIndex)).source!=null) {
                       String secondDicId = ((Section)dictList.get(secondIndex)).source.l();
                       if(secondDicId!=null) {
                           DictBase aDict = findDictByName(secondDicId);
                           if(aDict!=null) {
                               secondDictIndex = dicts.indexOf(aDict);
                           }


                       }
                   }
                   if(dicts.size() > 1 && selectedIndex >=0  && secondDictIndex > 0) {
                       moveDict(selectedIndex, secondDictIndex);
                   }
               }
           }

    }

    /**
     * False when the named dictionary supplies the first section, or when an OnlineTranslator
     * supplies the first section and the named one the last.
     */
    public boolean isNotFirstDict(String name, List dictList) {

        if(dictList!=null && dictList.size() > 0) {
            Section section = ((Section) dictList.get(0));
            if(section.source!=null) {
                if(section.source.l().equals(name)) {
                    return false;
                }
                if(section.source instanceof OnlineTranslator) {
                    Section lsection = ((Section) dictList.get(dictList.size() -1));
                    if (lsection.source != null) {
                        if (lsection.source.l().equals(name)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }


    /**
     * Unknown ids do nothing; otherwise the dictionary is moved to index 0 and the new positions
     * are saved before sorting, so the sort keeps them.
     */
    public void moveDictToTop(String dicId) {

        synchronized (dicts) {
            DictBase dic = findDictByName(dicId);
            if (dic != null) {
                dicts.remove(dic);
                dicts.add(0, dic);
                saveOrder();
                sortDicts();
            }
        }
    }

    /**
     * Mirror of moveDictDown. With list A, B, C and sections A, C, moving C up finds A at index 0;
     * moveDict(2, 0) yields C, A, B. A dictionary already at index 0 is never moved.
     */
    public void moveDictUp(String dicId, List dictList) {
        if(dictList == null) {
            return;
        }
        synchronized(dictList) {
            synchronized (dicts) {
                DictBase dic = findDictByName(dicId);
                int selectedIndex = dicts.indexOf(dic);

                //search in sections
                int sectionIndex = -1;
                for(int i=0;i<dictList.size(); i++) {
                   Section sec = (Section)dictList.get(i);
                    if(sec.source != null && sec.source.l()!=null && sec.source.l().equals(dicId)) {
                       sectionIndex = i;
                       break;
                   }
                }
                int secondIndex = sectionIndex - 1;
                int secondDictIndex = -1;
                if(secondIndex>=0 &&  dictList.get(secondIndex)!=null && ((Section)dictList.get(secondIndex)).source!=null) {
                    String secondDicId = ((Section)dictList.get(secondIndex)).source.l();
                    if(secondDicId!=null) {
                        DictBase aDict = findDictByName(secondDicId);
                        if(aDict!=null) {
                            secondDictIndex = dicts.indexOf(aDict);
                        }


                    }
                }
                if(dicts.size() > 1 && selectedIndex > 0 && secondDictIndex >=0) {
                    moveDict(selectedIndex, secondDictIndex);
                }
            }
        }
    }

    /**
     * The dictionary is removed first and the target's index is computed afterwards, so inserting
     * there places it directly before dictToSort. An unknown dictToMoveId returns without change.
     */
    public void moveDictBefore(String dictToMoveId, StarDict dictToSort) {

        synchronized (dicts) {
            DictBase dic = null;
            for (int i = 0; i < dicts.size(); i++) {
                if (((DictBase)dicts.get(i)).l().equals(dictToMoveId)) {
                    dic = (DictBase)dicts.get(i);
                    dicts.remove(i);
                    break;
                }
            }
            if (dic == null) {
                return;
            }

            int sortedIndex = dicts.indexOf(dictToSort);
            if (sortedIndex >= 0) {
                dicts.add(sortedIndex, dic);
                saveOrder();
                sortDicts();

            } else {
                Log.d("", "can't find dict to sort");

            }
        }
    }

    public void clearMeaningCache() {
        synchronized (meanings) {
            meanings.clear();
        }
    }

    /**
     * Chosen by substring of path in this order: "sents_", "dbgdict", "dbg_cam", else a plain
     * DictBase. A path containing both "sents_" and "dbgdict" therefore becomes a
     * SentenceDictionary. The two special kinds also overwrite the dbgDict and camDict fields.
     */
    public DictBase createDict(String path, boolean isSample) {
        DictBase dict = null;
        if(path.indexOf("sents_")>=0) {
            dict = new SentenceDictionary(path, isSample);
        } else if(path.indexOf("dbgdict")>=0) {
            dict = new SynonymDictionary(path, isSample);
            dbgDict = (SynonymDictionary)dict;
        } else if(path.indexOf("dbg_cam")>=0) {
            dict =  new DefinitionDictionary(path, isSample);
            camDict = (DefinitionDictionary)dict;
        } else {
            dict =  new DictBase(path, isSample);
        }
        return dict;
    }

    /**
     * Negative when aDict sorts first; both values come from dictOrder, so each comparison reads
     * preferences twice.
     */
    int compareDicts(StarDict aDict, StarDict bDict) {
        return dictOrder(aDict) - dictOrder(bDict);
    }

    /**
     * Same effect as clearMeaningCache.
     */
    public void resetCache() {
        synchronized (meanings) {
            meanings.clear();
        }

    }

    /**
     * Preference key holding a dictionary's list position, for example id "abc" gives
     * "dorder-abc".
     */
    String orderKey(String dicId) {
        return String.format("dorder-%s", dicId);
    }

    /**
     * Clears the list and the built-in fields, then reloads folders so built-ins are requested
     * exactly once, by the last load. With write permission the first loads pass false and the
     * base data folder passes true; without it, the last folder loaded passes true. Sorting and
     * saving therefore run after every folder is in.
     */
    public void reloadDicts() {
        synchronized (dicts) {
            dicts.clear();
        }
        fallbackDict=null;
        extraDict = null;
        defaultDict = null;
        userDict = null;

        boolean isInternal = DictBoxApp.getInstance().hasWriteStoragePermission();

        new File(getPredictsPathFor(true)).mkdirs();
        new File(getExtraDictsPathFor(true)).mkdirs();

        if(DictBoxApp.canShowFullAds() &&  DictBoxApp.getInstance().getAppLanguage().equals("en")) {
            loadDictsDir(DictBoxApp.getDataDirPath(), !isInternal);
        } else {
            loadDictsDir(getPredictsPathFor(true), false);
            loadDictsDir(getExtraDictsPathFor(true), !isInternal);
        }

        if(DictBoxApp.getInstance().hasWriteStoragePermission()) {

            new File(DictBoxApp.getBaseDataDir()).mkdirs();
            loadDictsDir(DictBoxApp.getBaseDataDir(), true);
        }
    }

    /**
     * Only a dictionary that is not read-only is touched: every file in the folder of its path
     * whose name contains dictId as a substring is deleted, and it is then removed from the list.
     * Unknown ids do nothing.
     */
    public void deleteDict(String dictId) {

        List dicts = snapshotDicts();
        Iterator it = dicts.iterator();
        while (it.hasNext()) {
            DictBase d = (DictBase) it.next();
            if (d.l().equals(dictId)) {
                if (!d.isReadOnly()) {
                    String path = org.apache.commons.io.FilenameUtils.getFullPath(d.path);
                    File directory = new File(path);
                    File files[] = directory.listFiles();
                    for(File file : files) {
                        if(file.getName().indexOf(dictId)>=0) {
                            file.delete();
                        }
                    }
                    synchronized (this.dicts) {
                        this.dicts.remove(d);
                    }
                }
                break;
            }
        }
    }

    /**
     * The flag is stored under the "ddisabled-" key first, then B() is called when disabling or
     * b() when enabling; a JSON error skips both.
     */
    public void setDictDisabled(StarDict dict, boolean disabled) {
        String key = disabledKey(dict.l());
        try {
            DictBoxApp.getPreferencesJson().put(disabledKey(dict.l()), disabled);
            if (disabled) {
                dict.B();
            } else {
                dict.b();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a multiplier of 0 the test becomes maxCount > 0, so any language matching at least one
     * word wins.
     */
    public String findBestMatch(String word, List languageList) {
        return findBestMatchWithThreshold(word, languageList, 0);
    }

    /**
     * Exchange sort done in place on the live list, calling dictOrder for every pair. It is not
     * stable: orders 2, 2', 1 become 1, 2', 2. The returned list is the shared one, not a copy.
     */
    public List sortDicts() {
        synchronized (dicts) {
            for (int i = 0; i < dicts.size(); i++) {
                for (int j = i + 1; j < dicts.size(); j++) {
                    if (compareDicts((StarDict)dicts.get(i), (StarDict)dicts.get(j)) > 0) {

                        DictBase dict = (DictBase) dicts.get(i);
                        dicts.set(i, (DictBase) dicts.get(j));
                        dicts.set(j, (DictBase) dict);
                    }
                }
            }
            return dicts;
        }
    }

    /**
     * Splits the text into words, counts for each listed language how many words give true from
     * t() on that language's largest text dictionary, and keeps the best and second-best counts.
     * Languages with no dictionary are skipped, and >= lets a later language win a tie. Counts vi
     * 2 and fr 1 with multiplier 1.5 return vi because 2 > 1.5; with multiplier 2 they return
     * null. Null text returns null.
     */
    public String findBestMatchWithThreshold(String trimmedWord, List languageList, float thresholdMultiplier) {
        if(trimmedWord == null) {
            return null;
        }
        trimmedWord = trimmedWord.trim();

        List wordList = splitWords(trimmedWord);

        String bestLanguage = null;
        int maxCount = 0;
        int secondMaxCount = 0;
        Iterator it = languageList.iterator();
        while (it.hasNext()) {
            String lang = (String) it.next();
            StarDict dict = findDictByLanguage(lang, true);
            if (dict != null) {
                int currentCount = 0;
                Iterator wit = wordList.iterator();
                while (wit.hasNext()) {
                    String w = (String) wit.next();
                    if (dict.t(w)) {
                        currentCount = currentCount + 1;
                    }
                }
                if (currentCount >= maxCount) {
                    secondMaxCount = maxCount;
                    maxCount = currentCount;
                    bestLanguage = lang;
                } else if (currentCount > secondMaxCount) {
                    secondMaxCount = currentCount;
                }
            }
        }
        // A best count of 0 never passes, so null is returned even though bestLanguage was set.
        if (maxCount > (thresholdMultiplier * secondMaxCount)) {
            return bestLanguage;
        }
        return null;
    }

    /**
     * Splits on runs of whitespace and . , : ? !, so "Hi, there!" gives [Hi, there]. A leading
     * separator leaves an empty first element, and the returned list is fixed-size.
     */
    public List splitWords(String trimmedWord) {
        String pat = "(\\s|[.]|[,]|[:]|[?]|[!])+";
        String[] arr = trimmedWord.split(pat);
        List wordList = Arrays.asList(arr);
        return wordList;
    }

    /**
     * Returns the stored position when the "dorder-" key exists; org.json getInt throws otherwise,
     * and a default is derived. The defaults are -1 for the notes dictionary, 4 when C is the app
     * language and D is "en", 3 when C is "en" and D is the app language, 20 for en to en, and 10
     * otherwise. Any DictionaryBase gets 50, and E is added. With app language "en", an en to en
     * dictionary hits the first rule and gets 4 + E.
     */
    int dictOrder(StarDict dict) {
        String nameKey = orderKey(dict.l());
        Log.v("dictid", dict.l());

        int savedValue = 0;
        try {
            savedValue = DictBoxApp.getPreferencesJson().getInt(nameKey);
        } catch (Exception e) {
            int value = 10;
            if (dict == this.fallbackDict) {
                value = -1;
            } else if (dict.C != null && dict.D != null) {
                if (dict.C.equals(DictBoxApp.getInstance().getAppLanguage()) && dict.D.equals("en")) {
                    value = 4;
                } else if (!dict.D.equals(DictBoxApp.getInstance().getAppLanguage()) || !dict.C.equals("en")) {
                    if (dict.C.equals("en") && dict.D.equals("en")) {
                        value = 20;
                    }
                } else {
                    value = 3;
                }
            } else if (dict instanceof DictionaryBase) {
                value = 20;
            }
            if (dict instanceof DictionaryBase) {
                value = 50;
            }
            savedValue = value + dict.E;
        }

        return savedValue;
    }

    /**
     * Clears the display order of every loaded dictionary by passing null.
     */
    public void clearDictState() {
        synchronized (dicts) {
            Iterator it = dicts.iterator();
            while (it.hasNext()) {
                DictBase dict = (DictBase) it.next();
                dict.setDisplayOrder(null);
            }
        }

    }

    /**
     * Picks the dictionary with the most words for lang. The "sents" filter tests indexOf >= 0, so
     * any id containing "sents" is filtered.
     */
    DictBase findDictByLanguage(String lang, boolean textOnly) {
        DictBase result = null;
        synchronized (dicts) {
            Iterator it = dicts.iterator();
            int maxSize = 0;
            while (it.hasNext()) {
                DictBase dict = (DictBase) it.next();
                // With a tie in word count the earlier dictionary stays chosen because the test is
                // strict, and a dictionary with zero words is never picked.
                if (textOnly && dict.l().indexOf("sents") >= 0) {
                    continue;
                }
                if (dict.C != null) {
                    if (dict.C.equals(lang)) {
                        if (maxSize < dict.getWordCount()) {
                            maxSize = dict.getWordCount();
                            result = dict;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Orders suggestion entries by word, ignoring case; as an inner class it needs an enclosing
     * instance, which searchSuggestions supplies.
     */
    public class WordComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareByWord((WordEntry2) object1, (WordEntry2) object2);
        }

        public int compareByWord(WordEntry2 left, WordEntry2 right) {
            return left.word.compareToIgnoreCase(right.word);
        }
    }


    /**
     * Stores each dictionary's current index under its "dorder-" key, so later dictOrder calls
     * return exactly the current order and sortDicts leaves it unchanged.
     */
    void saveOrder() {
        List dicts = snapshotDicts();
        for (int i = 0; i < dicts.size(); i++) {
            StarDict dict = (StarDict) dicts.get(i);
            String key = orderKey(dict.l());
            try {
                DictBoxApp.getPreferencesJson().put(key, i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Indexes are list positions; after is applied once the element has been removed, so moving
     * from 0 to 2 in A, B, C gives B, C, A. The new order is saved before sorting so the sort
     * keeps it.
     */
    public void moveDict(int before, int after) {
        synchronized (dicts) {
            DictBase dict = (DictBase) dicts.get(before);
            dicts.remove(dict);
            dicts.add(after, dict);
            saveOrder();
            sortDicts();
        }
    }

    /**
     * When no user dictionary is loaded, a new ImageSearch is returned that is not added to the
     * list.
     */
    public ImageSearch getUserDict() {
        return this.userDict != null ? this.userDict : new ImageSearch(true);
    }

    /**
     * Null for words never fetched; "" for words fetched without result.
     */
    public String getCachedMeaning(String name) {
        synchronized (meanings) {
            return (String) this.meanings.get(name);
        }
    }

    /**
     * ArrayList.clone copies only the list under the lock; the dictionary objects themselves are
     * shared with the live list.
     */
    List snapshotDicts() {
        List result = new ArrayList();
        synchronized (dicts) {
            return (List) this.dicts.clone();
        }
    }

    /**
     * Collects C of every dictionary except "en" ones, in list order and with duplicates kept;
     * textOnly drops ids containing "sents".
     */
    public List getSourceLanguages(boolean textOnly) {
        List langList = new ArrayList();
        synchronized (dicts) {
            Iterator it = dicts.iterator();
            while (it.hasNext()) {
                DictBase dict = (DictBase) it.next();
                if (textOnly && dict.l().indexOf("sents") >= 0) {
                    continue;
                }
                if (dict.C != null) {
                    if (dict.C.equals("en")) {
                        continue;
                    }
                    langList.add(dict.C);
                }
            }
        }
        return langList;
    }

    /**
     * Same as getSourceLanguages but for D.
     */
    public List getTargetLanguages(boolean textOnly) {
        List langList = new ArrayList();
        synchronized (dicts) {
            Iterator it = dicts.iterator();
            while (it.hasNext()) {
                DictBase dict = (DictBase) it.next();
                if (textOnly && dict.l().indexOf("sents") >= 0) {
                    continue;
                }
                if (dict.D != null) {
                    if (dict.D.equals("en")) {
                        continue;
                    }
                    langList.add(dict.D);
                }
            }
        }
        return langList;
    }

    /**
     * Returns the first dictionary whose l() equals name, or null.
     */
    public DictBase findDictByName(String name) {
        synchronized (dicts) {
            Iterator it = dicts.iterator();
            while (it.hasNext()) {
                DictBase dict = (DictBase) it.next();
                if (dict.l().equals(name)) {
                    return dict;
                }
            }
        }
        return null;
    }


 

    /**
     * Background task that turns a word into a short plain meaning. doInBackground returns a
     * cached value when one exists, otherwise the extractMeaning result or the stripped HTML of
     * lookupComDict's section. onPostExecute stores the result, even "", under the word and then
     * passes the word, not the meaning, to the callback, which reads the text back through
     * getCachedMeaning.
     */
    public class MeaningTask extends AsyncTaskBase {

        StringCallback entry;
        String word;

        MeaningTask(StringCallback entry) {
            this.entry = entry;
        }

        @Override
        protected String doInBackground(Object... strings) {
            String word = (String) strings[0];
            this.word = word;
            String meaning = null;

            // "rubikcube" in any letter case yields "" without a lookup.
            if (this.word.toLowerCase().equals("rubikcube")) {
                return "";
            }

            if (DictionaryLookup.this.hasCachedMeaning(this.word)) {

                return DictionaryLookup.getInstance().getCachedMeaning(this.word);

            } else {

                List excep = Arrays.asList("englishwordforms");
                DictionaryLookup mg = DictionaryLookup.getInstance();
                Section sec = mg.lookupComDict(word, excep);
                if (sec != null) {
                    String[] unwantedTags = new String[5]; // add the unwanted tags to the array
                    unwantedTags[0] = "img";
                    unwantedTags[1] = "style";
                    unwantedTags[2] = "script";
                    unwantedTags[3] = "br";
                    unwantedTags[4] = "hr";

                    // The source-specific extraction wins; the generic stripping below runs only
                    // when it finds nothing.
                    meaning = extractMeaning(sec);
                    if(meaning!=null) {
                        return meaning;
                    }
                    String html = sec.body;
                    Document doc = Jsoup.parse(html);

                    Elements divs = doc.select("div");

                    for (Element div : divs) {
                        String styleAttr = div.attr("style");
                        if (styleAttr != null && styleAttr.indexOf("none") >= 0 && styleAttr.indexOf("display") >= 0) {
                            // Replacing with a space rather than removing keeps the words on
                            // either side of a hidden div apart in the extracted text.
                            div.replaceWith(new TextNode(" ", ""));
                        }
                    }
                    try {
                        for (String unwantedTag : unwantedTags) {

                            Elements elements = doc.getElementsByTag(unwantedTag);
                            for (Element element : elements) {
                                // Same reason for img, style, script, br and hr: "a<br>b" becomes
                                // "a b" rather than "ab".
                                element.replaceWith(new TextNode(" ", ""));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    meaning = doc.body().text().replace("\n", " ");
                }
                if (meaning != null) {
                    return meaning;
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            synchronized (DictionaryLookup.this.meanings) {
                // The result is cached before the callback runs, so the callback always finds the
                // word in the cache.
                DictionaryLookup.this.meanings.put(this.word, (String) obj);
                Log.v("", "cached meaning size: " + DictionaryLookup.this.meanings.size());
            }
            if (this.entry != null) {
                this.entry.onResult(this.word);
            }
        }
    }

}
