package com.dalvifen.dictbox;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

import models.TaskClient;
import translate.LanguageCatalog;
import translate.TranslateModel;

/**
 * The offline translation packs: one downloadable translation model per language. It knows which
 * packs are installed (kept in the preferences under "offline-packs") and which are downloading,
 * starts downloads through TaskClient, and tells its listeners when a pack arrives or fails.
 * English is built in, so it counts as installed.
 */
public class OfflinePackManager {
    static final String INSTALLED_PACKS_KEY = "offline-packs";
    private static OfflinePackManager instance;

    private final Set<String> installed = new HashSet<>();
    private final Set<String> downloading = new HashSet<>();
    private final List<PackListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface PackListener {
        void onPackDownloaded(String code);

        void onPackFailed(String code);

        void onRefresh();
    }

    public static synchronized OfflinePackManager getInstance() {
        if (instance == null) {
            instance = new OfflinePackManager();
            instance.loadInstalledPacks();
        }
        return instance;
    }

    /** "zh_CN" and "zh-TW" become "zh"; codes are lower case. */
    public String normalizeLanguage(String code) {
        if (code == null) {
            return "";
        }
        return code.split("[_-]")[0].toLowerCase(Locale.ROOT);
    }

    public boolean isSupported(String code) {
        return getLanguageIndex(code) >= 0;
    }

    /** Position of the language among the supported ones, or -1. */
    public int getLanguageIndex(String code) {
        return LanguageCatalog.getLanguageCodes().indexOf(normalizeLanguage(code));
    }

    public synchronized boolean isInstalled(String code) {
        String lang = normalizeLanguage(code);
        return lang.equals("en") || installed.contains(lang);
    }

    public boolean isPairInstalled(String from, String to) {
        return isInstalled(from) && isInstalled(to);
    }

    /** True while the pack is downloading. */
    public synchronized boolean hasPack(String code) {
        return downloading.contains(normalizeLanguage(code));
    }

    public synchronized void loadInstalledPacks() {
        installed.clear();
        JSONArray array = DictBoxApp.getPreferencesJson().optJSONArray(INSTALLED_PACKS_KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                installed.add(array.optString(i));
            }
        }
    }

    private synchronized void saveInstalledPacks() {
        JSONArray array = new JSONArray();
        for (String code : installed) {
            array.put(code);
        }
        DictBoxApp.putPreference(INSTALLED_PACKS_KEY, array);
        DictBoxApp.savePreferences();
    }

    public void removeInstalledPack(String code) {
        synchronized (this) {
            installed.remove(normalizeLanguage(code));
        }
        saveInstalledPacks();
        notifyRefresh();
    }

    /** Starts the download unless the pack is installed, downloading or not supported. */
    public void downloadPack(String code) {
        final String lang = normalizeLanguage(code);
        synchronized (this) {
            if (isInstalled(lang) || downloading.contains(lang) || !isSupported(lang)) {
                return;
            }
            downloading.add(lang);
        }
        notifyRefresh();
        TaskClient.getInstance().enqueue(new TranslateModel.Builder(lang).build())
                .addOnSuccessListener(unused -> {
                    synchronized (OfflinePackManager.this) {
                        downloading.remove(lang);
                        installed.add(lang);
                    }
                    saveInstalledPacks();
                    mainHandler.post(() -> {
                        for (PackListener listener : new ArrayList<>(listeners)) {
                            listener.onPackDownloaded(lang);
                            listener.onRefresh();
                        }
                    });
                })
                .addOnFailureListener(e -> {
                    synchronized (OfflinePackManager.this) {
                        downloading.remove(lang);
                    }
                    mainHandler.post(() -> {
                        for (PackListener listener : new ArrayList<>(listeners)) {
                            listener.onPackFailed(lang);
                            listener.onRefresh();
                        }
                    });
                });
    }

    /** Downloads the packs needed to translate between the two languages. */
    public void downloadDictionary(String from, String to) {
        downloadPack(from);
        downloadPack(to);
    }

    private void notifyRefresh() {
        mainHandler.post(() -> {
            for (PackListener listener : new ArrayList<>(listeners)) {
                listener.onRefresh();
            }
        });
    }

    public void addListener(PackListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PackListener listener) {
        listeners.remove(listener);
    }
}
