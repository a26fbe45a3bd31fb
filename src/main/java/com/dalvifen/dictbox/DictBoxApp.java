package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.dalvifen.dictbox.activity.InHouseAdsActivity;
import com.dalvifen.dictbox.model.DropboxClient;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import billing.PurchaseStore;

/**
 * The Application: holds the app-wide state (preferences JSON, dictionary engine, downloads, ad and
 * premium flags) that screens reach through getInstance().
 */
public class DictBoxApp extends Application {

    public enum TrackerType { APP_TRACKER }

    private static DictBoxApp instance;
    private static JSONObject preferences;
    private static int adActionCount;

    public DictionaryLookup dictManager;
    public Object installedDicts;
    public BackgroundLoadTask offlineDictTask;
    public BackgroundLoadTask loadTask;
    public WordList settingsHelper;
    public Bitmap cachedBitmap;
    public String adBannerStatus = "";
    public boolean dictsChanged, webDictsChanged, wordListsChanged, wordListChanged;
    public boolean adsInitialized, bannerAdsEnabled, adsHidden, adsFlagK, premiumActivated;
    public boolean floatingServiceActive, floatingLookupStarted, ttsInitPending, pendingTtsInit;
    public boolean ttsSettingsChanged, pendingFlag, pendingClear, isLaunching = true, preferencesChanged;
    public int unusedCounter, unusedInt;

    private final Map<String, DictDownloadTask> downloads = new HashMap<>();
    private final List<DictDownloadTask.DownloadListener> downloadListeners = new ArrayList<>();
    private View bannerView;
    private Tracker tracker;

    public static DictBoxApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = null;
        // Library manifests are not merged in this build, so WorkManager's startup provider does
        // not run: initialise it here as its provider would.
        try {
            WorkManager.initialize(this, new Configuration.Builder().setDefaultProcessName(getPackageName()).build());
        } catch (IllegalStateException alreadyInitialized) {
            Log.w(AppConstants.LOG_TAG, "WorkManager already initialised");
        }
        // ML Kit's start-up provider does not run either (translate components: manifest meta-data)
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(this);
        AppUtils.initScreenInfo(this);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));
        dictManager = new DictionaryLookup(true);
        // Loads the dictionaries already installed, then, on the first start, installs the bundled
        // ones in the background (BackgroundLoadTask runs DictionaryLookup.installDictsFromAssets).
        dictManager.reloadDicts();
        startOfflineDictDownload();
        backupIfDue();
        // A cloud sync switched on before (and signed in) goes on from the start of the app.
        FirebaseManager.getInstance().startWordSync(false);
        fetchRemoteConfig();
    }

    /** Fetches the remote config (the server's app configuration); DictBoxTaskListener hands the result on. */
    void fetchRemoteConfig() {
        Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> new JSONObject(AppUtils.fetchContent(AppUtils.buildAppUrl("/dictboxapp/appconfig_3.json"))))
                .addOnCompleteListener(new DictBoxTaskListener());
    }

    // ---- preferences (one JSON object in FILES/preferences.json; settings share it) ----

    private static File preferencesFile() {
        return new File(getFilesDirPath(), "preferences.json");
    }

    public static synchronized JSONObject getPreferencesJson() {
        if (preferences == null) {
            preferences = new JSONObject();
            File file = preferencesFile();
            if (file.exists()) {
                try {
                    preferences = new JSONObject(org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log.e(AppConstants.LOG_TAG, "preferences unreadable, starting empty", e);
                }
            }
        }
        return preferences;
    }

    /** Remote (server) app configuration kept in the preferences, or an empty object. */
    public static JSONObject getPreferencesOrEmpty() {
        JSONObject config = getPreferencesJson().optJSONObject(AppConstants.APP_CONFIG_KEY);
        return config != null ? config : new JSONObject();
    }

    public static JSONObject getRemoteConfig() {
        return getPreferencesOrEmpty();
    }

    public static synchronized void putPreference(String key, Object value) {
        try {
            getPreferencesJson().put(key, value);
        } catch (Exception e) {
            Log.e(AppConstants.LOG_TAG, "putPreference " + key, e);
        }
    }

    public static synchronized void removePreference(String key) {
        getPreferencesJson().remove(key);
    }

    public static void markPreferencesChanged() {
        if (instance != null) instance.preferencesChanged = true;
    }

    public static synchronized void savePreferences() {
        File file = preferencesFile();
        try {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                out.write(getPreferencesJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) throw new java.io.IOException("rename failed: " + file);
        } catch (Exception e) {
            Log.e(AppConstants.LOG_TAG, "savePreferences", e);
        }
    }

    public static JSONObject getSettings() {
        return getPreferencesJson();
    }

    public static void setSetting(String key, Object value) {
        putPreference(key, value);
    }

    public static void putSetting(String key, Object value) {
        putPreference(key, value);
    }

    public static void saveSettings() {
        savePreferences();
    }

    // ---- paths ----

    public static String getFilesDirPath() {
        return instance.getFilesDir().getAbsolutePath();
    }

    /** Legacy data folder (predicts/extradicts/lists of older versions). */
    public static String getAppDataDir() {
        File dir = instance.getExternalFilesDir(null);
        return (dir != null ? dir : new File(instance.getFilesDir(), "appdata")).getAbsolutePath();
    }

    /** The user's "External dictionaries" folder. */
    public static String getBaseDataDir() {
        return new File(Environment.getExternalStorageDirectory(), "DictBox").getAbsolutePath();
    }

    /** The folder of the installed dictionaries (predicts and extradicts), which a paid English start loads whole. */
    public static String getDataDirPath() {
        return getFilesDirPath();
    }

    public static String getDataPath() {
        return getFilesDirPath();
    }

    // ---- server URLs (the server base is a setting, see AppSettings.getServerUrl) ----

    public static String getOnlineDictsUrl(String lang) {
        return AppUtils.toServerUrl(String.format("/dictboxapp/online_dicts.json?&lang=%s", lang));
    }

    public static String getOfflineDictsUrl(String lang, boolean hdOnly) {
        return AppUtils.toServerUrl(String.format("/dictboxapp/offline_dicts.json?&lang=%s&hd=%s", lang, hdOnly ? 1 : 0));
    }

    public static String getLangsWithOfflineDictsUrl() {
        return AppUtils.toServerUrl("/dictboxapp/langs_have_dicts.json?");
    }

    public String getProVersionUrl() {
        return String.format(AppConstants.URL_TEMPLATE_STORE, getPackageName() + ".pro");
    }

    // ---- languages ----

    public String getAppLanguage() {
        return getPreferencesJson().optString(AppConstants.PREF_APP_LANGUAGE, "en");
    }

    public String getNativeLanguage() {
        return Locale.getDefault().getLanguage();
    }

    // ---- analytics (logged through the analytics stand-in) ----

    public static FirebaseAnalytics getAnalytics() {
        return FirebaseAnalytics.getInstance(instance);
    }

    public static void logEvent(String name, double value) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", value);
        getAnalytics().logEvent(name, bundle);
    }

    public static void logEvent(String name, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        getAnalytics().logEvent(name, bundle);
    }

    public static void logSelectContent(String type, String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        bundle.putString("item_id", id);
        bundle.putString("item_name", name);
        getAnalytics().logEvent("select_content", bundle);
    }

    public static void logAction(String category, String action, String label) {
        logSelectContent(category, action, label);
    }

    public static void logValue(String name, double value) {
        logEvent(name, value);
    }

    /** A fetched remote config becomes the app configuration that getRemoteConfig() reads. */
    public static void onRemoteConfigFetch(Task task) {
        Log.d(AppConstants.LOG_TAG, "remote config fetched: " + task.isSuccessful());
        if (task.isSuccessful()) {
            putPreference(AppConstants.APP_CONFIG_KEY, task.getResult());
            savePreferences();
        }
    }

    public synchronized Tracker getTracker(TrackerType type) {
        if (tracker == null) tracker = new Tracker(type.name());
        return tracker;
    }

    // ---- premium (answered by the billing stand-in) and ads (a banner placeholder, the in-house popup) ----

    /** True when the user is premium (ad-free). */
    public static boolean canShowFullAds() {
        return isPremium();
    }

    public static boolean isPremium() {
        return PurchaseStore.getInstance().isPremium();
    }

    public void checkProInstalled() {
        PurchaseStore.getInstance().refresh();
    }

    public static boolean isKidsApp() {
        return instance.getPackageName().contains("kids");
    }

    public void getOfferConfig() {
        PurchaseStore.getInstance().refresh();
    }

    public PurchaseStore getDatabaseInstance() {
        return PurchaseStore.getInstance();
    }

    /** Lookups and other counted actions between two full-screen ads (stand-in ad network). */
    static final int ACTIONS_PER_FULL_AD = 5;
    public int fullAdsShown;

    public static void incrementAdActionCount() {
        adActionCount++;
    }

    /** User actions are not counted apart from the ad actions (incrementAdActionCount). */
    public static void countUserAction() {
    }

    public void initAds() {
        adsInitialized = true;
        bannerAdsEnabled = true;
    }

    /** A plain placeholder where a banner would go (no ad network in this build). */
    public View getBannerAdView(Activity activity) {
        if (bannerView == null) {
            android.widget.TextView banner = new android.widget.TextView(getApplicationContext());
            banner.setText("Ad");
            banner.setGravity(android.view.Gravity.CENTER);
            banner.setBackgroundColor(android.graphics.Color.LTGRAY);
            banner.setMinHeight((int) AppUtils.dpToPx(50));
            bannerView = banner;
        }
        return bannerView;
    }

    public View getBannerAd(Activity activity) {
        return getBannerAdView(activity);
    }

    /**
     * Unpaid users see a full-screen ad (the in-house popup) once every ACTIONS_PER_FULL_AD
     * counted actions, or at once when forced; premium users never.
     */
    public void showFullAd(boolean force) {
        if (isPremium() || (!force && adActionCount < ACTIONS_PER_FULL_AD)) return;
        adActionCount = 0;
        fullAdsShown++;
        showInHouseAd();
    }

    /**
     * The full ad is the in-house popup (InHouseAdsActivity) of the first configured app
     * ("db-more-apps") that is not installed and has an "imgurl" picture; the picture is cached in
     * cachedBitmap before the popup starts. Without such an app no ad shows.
     */
    private void showInHouseAd() {
        JSONArray apps = getPreferencesOrEmpty().optJSONArray("db-more-apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            final JSONObject app = apps.optJSONObject(i);
            if (app == null || app.optString("imgurl").isEmpty() || isPackageInstalled(app.optString("bundleid"), this)) continue;
            ImageLoader.getInstance().loadImage(app.optString("imgurl"), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap image) {
                    cachedBitmap = image;
                    Intent popup = new Intent(DictBoxApp.this, InHouseAdsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    for (String key : new String[]{"title", "description", "icon-url", "bundleid", "imgurl", "fileurl", "targeturl"}) {
                        popup.putExtra(key, app.optString(key));
                    }
                    startActivity(popup);
                }
            });
            return;
        }
    }

    public void showFullAdFromActivity(Activity activity) {
        showFullAd(false);
    }

    /** No ad is shown; the flow that would follow a dismissed ad continues at once. */
    public void showFullAdInternal(boolean force, boolean silent, DictActionListener listener, Activity activity) {
        if (listener != null) listener.onDownloadRequested();
    }

    public void showInterstitialAd(boolean force, boolean silent, DictActionListener listener, Activity activity) {
        showFullAdInternal(force, silent, listener, activity);
    }

    // ---- activity lifecycle hooks ----

    public void onMainActivityAttached(Activity activity) {
    }

    public void onMainActivityDetached(Activity activity) {
    }

    public void onMainActivityStarted(Activity activity) {
    }

    public void onMainActivityResumed(Activity activity) {
    }

    /** Every screen saves the preferences when it leaves the foreground (a stop always follows a pause). */
    public void onMainActivityPaused(Activity activity) {
        savePreferences();
    }

    /** Word lists changed since their last save (lookups in history among them) are written in the background. */
    public void onMainActivityStopped(Activity activity) {
        WordListManager.getInstance().saveListsAsync(false);
    }

    // ---- dictionaries and downloads ----

    /**
     * Starts the first-start install of the bundled dictionaries (asset dicts/dicts.zip) once,
     * unless it has finished before.
     */
    public void startOfflineDictDownload() {
        // DICT_INSTALL_PENDING is missing before the first install and stays "1" until
        // BackgroundLoadTask clears it, so an interrupted install is started again.
        if (offlineDictTask != null || "".equals(getPreferencesJson().optString(AppConstants.DICT_INSTALL_PENDING, null))) {
            return;
        }
        putPreference(AppConstants.DICT_INSTALL_PENDING, "1");
        savePreferences();
        offlineDictTask = new BackgroundLoadTask(true);
        AppUtils.executeParallel(offlineDictTask);
    }

    public void cleanUp() {
        downloads.clear();
    }

    public synchronized DictDownloadTask findRequestByUrl(String url) {
        return downloads.get(url);
    }

    /** Starts a download of the dictionary zip at url unless one is already running. */
    public synchronized void loadDictionaryDownload(String url, boolean silent) {
        DictDownloadTask task = downloads.get(url);
        if (task != null && task.status == 0) return;
        task = new DictDownloadTask();
        task.silent = silent;
        task.listener = new DictDownloadTask.DownloadListener() {
            @Override
            public void onDownloadProgress(DictDownloadTask t, int value) {
                for (DictDownloadTask.DownloadListener l : new ArrayList<>(downloadListeners)) l.onDownloadProgress(t, value);
            }

            @Override
            public void onDownloadFinished(DictDownloadTask t, boolean succeeded) {
                synchronized (DictBoxApp.this) {
                    downloads.remove(t.url);
                }
                for (DictDownloadTask.DownloadListener l : new ArrayList<>(downloadListeners)) l.onDownloadFinished(t, succeeded);
            }
        };
        task.url = url;
        downloads.put(url, task);
        AppUtils.executeParallel(task, url);
    }

    public void addListener(DictDownloadTask.DownloadListener listener) {
        if (!downloadListeners.contains(listener)) downloadListeners.add(listener);
    }

    public void removeListener(DictDownloadTask.DownloadListener listener) {
        downloadListeners.remove(listener);
    }

    /**
     * Uploads the word lists as one DefaultLists JSON to the Dropbox folder /autobackup/, named after
     * the time, and keeps that time as LAST_BACKUP_TIME.
     */
    public void startBackupTask(String appKey, final String accessToken) {
        if (accessToken == null || accessToken.length() == 0) return;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DropboxClient.init(accessToken);
                    String json = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                            .toJson(new com.dalvifen.dictbox.model.DefaultLists(false));
                    String name = new java.text.SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US).format(new java.util.Date());
                    DropboxClient.getClient().files().uploadBuilder("/autobackup/" + name + ".json").withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(new java.io.ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
                    putPreference("LAST_BACKUP_TIME", System.currentTimeMillis());
                    savePreferences();
                } catch (Exception e) {
                    Log.e(AppConstants.LOG_TAG, "backup failed", e);
                }
            }
        });
    }

    /** Backs up to Dropbox when backup is on and the last one is NUMBER_DAY_BACKUP_SCHEDULE days old. */
    public void backupIfDue() {
        if (app.bookmarks.BackupDialog.isBackupEnabled() && dropbox.DropboxAuth.getInstance().isLinked() && System.currentTimeMillis()
                >= getPreferencesJson().optLong("LAST_BACKUP_TIME", 0) + app.bookmarks.BackupDialog.getBackupIntervalDays() * 86400000L) {
            startBackupTask(dropbox.DropboxAuth.getInstance().getAppKey(), dropbox.DropboxAuth.getInstance().getAccessToken());
        }
    }

    // ---- packages and permissions ----

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(instance);
    }

    public boolean hasPermission(String permission) {
        return PermissionChecker.checkPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasWriteStoragePermission() {
        return hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void showToast(final String message) {
        new android.os.Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
