/*
 * Gathers static helpers that the app reaches under many equivalent names, most of which funnel
 * into a few core routines. Network text comes from requestText, which reads an HttpURLConnection
 * body through readStream. Paths that start with a slash get AppSettings' server base put in
 * front. The settings getters and setters read and write the preferences JSON held by DictBoxApp,
 * so a change persists only once DictBoxApp saves it. Task helpers start AsyncTasks on the pool or
 * serial executor after retyping their arguments. initScreenInfo must run before deviceType,
 * layoutMode or screenType reflect the screen.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Static helpers: network and HTTP, units, assets, task execution, dialogs and the preference
 * backed display settings (theme, voice, reminder times).
 */
public abstract class AppUtils {

    /** 0 = phone, 1 = tablet; set from the screen size when the app starts. */
    public static int deviceType = 0;
    /**
     * Both mirror deviceType, and initScreenInfo writes all three together, so they stay equal
     * after it runs.
     */
    public static int layoutMode = 0;
    public static int screenType = 0;

    static void initScreenInfo(Context context) {
        // A smallest width of 600dp or more counts as a tablet, so a 600dp screen gets 1 and a
        // 411dp phone gets 0; until this runs all three fields keep their initial 0.
        int smallest = context.getResources().getConfiguration().smallestScreenWidthDp;
        deviceType = smallest >= 600 ? 1 : 0;
        layoutMode = deviceType;
        screenType = deviceType;
    }

    // ---- server URLs ----

    public static String toServerUrl(String path) {
        return AppSettings.getServerUrl() + path;
    }

    public static String buildAppUrl(String path) {
        return toServerUrl(path);
    }

    public static String buildStoreUrl(String path) {
        return toServerUrl(path);
    }

    // ---- network ----

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline instead
        // of throwing.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean canConnect(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected(DictBoxApp.getInstance());
    }

    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    /** GET of url as UTF-8 text; null on any failure or a non-2xx answer. */
    public static String requestText(String url, String defaultValue, boolean browserAgent) {
        // Declared outside the try so that the finally block can disconnect even after an
        // exception.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The timeouts take milliseconds, hence seconds * 1000; bounding both connect and read
            // makes a stalled server end in the catch block with defaultValue.
            conn.setConnectTimeout(AppConstants.DEFAULT_TIMEOUT_SECONDS * 1000);
            conn.setReadTimeout(AppConstants.DEFAULT_TIMEOUT_SECONDS * 1000);
            if (browserAgent) {
                // Sent only when browserAgent is set; otherwise the platform's default agent goes
                // out.
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Mobile");
            }
            // Error statuses such as 404 come back here as a code, not an exception, so the range
            // check below decides; a 3xx that is not followed also yields defaultValue.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(AppConstants.LOG_TAG, "GET " + url + " -> " + code);
                return defaultValue;
            }
            InputStream in = conn.getInputStream();
            try {
                // The inner finally closes the stream even when reading throws; the outer catch
                // then returns defaultValue.
                return readStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(AppConstants.LOG_TAG, "GET " + url + " failed: " + e);
            return defaultValue;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static String fetchText(String url) {
        // The fetch and download wrappers below all end here, with null as the failure value and
        // no browser agent.
        return requestText(url, null, false);
    }

    public static String fetchText(String url, boolean browserAgent) {
        return requestText(url, null, browserAgent);
    }

    public static String downloadText(String url) {
        return fetchText(url);
    }

    public static String fetchContent(String url) {
        return fetchText(url);
    }

    public static String fetchString(String url) {
        return fetchText(url);
    }

    /** path is relative to the app server unless it is a full URL. */
    public static String fetchFromServer(String path) {
        return fetchText(path.startsWith("/") ? toServerUrl(path) : path);
    }

    /** The server answers plain JSON; only surrounding white space is dropped. */
    public static String decodeResponse(String response) {
        // Null passes through, so a failed fetch stays null.
        return response == null ? null : response.trim();
    }

    /** Joins the translated segments of a translate answer ([[["text","source",..],..],..]). */
    public static String parseGoogleTranslation(String response) {
        try {
            // Only the first top-level element holds segments:
            // [[["Hola","Hello"],["mundo","world"]]] yields "Holamundo", since segments are joined
            // with no separator.
            JSONArray segments = new JSONArray(response).getJSONArray(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < segments.length(); i++) {
                JSONArray seg = segments.optJSONArray(i);
                // Entries that are not arrays, or whose first item is null, are skipped instead of
                // failing the whole parse.
                if (seg != null && !seg.isNull(0)) sb.append(seg.getString(0));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The first string of a short translate answer: ["text"], [["text","src"]] or "text". */
    public static String parseTranslation(String response) {
        if (response == null) return null;
        try {
            // nextValue reads a single JSON value, so a bare quoted string such as "text" parses
            // as a String.
            Object value = new org.json.JSONTokener(response.trim()).nextValue();
            // Descends through first elements at any depth, so [["hi","src"]] becomes ["hi","src"]
            // and then "hi". An empty array at any level gives null, and so does a number found at
            // the bottom.
            while (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                if (array.length() == 0) return null;
                value = array.get(0);
            }
            return value instanceof String ? (String) value : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- streams, assets, JSON ----

    public static String readStream(InputStream in) throws IOException {
        // Reads to the end of the stream as UTF-8; closing the stream is left to the caller.
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    /** Text of an asset of the app, or null when it cannot be read. */
    public static String readAsset(String path) {
        try {
            // Needs the DictBoxApp instance to exist; path is relative to the assets root.
            InputStream in = DictBoxApp.getInstance().getAssets().open(path);
            try {
                return readStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(AppConstants.LOG_TAG, "asset " + path + " unreadable", e);
            return null;
        }
    }

    public static List<Object> jsonArrayToList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        // A null array gives an empty list; opt keeps stored JSON nulls as JSONObject.NULL
        // entries.
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.opt(i));
        return list;
    }

    public static List<String> parseStringArray(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array gives an empty list; each element is turned into its string form, so 3
        // becomes "3".
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    public static long toLong(Object value) {
        // Numbers are truncated, so 2.9 becomes 2.
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            // Other values go through their text: " 42 " gives 42, while "4.5", "abc" or null
            // (String.valueOf gives "null") all give 0.
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- units ----

    public static float dpToPx(float dp) {
        // Uses the system display metrics rather than an activity's: 16dp at density 2.0 is 32px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dp(float dp) {
        return dpToPx(dp);
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    // ---- tasks ----

    /**
     * AsyncTask's doInBackground bridge casts its argument to the task's own Params[] type, so the
     * arguments are copied into an array of that type first.
     */
    private static Object[] typedParams(AsyncTask task, Object[] params) {
        // Walks from the concrete task class up to AsyncTask to find the subclass's own
        // doInBackground. Bridge methods are skipped because their parameter type is Object[],
        // which would match any argument array.
        for (Class<?> c = task.getClass(); c != null && c != AsyncTask.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("doInBackground") && !m.isBridge() && m.getParameterTypes().length == 1) {
                    Class<?> type = m.getParameterTypes()[0];
                    // An array that already has the right type is passed on unchanged.
                    if (type.isInstance(params)) return params;
                    // Otherwise builds, for example, a String[] of the same length; the copy
                    // throws ArrayStoreException if an argument is not of that component type.
                    Object[] typed = (Object[]) Array.newInstance(type.getComponentType(), params.length);
                    System.arraycopy(params, 0, typed, 0, params.length);
                    return typed;
                }
            }
        }
        // When no single-argument doInBackground is declared in the hierarchy, the arguments go
        // through as they are.
        return params;
    }

    @SuppressWarnings("unchecked")
    private static void run(Executor executor, AsyncTask task, Object[] params) {
        // A null varargs array becomes an empty one, so both the retyping and the executor always
        // receive an array.
        task.executeOnExecutor(executor, typedParams(task, params == null ? new Object[0] : params));
    }

    public static void executeTask(AsyncTask task, Object... params) {
        // This and the next four wrappers behave identically: each uses the shared thread pool, so
        // their tasks may overlap.
        run(AsyncTask.THREAD_POOL_EXECUTOR, task, params);
    }

    public static void executeParallel(AsyncTask task, Object... params) {
        run(AsyncTask.THREAD_POOL_EXECUTOR, task, params);
    }

    public static void executeAsync(AsyncTask task, Object... params) {
        run(AsyncTask.THREAD_POOL_EXECUTOR, task, params);
    }

    public static void executeAsyncTask(AsyncTask task, Object... params) {
        run(AsyncTask.THREAD_POOL_EXECUTOR, task, params);
    }

    public static void runAsyncTask(AsyncTask task, Object... params) {
        run(AsyncTask.THREAD_POOL_EXECUTOR, task, params);
    }

    /** One after another, in submission order. */
    public static void executeInline(AsyncTask task, Object... params) {
        // SERIAL_EXECUTOR runs one task at a time across the whole process, behind any others
        // queued on it, and still off the main thread.
        run(AsyncTask.SERIAL_EXECUTOR, task, params);
    }

    public static boolean shouldUseExecutor() {
        return true;
    }

    public static void preloadOfflineDicts() {
        // Repeated calls do nothing while DictBoxApp holds its install task or the install is
        // marked finished.
        DictBoxApp.getInstance().startOfflineDictDownload();
    }

    // ---- views and dialogs ----

    /** Redraws the visible row of listView that shows item. */
    public static void refreshItemView(ListView listView, Object item) {
        // Only on-screen rows are searched, and items are matched by identity (==), not equals.
        // Calling getView with the existing child as convertView rebinds that row in place.
        Adapter adapter = listView.getAdapter();
        int first = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && adapter.getItem(position) == item) {
                adapter.getView(position, listView.getChildAt(i), listView);
                return;
            }
        }
    }

    public static void refreshPackRow(ListView listView, Object item) {
        refreshItemView(listView, item);
    }

    public static void setButtonEnabled(Activity activity, boolean enabled, ImageButton button, int imageRes) {
        // The image is set in both states; a disabled button is also dimmed to alpha 0.3.
        button.setEnabled(enabled);
        button.setImageResource(imageRes);
        button.setAlpha(enabled ? 1f : 0.3f);
    }

    public static void showAlert(Activity activity, String title, String message) {
        // Skips when there is no activity or it is finishing, since a dialog needs a live window.
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showDialog(Activity activity, String title, String message) {
        showAlert(activity, title, message);
    }

    public static void showMessage(Activity activity, String title, String message) {
        showAlert(activity, title, message);
    }

    // ---- text checks ----

    /** Clipboard text worth a lookup: short, has a letter, and is not a link. */
    public static boolean isSearchableText(String text) {
        if (text == null) return false;
        String t = text.trim();
        if (t.isEmpty() || t.length() > 200 || t.startsWith("http://") || t.startsWith("https://")) return false;
        for (int i = 0; i < t.length(); i++) {
            if (Character.isLetter(t.charAt(i))) return true;
        }
        return false;
    }

    public static void recordClipboardText(String text) {
        // Only the event is logged, with value 1.0; the text itself is not part of it.
        DictBoxApp.logEvent("clipboard_lookup", 1.0);
    }

    /** A usable word-list (file) name: not blank and free of AppConstants.INVALID_FILE_NAME_CHARS. */
    public static boolean isValidName(String name) {
        // Whitespace-only names are refused; after that, each listed character is looked for in
        // the name.
        if (name == null || name.trim().isEmpty()) return false;
        for (char c : AppConstants.INVALID_FILE_NAME_CHARS) {
            if (name.indexOf(c) >= 0) return false;
        }
        return true;
    }

    // ---- languages ----

    public static String getLanguageName(String code) {
        if (code == null || code.isEmpty()) return "";
        // Gives the language's English name, so "fr" yields "French"; an empty name falls back to
        // the code itself.
        String name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
        return name.isEmpty() ? code : name;
    }

    public static String languageName(String code) {
        return getLanguageName(code);
    }

    public static String getDefaultLanguage() {
        return DictBoxApp.getInstance().getAppLanguage();
    }

    public static String getLanguageDetectionName() {
        String code = DictBoxApp.getPreferencesJson().optString(AppConstants.VOICE_LANG_DETECTION_KEY, "");
        // A missing or empty key means detection is automatic.
        return code.isEmpty() ? "Automatic" : getLanguageName(code);
    }

    // ---- voice and sound ----

    public static String getEnglishDialect() {
        // Falls back to ACCENT_US when no accent was saved.
        return DictBoxApp.getPreferencesJson().optString(AppConstants.ACCENT_PREF_KEY, AppConstants.ACCENT_US);
    }

    public static String getEnglishVoiceCode() {
        return getEnglishDialect();
    }

    public static String getVoiceAccentName() {
        // Any value other than ACCENT_UK is shown as US English.
        return AppConstants.ACCENT_UK.equals(getEnglishDialect()) ? "UK English" : "US English";
    }

    public static boolean isOnlineSoundPreferred() {
        // Online sound is assumed when the key is missing.
        return DictBoxApp.getPreferencesJson().optBoolean(AppConstants.SOUND_SOURCE_PREF_KEY, true);
    }

    public static String getSoundSourceName() {
        return isOnlineSoundPreferred() ? "Automatic" : "Offline First";
    }

    /** Speech rate from the 0..10 speed setting (default 5): 0.5 .. 1.5, 1.0 at 5. */
    public static float getSpeechRate() {
        // AppSettings computes (speed > 5 ? speed * 20 : 50 + speed * 10) / 100, so 3 gives 0.8, 5
        // gives 1.0 and 7 gives 1.4.
        return AppSettings.getSpeechRate();
    }

    public static float getPlaybackRate() {
        return getSpeechRate();
    }

    // ---- theme and font ----

    /** 0 follows the system, 1 light, 2 dark. */
    public static int getThemeMode(Context context) {
        return AppSettings.getThemeMode(context);
    }

    public static String getThemeName(Context context) {
        String[] names = {"System", "Light", "Dark"};
        int mode = getThemeMode(context);
        // Saved values out of range, such as 5 or -1, show as "System", the same way setTheme
        // treats them.
        return mode >= 0 && mode < names.length ? names[mode] : names[0];
    }

    public static void setTheme(Context context, int mode) {
        // The mode is stored in memory only and reaches disk when DictBoxApp.savePreferences runs.
        // setDefaultNightMode applies it to AppCompat activities right away.
        DictBoxApp.putPreference(AppConstants.THEME_PREF_KEY, mode);
        AppCompatDelegate.setDefaultNightMode(mode == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : mode == 2 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static boolean isNightMode() {
        // Only an explicit dark mode counts, so following the system returns false even when the
        // system is dark.
        return getThemeMode(DictBoxApp.getInstance()) == 2;
    }

    /** -1 when no font size was saved. */
    public static int getSavedFontSize() {
        return DictBoxApp.getPreferencesJson().optInt(AppConstants.FONT_SIZE_KEY, -1);
    }

    // ---- word reminder time range (default 8:00 - 22:00) ----

    public static int getStartHour() {
        // Values are returned as stored, with no range check and no check that the start comes
        // before the end.
        return DictBoxApp.getPreferencesJson().optInt(AppConstants.REMINDER_START_H_TIME_KEY, 8);
    }

    public static int getStartMinute() {
        return DictBoxApp.getPreferencesJson().optInt(AppConstants.REMINDER_START_M_TIME_KEY, 0);
    }

    public static int getEndHour() {
        return DictBoxApp.getPreferencesJson().optInt(AppConstants.REMINDER_END_H_TIME_KEY, 22);
    }

    public static int getEndMinute() {
        return DictBoxApp.getPreferencesJson().optInt(AppConstants.REMINDER_END_M_TIME_KEY, 0);
    }

    public static void setStartHour(int hour) {
        // These setters change only the in-memory preferences; DictBoxApp.savePreferences writes
        // them to disk.
        DictBoxApp.putPreference(AppConstants.REMINDER_START_H_TIME_KEY, hour);
    }

    public static void setStartMinute(int minute) {
        DictBoxApp.putPreference(AppConstants.REMINDER_START_M_TIME_KEY, minute);
    }

    public static void setEndHour(int hour) {
        DictBoxApp.putPreference(AppConstants.REMINDER_END_H_TIME_KEY, hour);
    }

    public static void setEndMinute(int minute) {
        DictBoxApp.putPreference(AppConstants.REMINDER_END_M_TIME_KEY, minute);
    }
}
