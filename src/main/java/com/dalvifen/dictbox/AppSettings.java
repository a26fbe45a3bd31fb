package com.dalvifen.dictbox;

import android.content.Context;

/**
 * Settings read from the JSON preferences, with their defaults.
 */
public abstract class AppSettings {

    /** Preference holding the base URL of the app's server; it points at this machine by default. */
    public static final String SERVER_URL_KEY = "SERVER_URL";
    public static final String DEFAULT_SERVER_URL = "http://localhost:8080";

    public static String getServerUrl() {
        return DictBoxApp.getPreferencesJson().optString(SERVER_URL_KEY, DEFAULT_SERVER_URL);
    }

    /** 0 follows the system, 1 light, 2 dark. */
    public static int getThemeMode(Context context) {
        return DictBoxApp.getPreferencesJson().optInt(AppConstants.THEME_PREF_KEY, 0);
    }

    /**
     * Speech rate from the 0..10 speed setting (default 5), as its Settings row shows it: 50% + 10% a step up
     * to 5, 20% a step above (8 is 1.6).
     */
    public static float getSpeechRate() {
        int speed = DictBoxApp.getPreferencesJson().optInt(AppConstants.PREF_SPEED_RATE, 5);
        return (speed > 5 ? speed * 20 : 50 + speed * 10) / 100f;
    }

    /** The English accent chosen in Settings, as a locale tag. */
    public static String getDefaultEnglishLang() {
        return AppUtils.getEnglishDialect();
    }

    public static int toInt(Object value) {
        return (int) AppUtils.toLong(value);
    }
}
