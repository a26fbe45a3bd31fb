/*
 * Owns the user's word lists as a process-wide singleton: four built-ins (History, Bookmarks,
 * Notes, Remembered) stored as JSON under the files-directory "lists" folder, custom lists named
 * by SortOption entries in the "wordlist-info" preference array, and the special lists dbsHistory
 * and dbsBookmark kept outside allLists. The constructor copies any legacy folder, reads the
 * built-ins, loads one list per info entry, then merges legacy data. getOrCreateList resolves a
 * name to a list and registers an unknown name as a new list. Read and write failures are mostly
 * caught and printed, so a bad file yields an empty list rather than an exception.
 */
package com.dalvifen.dictbox;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.model.SortOption;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordListManager {
    
    
    static WordListManager instance = null;
    /**
     * Set only when migrateLegacyLists copied the legacy folder in this process; migrateLegacyData
     * then skips the merge because the built-ins were read from those copies.
     */
    private static boolean legacyListsCopied = false;
    public  WordList historyList  ;
    public  WordList bookmarkList ;
    public  WordList notesList;
    public  WordList rememberedList;
    /**
     * Holds the built-ins first, in constructor order, then custom lists in info order;
     * persistAllLists saves each entry.
     */
    public ArrayList allLists ;
    /**
     * Created on first use by getSpecialList and kept apart from allLists, so persistAllLists does
     * not write these lists.
     */
    public ArrayList specialLists ;
    /**
     * SortOption entries mirrored to the "wordlist-info" preference; loadAllLists sets this during
     * construction.
     */
    public List wordListInfo ;
    
    
    
    List cachedLists = null ;
    List pendingLists = null ;
    
    
    
    /**
     * Clones the info under the manager's lock and writes outside it, so saving preferences does
     * not hold the lock; any error is printed.
     */
    private void refreshWordListInfo() 
    {
        try {
            ArrayList toStore ;
            synchronized (this) {
                
                toStore = (ArrayList) ((ArrayList)wordListInfo).clone();
           }
            storeWordListInfo(toStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    
    }
     
    /**
     * Returns null when the map lacks a creation date. Otherwise it returns a copy in which the
     * date is replaced by a "timestamp" in whole seconds as a double: 90,500 ms becomes 90.0,
     * because the long division runs before the cast.
     */
    public static Map withTimestamp(Map map)
    {
        if (map.get(AppConstants.CREATION_DATE_KEY) == null) {
            return null;
        }
        Map newMap = new HashMap();
        newMap.putAll(map);
        Date date = WordEntry.parseCreationDate((String) map.get(AppConstants.CREATION_DATE_KEY));
        
        newMap.remove(AppConstants.CREATION_DATE_KEY);
        newMap.put("timestamp", (double) (date.getTime()/1000));
        return newMap;
    }
    
    /**
     * Legacy location under the app data directory; an empty name gives the folder itself, with no
     * trailing slash.
     */
    public static String getListsPath(String fileName)
    {
        if (fileName.length() > 0)
            return  DictBoxApp.getAppDataDir() + "/lists/" + fileName;
        else
            return  DictBoxApp.getAppDataDir() + "/lists";
    }
    public static WordListManager getInstance()
    {
        
        synchronized (WordListManager.class) {
            
            if (instance == null)
                instance = new WordListManager();
        }
        
       return instance ; 
    }
    /**
     * Current location under the files directory, with the same empty-name rule as getListsPath.
     */
    public static String getListFilePath(String fileName)
    {
        if (fileName.length() > 0)
            return  DictBoxApp.getFilesDirPath() + "/lists/" + fileName;
        else
            return  DictBoxApp.getFilesDirPath() + "/lists";
    }
    
    /**
     * Opens "<listName>.json" from the assets, so "pre_lists/animals" reads
     * "pre_lists/animals.json". Any failure, or JSON null, yields an empty unnamed WordList.
     */
    private WordList loadAssetList(String listName)
    {
        WordList list = null ;
        String fileName = listName;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            try (InputStream inputStream = DictBoxApp.getInstance().getAssets().open(fileName + ".json")) {
                list = gson.fromJson(new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8")), WordList.class);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null) {
            list = new WordList();
        }
        return list;
    }
   

    /**
     * Skipped once the "didlateconversion" preference exists. Copies the whole legacy folder into
     * the current one, overwriting same-named files, and sets legacyListsCopied only when the copy
     * succeeds.
     */
    public static void migrateLegacyLists()
    {
        try {
            JSONObject prefs = DictBoxApp.getPreferencesJson();
            
            if (prefs.has("didlateconversion")) {
                return;
            }
            
            File oldListDir = new File(getListsPath(""));
            if (oldListDir.exists() && oldListDir.isDirectory()) {
                File newListDir = new File(getListFilePath(""));
                try {
                    FileUtils.copyDirectory(oldListDir, newListDir);
                    legacyListsCopied = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private WordListManager()
    {
        // Must run before the reads below so that freshly copied files are the ones loaded.
        migrateLegacyLists();
        
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (BufferedReader reader = new BufferedReader(
                new FileReader(getListFilePath("History.json")))) {
            historyList = gson.fromJson(reader, WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try (BufferedReader reader = new BufferedReader(
                new FileReader(getListFilePath("Bookmarks.json")))) {
            bookmarkList = gson.fromJson(reader, WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try (BufferedReader reader = new BufferedReader(
                new FileReader(getListFilePath("Notes.json")))) {
            notesList = gson.fromJson(reader, WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try (BufferedReader reader = new BufferedReader(
                new FileReader(getListFilePath("Remembered.json")))) {
            rememberedList = gson.fromJson(reader, WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A built-in that failed to load, from a missing file, bad JSON or JSON null, becomes an
        // empty list here.
        if (historyList == null) {
            historyList = new WordList();
        }
        if (bookmarkList == null) {
            bookmarkList = new WordList();
        }
        if (notesList == null) {
            notesList = new WordList();
        }
        if (rememberedList == null) {
            rememberedList = new WordList();
        }
        // Runs after the null checks because it assigns fields on all four lists.
        initListTitles();
        
        allLists = new ArrayList();
        allLists.add(historyList);
        allLists.add(bookmarkList);
        allLists.add(notesList);
        allLists.add(rememberedList);

        // Appends the custom lists after the four built-ins added above.
        loadAllLists();
        // Runs last so that legacy words merge into the built-ins already loaded.
        migrateLegacyData();
        
    }
    /**
     * Rereads the preference array; allLists is left as it is.
     */
    public void reloadWordListInfo()
    {
        wordListInfo = loadWordListInfo();
    }
    
    /**
     * Compares fileName case-insensitively, so "verbs" matches "Verbs", and removes only the first
     * match from allLists; the info entry and the file are untouched.
     */
    public void removeListByName(String name)
    {
        WordList list = null ;
        for (WordList checkedList : (ArrayList<WordList>)allLists) {
            if (checkedList.fileName.toUpperCase().equals(name.toUpperCase())) {
                list = checkedList;
                break;
            }
        }
        if (list != null) {
            allLists.remove(list);
        }
    }
    /**
     * Uses an exact, case-sensitive match on listName; only the first match is removed, and an
     * absent name changes nothing.
     */
    public void removeWordListInfo(String name)
    {
        
        int foundIndex = -1 ;
        synchronized (wordListInfo) {
            
            int index = 0;
            for (index = 0; index < wordListInfo.size() ; index ++) {
                SortOption option = (SortOption) wordListInfo.get(index);
                if (option.listName.equals(name)) {
                    foundIndex = index;
                    break;
                }
            }
            
            if (foundIndex >= 0) {
                wordListInfo.remove(foundIndex);
            }
        }
    }

    public void saveAllLists()
    {
        try {
            String listPath = WordListManager.getListFilePath("") ;
            File listFolder = new File(listPath);
            listFolder.mkdirs();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
            String path ;
            path = listPath + "/History.json" ;
            String listStr = gson.toJson(historyList);
            FileUtils.write(new File(path), listStr, "UTF-8");
            
            path = listPath + "/Bookmarks.json" ;
            listStr = gson.toJson(bookmarkList);
            FileUtils.write(new File(path), listStr, "UTF-8");
            
            path = listPath + "/Notes.json" ;
            listStr = gson.toJson(notesList);
            FileUtils.write(new File(path), listStr, "UTF-8");
            
            path = listPath + "/Remembered.json" ;
            listStr = gson.toJson(rememberedList);
            FileUtils.write(new File(path), listStr, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Always asynchronous; the same as saveListsWithMode with async set to true.
     */
    public void saveListsAsync(boolean lookupOnly) 
    {
        saveListsWithMode(lookupOnly, true);
    }
    
    /**
     * With async, persistAllLists runs on a SaveListsTask; otherwise it runs on the calling
     * thread.
     */
    public void saveListsWithMode(boolean lookupOnly, boolean async) 
    {
        if (async) {
            AppUtils.executeTask(new SaveListsTask(), new Boolean[]{lookupOnly});
        } else {
            persistAllLists(lookupOnly);
        }
    }

    public class SaveListsTask extends AsyncTask<Boolean, Void, String> {

        /**
         * True from onPreExecute until onPostExecute.
         */
        public boolean saving = false ;
        
        protected String saveInBackground(Boolean... flags) {
            
            // The flag travels as the task's single argument; see saveListsWithMode.
            boolean lookupOnly = flags[0];
            persistAllLists(lookupOnly);

            
            
            return null;
        }

        protected void onSaveDone(String result) {
            super.onPostExecute(result);
            saving = false ;

        }

        @Override
        protected String doInBackground(Boolean... lookupOnly) {
            return saveInBackground(lookupOnly);
        }

        @Override
        protected void onPostExecute(String result) {
            onSaveDone(result);
        }

        @Override
        protected void onPreExecute() {
        
            super.onPreExecute();
            saving = true ;
        
        }
    
    }

    
    /**
     * Writes the list to "<name>.json", so "Verbs" lands in lists/Verbs.json; it does not add the
     * list to allLists or to the info array.
     */
    public  void saveListAs(String name, WordList list)
    {
        try {
            String listPath = WordListManager.getListFilePath("") ;
            File listFolder = new File(listPath);
            listFolder.mkdirs();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
            String path ;
            path = listPath + "/" + name  + ".json" ;
            String listStr = gson.toJson(list);
            FileUtils.write(new File(path), listStr, "UTF-8");
            

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Replaces the whole preference array with each option's json, in list order, and saves the
     * preferences.
     */
    public void storeWordListInfo(List infos)
    {
        JSONArray array = new JSONArray(); 
        for (int i = 0 ; i < infos.size() ; i ++) {
            SortOption option = (SortOption) infos.get(i);
            array.put(option.json);
        }
        try {
            DictBoxApp.getPreferencesJson().put("wordlist-info", array);
            DictBoxApp.savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the history file on every lookup, passing true as saveToFile's flag.
     */
    public void recordInHistory(String word)
    {
        historyList.recordLookup(word);
        historyList.saveToFile(true);
        
    }
    /**
     * Removing first keeps one entry per name; a name already present moves to the end.
     */
    public void addWordListInfo(String name)
    {
        removeWordListInfo(name);
        SortOption newOption = new SortOption(name, name, 2);
        synchronized (wordListInfo) {
            wordListInfo.add(newOption);
        }
        
    }
    
    /**
     * Removes every ".json", so "a.json.json" becomes "a".
     */
    public String stripJsonExtension(String value)
    {
       return value.replace(".json", "");
    }
    

    
   /**
    * Empties the list word by word inside one group, taking the list's lock for each removal. It
    * then drops the list's info entry, looked up by display name, and removes the list from
    * allLists; the file on disk stays.
    */
   void deleteList(WordList list)
    {
        list.beginGroup();
        while (true) {
            synchronized (list) {
                if (list.words.size() == 0) {
                    break;
                }
                list.removeWordAt(0);
            }
        }
        list.endGroup();
        synchronized (wordListInfo) {
            
            removeWordListInfo(list.name);
        }
        allLists.remove(list);
    }
    public void deleteListNamed(String name)
    {
        
        // An unknown name is first created and registered by getOrCreateList, then emptied.
        WordList list = getOrCreateList(name);
        synchronized (list.words) {
            // Iterates over a copy, since each removal changes list.words.
            ArrayList wordsToDelete = (ArrayList) ((ArrayList)list.words).clone() ;
            list.beginGroup();
            
            for (int i = 0 ; i < wordsToDelete.size() ; i ++) {
                WordSettings word = (WordSettings) wordsToDelete.get(i);
                list.removeWordAndNotify(word.getWord(), true);
                
            }
            list.endGroup();
        }
        // Removes the list from allLists by file name, then deletes its file, ignoring a missing
        // file.
        removeListByName(name);
        
        //delete file
        String path = WordListManager.getListFilePath("") ;
        
        path = path + "/" + name + ".json" ;
        FileUtils.deleteQuietly(new File(path));
        
        
    }
    /**
     * Snapshots allLists under the manager's lock, saves each list under that list's own lock,
     * then stores a snapshot of the info, so saves never hold the manager lock. Any exception ends
     * the save and is printed.
     */
    public void persistAllLists(boolean lookupOnly) 
    {
        try {
            
            ArrayList toSave ;
            synchronized (this) {
               
                toSave = (ArrayList) ((ArrayList)allLists).clone();
                
                
            }
            
            for (WordList list : (List<WordList>)toSave) {
                if (list != null) {
                    synchronized (list) {
                        
                        list.saveToFile(lookupOnly);
                    }
                    
                }
            }
            
            ArrayList toStore ;
            synchronized (this) {
                
                toStore = (ArrayList) ((ArrayList)wordListInfo).clone();
                
                
                
                
            
            }
            
            storeWordListInfo(toStore);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("text", "Save Word List");
    }

    /**
     * Returns the built-ins followed by one list per info entry; getOrCreateList may create a list
     * for an entry not yet loaded.
     */
    public List getAllLists()
    {
        List list = new ArrayList();
        list.add(historyList);
        list.add(bookmarkList);
        list.add(notesList);
        list.add(rememberedList);
        List allInfo = getWordListInfo();
        for (SortOption option : (List<SortOption>)allInfo) {
            
            WordList someList = getOrCreateList(option.listName);
            
            list.add(someList);
        }
        
        return list;
    }
   /**
    * On failure, returns a WordList built without a name; loadListOrNew passes the file name
    * instead.
    */
   public WordList loadList(String fileName) 
   {
       WordList list = null ;
       
       Gson gson = new GsonBuilder().setPrettyPrinting().create();
       try (BufferedReader reader = new BufferedReader(
               new FileReader(getListFilePath(fileName + ".json")))) {
           list = gson.fromJson(reader, WordList.class);
       } catch (Exception e) {
           e.printStackTrace();
       }
       
       if (list == null) {
           list = new WordList();
       }
       
       return list;
   }
    public WordList loadListOrNew(String fileName) 
    {
        WordList list = null ;
        
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (BufferedReader reader = new BufferedReader(
                new FileReader(getListFilePath(fileName + ".json")))) {
            list = gson.fromJson(reader, WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (list == null) {
            list = new WordList(fileName);
        }
        
        return list;
    }
     /**
      * Names come straight from AssetManager.list on the "pre_lists" folder; an I/O error gives an
      * empty list.
      */
     public List getPreListNames()
     {
         List list = new ArrayList();
         
         AssetManager assetManager = DictBoxApp.getInstance().getAssets();
         String[] listJsons;
         try {
             listJsons = assetManager.list("pre_lists");
             if (listJsons != null) {
                 for (String listJsonName : listJsons) {
                     list.add(listJsonName);
                     
                 }
             }
         } catch (java.io.IOException e) {
             e.printStackTrace();
         }
         return list;

     }
     
    /**
     * Builds one SortOption per element of the stored array, in stored order.
     */
    public List loadWordListInfo()
    {
        List infos = new ArrayList();
        JSONArray array = getWordListInfoJson(); 
        for (int i = 0 ; i < array.length() ; i ++) {
            JSONObject object = (JSONObject) array.opt(i);
            SortOption option = new SortOption(object);
            infos.add(option);
        }
        return infos;
        
    }
    
    /**
     * Checks in order: the two special names, then asset lists under "pre_lists/", then allLists
     * by matchesName. Asset lists are read afresh on each call and never cached.
     */
    public WordList getOrCreateList(String listFile)
    {
        if (listFile.equals("dbsHistory") || listFile.equals("dbsBookmark")  ) {
            return getSpecialList(listFile);
        }
        
        if (listFile.startsWith("pre_lists/")) {
            return loadAssetList(listFile);
        }
        WordList list = null ;
        for (WordList thisList : (ArrayList<WordList>)allLists) {
            if (thisList.matchesName(listFile)) {
                list = thisList;
                break;
            }
        }
        
        // A new list is added to allLists and the info together under the manager's lock, written
        // to disk at once, and the info is stored so the list is known on the next start.
        if (list == null) {
            list = new WordList(listFile);
            SortOption newOption = new SortOption(listFile, listFile, 2);
            synchronized (this) {
                allLists.add(list);
                wordListInfo.add(newOption);
            }
            list.saveToFile(true);
            refreshWordListInfo();
                     
        }
        return list;
    }
    /**
     * Cached by matchesName; the first request loads the file, or makes a named empty list, and
     * saves it right away.
     */
    public WordList getSpecialList(String listFile)
    {
        WordList list = null ;
        if (specialLists == null) {
            specialLists = new ArrayList();
        }
        for (WordList thisList : (ArrayList<WordList>)specialLists) {
            if (thisList.matchesName(listFile)) {
                list = thisList;
                break;
            }
        }
        
        if (list == null) {
            list = loadListOrNew(listFile);
            specialLists.add(list);
            list.saveToFile(true);            
        }
        return list;
    }
   /**
    * Never returns null, but the empty list handed out when the info is unset is not stored.
    */
   public  List getWordListInfo()
    {
        List list = wordListInfo ;
        if (list != null) {
            return list;
        }
        return new ArrayList() ;
    }
    
   /**
    * A missing or non-array key throws, which is printed and gives an empty array.
    */
   public JSONArray getWordListInfoJson()
    {
        try {
            return DictBoxApp.getPreferencesJson().getJSONArray("wordlist-info");
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
    
    /**
     * Sets the display name and the file name to the same fixed title for each built-in.
     */
    void initListTitles()
    {
  
        
        historyList.fileName = "History" ;
        historyList.name = "History" ;
        
        bookmarkList.name = "Bookmarks" ;
        bookmarkList.fileName = "Bookmarks" ;
        
        notesList.name = "Notes" ;
        notesList.fileName = "Notes" ;
        
        rememberedList.name = "Remembered" ;
        rememberedList.fileName = "Remembered" ;

        
    }
    
    /**
     * Runs once, gated by the same flag as migrateLegacyLists. It merges words from each legacy
     * file into the built-ins unless this start's copy already carried them, saves them, and then
     * sets the flag. Without storage permission it
     * returns early and retries on the next start.
     */
    public void migrateLegacyData()
    {
        if (!DictBoxApp.getInstance().hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
        {
            return ;
        }
        
        JSONObject prefs = DictBoxApp.getPreferencesJson();
        
        if (prefs.has("didlateconversion")) {
            return;
        }
        
        if (legacyListsCopied) {
            // The built-ins were already loaded from the copied files.
            DictBoxApp.putPreference("didlateconversion", "x");
            DictBoxApp.savePreferences();
            return;
        }
        
        try {
            
            WordList list  = null ;
            
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(getListsPath("History.json")))) {
                list = gson.fromJson(reader, WordList.class);
                // A file whose JSON is null leaves list null, so the loop throws and that file's
                // catch skips it; the other files still run.
                for (WordEntry word : (List<WordEntry>)list.words) {

                	historyList.addOrIncrementWord(word.word);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(getListsPath("Bookmarks.json")))) {
                list = gson.fromJson(reader, WordList.class);
                for (WordEntry word : (List<WordEntry>)list.words) {
                	bookmarkList.addOrIncrementWord(word.word);
                    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(getListsPath("Notes.json")))) {
                list = gson.fromJson(reader, WordList.class);
                for (WordEntry word : (List<WordEntry>)list.words) {
                	notesList.addOrIncrementWord(word.word);
                    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(getListsPath("Remembered.json")))) {
                list = gson.fromJson(reader, WordList.class);
                for (WordEntry word : (List<WordEntry>)list.words) {
                	rememberedList.addOrIncrementWord(word.word);
                    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Saves even if every legacy file failed, and the flag below is set either way, so the
        // merge is not attempted again.
        saveAllLists();
        
        DictBoxApp.putPreference("didlateconversion", "x");
        DictBoxApp.savePreferences();
        
    }
    
    
    /**
     * Builds a new list named newName from a snapshot of fromList's words, replaying each word
     * with its saved data inside one group, and saves it. The copy is not added to allLists or to
     * the info.
     */
    WordList copyList(WordList fromList, String newName)
    {
        
        WordList list = new WordList(newName);
        list.beginGroup();
        List tmpWords ;
        synchronized (fromList) {
            
            tmpWords = (ArrayList)((ArrayList)fromList.words).clone();
        }
        for (WordEntry word : (List<WordEntry>)tmpWords) {
            
        	Map oldData = new HashMap();
            oldData.putAll(word.toMap());
            // the copy gets its own word and creation date
            oldData.remove("word");
            oldData.remove(AppConstants.CREATION_DATE_KEY);
            
            list.recordLookupWithAction(word.getWord(), null, false, true, oldData, new HashMap());
        }
        list.endGroup();
        list.saveToFile(true);
        
        return list;
        
    }
    
    /**
     * Searches allLists only and returns null when the name is absent, unlike getOrCreateList,
     * which creates the list.
     */
    public WordList findList(String fileName)
    {
        for (WordList list : (ArrayList<WordList>)allLists) {
            if (list.matchesName(fileName)) {
                return list;
            }
        }
        return null;
    }
    
    /**
     * copyList never returns null, so the source is always deleted after the copy is saved.
     */
    public WordList moveList(WordList fromList, String toName)
    {
        WordList list = copyList(fromList, toName);
        if (list != null) {
            deleteList(fromList);
        }
        return list;
    }
    
    /**
     * Appends to allLists without clearing it, one list per info entry; a missing file gives an
     * empty list with that name.
     */
    public void loadAllLists()
    {
        wordListInfo = loadWordListInfo();
        for (SortOption option : (List<SortOption>)wordListInfo) {
            
            WordList list = loadListOrNew(option.listName);
            allLists.add(list);
        }
    }
}
