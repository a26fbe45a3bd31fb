package com.dalvifen.dictbox;

/**
 * Keys of the JSON preferences (DictBoxApp.getPreferencesJson()) read by MainActivity.
 */
public final class PrefKeys {
    /** Index of the search engine OnlineActivity showed last, passed back to it as "index". */
    public static final String ONLINE_DICT_INDEX = AppConstants.SEARCH_ENGINE_INDEX;
    /** The same key ReminderSettingsDialog writes when word-reminder notifications are switched. */
    public static final String NOTIFICATIONS_ENABLED = "NOTIFICATION_ENABLED";

    private PrefKeys() {
    }
}
