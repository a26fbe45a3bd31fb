package com.dalvifen.dictbox;

/**
 * Holds shared preference keys, intent and notification names and default settings. The fields are
 * not final, so code can reassign them at run time.
 */
public abstract class AppConstants {
    /**
     * ACTION_REMOVE and ACTION_ADD are paired action names.
     */
    public static String ACTION_REMOVE = "remove";
    public static String NOTIFICATION_WORD_LIST_CHANGED = "NotificationWordListChanged";
    public static String NOTIFICATION_PREPARE_FOR_SAVING = "NotificationPrepareForSaving";
    /**
     * The key strings are stored values; renaming one makes previously saved data under the old
     * name unreachable.
     */
    public static String CREATION_DATE_KEY = "creation-date";
    public static String WORD_LIST_INDEX_KEY = "WORDLISTINDEX";
    public static String WORD_LIST_TRANS_INDEX_KEY = "WORDLIST_TRANS_INDEX";
    public static String ONLINE_DICT_INDEX_KEY = "ONLINE_DICT_INDEX";
    public static String WORD_LIST_NOTIFICATION_KEY = "WORDLISTNOTIFICATION";
    public static String SCROLL_INDEX_KEY = "SCROLLINDEX";
    public static String SORT_BY_KEY = "SORTBY";
    public static String WORD_SELECTED_KEY = "WORDSELECTED";
    public static String IMAGE_URL_PATH_KEY = "IMAGE_URL_PATH";
    public static String ASKED_TO_INSTALL_MORE_DICTS_KEY = "KEY_ASKED_TO_INSTALL_MORE_DICTS";
    public static String LIVE_TRANSLATION_ENABLED_KEY = "KEY_LIVE_TRANSLATION_ENABLED";
    public static String SHOW_LIVE_TRANSLATION_ONE_STEP_KEY = "KEY_SHOW_LIVE_TRANSLATION_ONE_STEP";
    public static String ASKED_LIVE_TRANSLATION_KEY = "KEY_ASKED_LIVE_TRANSLATION";
    public static String SHOW_SERVICE_FLOATING_KEY = "KEY_SHOW_SERVICE_FLOATING";
    public static String STOP_SERVICE_FLOATING_BY_USER_KEY = "KEY_STOP_SERVICE_FLOATING_BY_USER";
    public static String WORD_OVERLAY_ENABLED_KEY = "KEY_WORD_OVERLAY_ENABLED";
    public static String DEFAULT_WORD_LIST_OVERLAY_TITLE_KEY = "KEY_DEFAULT_WORDLIST_OVERLAY_TITLE";
    /**
     * The double underscore is part of the stored key; keep it as is so saved values stay
     * readable.
     */
    public static String DEFAULT_WORD_LIST_OVERLAY_FILENAME_KEY = "KEY_DEFAULT_WORDLIST__OVERLAY_FILENAME";
    public static String VOICE_LANG_DETECTION_KEY = "KEY_VOICE_LANG_DETECTION";
    public static String REMINDER_START_H_TIME_KEY = "KEY_REMINDER_START_H_TIME";
    public static String REMINDER_START_M_TIME_KEY = "KEY_REMINDER_START_M_TIME";
    public static String REMINDER_END_H_TIME_KEY = "KEY_REMINDER_END_H_TIME";
    public static String REMINDER_END_M_TIME_KEY = "KEY_REMINDER_END_M_TIME";

    /**
     * Format template: %s is filled with a package id.
     */
    public static String URL_TEMPLATE_STORE = "http://play.google.com/store/apps/details?id=%s";
    /**
     * In seconds, not milliseconds.
     */
    public static int DEFAULT_TIMEOUT_SECONDS = 30;
    public static String WEBSITE_URL = "https://app-site.example/";


    /**
     * Default item count for lists.
     */
    public static int DEFAULT_LIST_LIMIT = 10;
    public static boolean SHOW_ADS = true;

    /**
     * Used as the font size when no saved value exists under the font size keys.
     */
    public static int DEFAULT_FONT_SIZE_VALUE = 14;

    public static String FONT_SIZE_KEY = "keyFontSize";
    public static String DEFAULT_FONT_SIZE_KEY = "KeyDefaultFontSize";
    public static String SOUND_SPEED_RATE_KEY = "keySoundSpeedRate";

    public static  String DB_TAG = "DBTAG";

    /**
     * Characters rejected in file names, including path separators, control characters and the
     * null character.
     */
    public final static char[] INVALID_FILE_NAME_CHARS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};

    public static String ADMOB_BANNER_AD_UNIT = "and-admob-banner";

    public static String APP_CONFIG_NAME = "app-config";

    /**
     * The key ends in "_2", so a value saved under a key without that suffix is not read here.
     */
    public static String  FINISHED_INSTALL_DICTS_FROM_ASSETS_KEY = "KEY_FINISHED_INSTALL_DICTS_FROM_ASSETS_2";

    /**
     * Renders as "( ✓ )" with spaces inside the parentheses.
     */
    public static final String CHECK_MARK_LABEL = "( " + Character.toString('\u2713') + " )";

    /**
     * The DISABLED_ keys store opt-outs: true turns the feature off.
     */
    public static String DISABLED_AUTO_PRONOUNCE_KEY = "KEY_DISABLED_AUTO_PRONOUNCE";

    public static String DISABLED_WORD_SUGGESTIONS_KEY = "KEY_DISABLED_WORD_SUGGESTIONS";

    public static String DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY = "KEY_DISABLED_AUTO_CLIPBOARD_LOOKUP";

    public static String DISABLED_THREE_G_IMAGE_SEARCH_KEY = "KEY_DISABLED_THREE_G_IMAGE_SEARCH";

    public static String DISABLED_SHOW_PREVIEW_DEFINITION_KEY = "KEY_DISABLED_SHOW_PREVIEW_DEFINITION";

    public static String DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY = "KEY_DISABLED_QUICK_TRANSLATE_NOTIFICATION";

    public static String ACCENT_KEY = "KEY_ACCENT";
    /**
     * Locale tags in language-region form.
     */
    public static String LOCALE_EN_US = "en-US";
    public static String LOCALE_EN_GB = "en-GB";

    public static String THEME_KEY = "KEY_THEME";

    public static String ONLINE_DICT_DATA_NAME = "online-dict-data";
    public static String GOOGLE_EMAIL_KEY = "google-email";
    public static String GOOGLE_NAME_KEY = "google-name";

    public static String AUTO_SYNC_ENABLED_KEY = "KeyAutoSyncEnabled";
    public static String ADDED_LOCAL_WORDS_FOR_FIRST_SYNC_KEY = "KeyAddedLocalWordsForFirstSync";

    public static String ACTION_ADD = "add";
    public static String OFFLINE_SOUND_FIRST_KEY = "KEY_OFFLINE_SOUND_FIRST";
    public static String SOUND_EXT_CLICK_SOUND_KEY = "KEY_SOUND_EXT_CLICK_SOUND";
    public static String DICT_ID_SOUND_KEY = "KEY_DICT_ID_SOUND";
    public static String GOOGLE_DRIVE_EXPORT_ID_KEY = "KEY_GOOGLE_DRIVE_EXPORT_ID";
}
