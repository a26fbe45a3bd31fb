/*
 * Shared preference keys, intent extra names, event names and a few numeric limits, kept as static
 * fields on an abstract class so callers read them without an instance. Many differently named
 * fields hold the same string, so they address one stored value: a value written through one name
 * is read back through the others. Fields set from another field copy that value once when the
 * class initializes, so reassigning the source later does not move the alias. Apart from
 * INVALID_FILE_NAME_CHARS and CHECK_MARK_LABEL, every field is non-final, so any code can reassign
 * a key for all later readers.
 */
package com.dalvifen.dictbox;

public abstract class AppConstants {
    /**
     * ACTION_REMOVE and WORD_ACTION_REMOVE hold the same "remove" string, as ACTION_ADD and
     * WORD_ACTION_ADD share "add", so comparing an action against either name gives the same
     * answer.
     */
    public static String ACTION_REMOVE = "remove";
    /**
     * EVENT_WORD_LIST_CHANGED and EVENT_SCHEDULE_REMOVAL hold this same string, so matching on any
     * of the three names matches all of them.
     */
    public static String NOTIFICATION_WORD_LIST_CHANGED = "NotificationWordListChanged";
    public static String NOTIFICATION_PREPARE_FOR_SAVING = "NotificationPrepareForSaving";
    public static String CREATION_DATE_KEY = "creation-date";
    public static String WORD_LIST_INDEX_KEY = "WORDLISTINDEX";
    public static String WORD_LIST_TRANS_INDEX_KEY = "WORDLIST_TRANS_INDEX";
    public static String ONLINE_DICT_INDEX_KEY = "ONLINE_DICT_INDEX";
    public static String WORD_LIST_NOTIFICATION_KEY = "WORDLISTNOTIFICATION";
    /**
     * SCROLL_INDEX_KEY, SCROLL_POSITION, SCROLL_POSITION_KEY and KEY_SCROLL_POSITION are four
     * different strings, so a value saved under one is not found under another.
     */
    public static String SCROLL_INDEX_KEY = "SCROLLINDEX";
    /**
     * Shared with KEY_SORT_ORDER; SORT_PREF_KEY holds "KEY_SORT", which is a separate key.
     */
    public static String SORT_BY_KEY = "SORTBY";
    public static String WORD_SELECTED_KEY = "WORDSELECTED";
    public static String IMAGE_URL_PATH_KEY = "IMAGE_URL_PATH";
    public static String ASKED_TO_INSTALL_MORE_DICTS_KEY = "KEY_ASKED_TO_INSTALL_MORE_DICTS";
    public static String LIVE_TRANSLATION_ENABLED_KEY = "KEY_LIVE_TRANSLATION_ENABLED";
    public static String SHOW_LIVE_TRANSLATION_ONE_STEP_KEY = "KEY_SHOW_LIVE_TRANSLATION_ONE_STEP";
    public static String ASKED_LIVE_TRANSLATION_KEY = "KEY_ASKED_LIVE_TRANSLATION";
    public static String SHOW_SERVICE_FLOATING_KEY = "KEY_SHOW_SERVICE_FLOATING";
    public static String STOP_SERVICE_FLOATING_BY_USER_KEY = "KEY_STOP_SERVICE_FLOATING_BY_USER";
    /**
     * Five names hold this exact string: this one, OVERLAY_ENABLED_KEY, PREF_FEATURE_ENABLED,
     * PREF_WORD_OVERLAY and TOGGLE_KEY.
     */
    public static String WORD_OVERLAY_ENABLED_KEY = "KEY_WORD_OVERLAY_ENABLED";
    public static String DEFAULT_WORD_LIST_OVERLAY_TITLE_KEY = "KEY_DEFAULT_WORDLIST_OVERLAY_TITLE";
    /**
     * The double underscore is part of the key; OVERLAY_LIST_KEY repeats it character for
     * character, and dropping either underscore would make a different key.
     */
    public static String DEFAULT_WORD_LIST_OVERLAY_FILENAME_KEY = "KEY_DEFAULT_WORDLIST__OVERLAY_FILENAME";
    /**
     * LANGUAGE_PREF_KEY holds the same string, so both names read one stored value.
     */
    public static String VOICE_LANG_DETECTION_KEY = "KEY_VOICE_LANG_DETECTION";
    public static String REMINDER_START_H_TIME_KEY = "KEY_REMINDER_START_H_TIME";
    public static String REMINDER_START_M_TIME_KEY = "KEY_REMINDER_START_M_TIME";
    public static String REMINDER_END_H_TIME_KEY = "KEY_REMINDER_END_H_TIME";
    public static String REMINDER_END_M_TIME_KEY = "KEY_REMINDER_END_M_TIME";

    /**
     * Filled with String.format, whose single %s takes a package id: formatting with
     * "com.example.app" gives a URL ending in "details?id=com.example.app".
     */
    public static String URL_TEMPLATE_STORE = "http://play.google.com/store/apps/details?id=%s";
    /**
     * A count of seconds; an API that takes milliseconds needs it multiplied by 1000, giving
     * 30000.
     */
    public static int DEFAULT_TIMEOUT_SECONDS = 30;
    public static String WEBSITE_URL = "https://app-site.example/";


    public static int DEFAULT_LIST_LIMIT = 10;
    /**
     * Mutable at run time like most fields here; SHOW_ADS_PREF and PREF_ADS_ENABLED are separate
     * preference key strings, not this flag.
     */
    public static boolean SHOW_ADS = true;

    public static int DEFAULT_FONT_SIZE_VALUE = 14;

    /**
     * Font size has several distinct keys: "keyFontSize" here, "KeyDefaultFontSize" (also reached
     * as FONT_SIZE), "keyFontScale" (FONT_SCALE and PREF_FONT_SIZE) and "KEY_TEXT_SIZE"; a value
     * written under one is not seen under the others.
     */
    public static String FONT_SIZE_KEY = "keyFontSize";
    public static String DEFAULT_FONT_SIZE_KEY = "KeyDefaultFontSize";
    /**
     * PREF_SPEED_RATE holds the same literal, so both names address one value.
     */
    public static String SOUND_SPEED_RATE_KEY = "keySoundSpeedRate";

    public static  String DB_TAG = "DBTAG";

    /**
     * Fifteen characters, among them path separators, control characters such as newline and tab,
     * wildcard marks and the double quote. final fixes only the array reference: its elements can
     * still be overwritten through the array.
     */
    public final static char[] INVALID_FILE_NAME_CHARS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};

    public static String ADMOB_BANNER_AD_UNIT = "and-admob-banner";

    /**
     * APP_CONFIG_KEY, CONFIG_KEY and DICT_WEB_SETTING all hold "app-config" as well.
     */
    public static String APP_CONFIG_NAME = "app-config";

    /**
     * The "_2" suffix is part of the key, so a flag stored under the same name without it is a
     * different entry and is not read here.
     */
    public static String  FINISHED_INSTALL_DICTS_FROM_ASSETS_KEY = "KEY_FINISHED_INSTALL_DICTS_FROM_ASSETS_2";

    public static final String CHECK_MARK_LABEL = "( " + Character.toString('\u2713') + " )";

    public static String DISABLED_AUTO_PRONOUNCE_KEY = "KEY_DISABLED_AUTO_PRONOUNCE";

    public static String DISABLED_WORD_SUGGESTIONS_KEY = "KEY_DISABLED_WORD_SUGGESTIONS";

    /**
     * CLIPBOARD_PREF_KEY, KEY_PASTE_CLIPBOARD and PREF_CLIPBOARD_LOOKUP are set from this field at
     * class initialization; CLIPBOARD_SEARCH and SEARCH_CLIPBOARD_ON_OPEN are separate keys.
     */
    public static String DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY = "KEY_DISABLED_AUTO_CLIPBOARD_LOOKUP";

    /**
     * PREF_IMAGE_SEARCH_3G holds "KEY_THREE_G_IMAGE_SEARCH", without "DISABLED", so the two names
     * address different stored values; the same split holds between
     * DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY and PREF_QUICK_TRANSLATE.
     */
    public static String DISABLED_THREE_G_IMAGE_SEARCH_KEY = "KEY_DISABLED_THREE_G_IMAGE_SEARCH";

    /**
     * Also read as KEY_AUTO_SPEAK and PREF_PREVIEW_DEFINITION, which copy this value at class
     * initialization.
     */
    public static String DISABLED_SHOW_PREVIEW_DEFINITION_KEY = "KEY_DISABLED_SHOW_PREVIEW_DEFINITION";

    public static String DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY = "KEY_DISABLED_QUICK_TRANSLATE_NOTIFICATION";

    /**
     * ACCENT_PREF_KEY holds the same key; LOCALE_EN_US and LOCALE_EN_GB are BCP 47 language tags
     * for US and British English, held also by ACCENT_US and ACCENT_UK.
     */
    public static String ACCENT_KEY = "KEY_ACCENT";
    public static String LOCALE_EN_US = "en-US";
    public static String LOCALE_EN_GB = "en-GB";

    /**
     * Shared with THEME_PREF_KEY.
     */
    public static String THEME_KEY = "KEY_THEME";

    /**
     * Six names hold "online-dict-data": this one, ONLINE_DICTS_KEY, SAVED_DICTS_KEY,
     * SEARCH_ENGINES, WEB_DICTS_ORDER_KEY and RECENT_WORDS; all of them read and write one stored
     * value.
     */
    public static String ONLINE_DICT_DATA_NAME = "online-dict-data";
    public static String GOOGLE_EMAIL_KEY = "google-email";
    public static String GOOGLE_NAME_KEY = "google-name";

    /**
     * Differs from KEY_AUTO_BACKUP and KEY_SYNC_ENABLED, which share "KeyAutoBackup".
     */
    public static String AUTO_SYNC_ENABLED_KEY = "KeyAutoSyncEnabled";
    public static String ADDED_LOCAL_WORDS_FOR_FIRST_SYNC_KEY = "KeyAddedLocalWordsForFirstSync";

    public static String ACTION_ADD = "add";
    public static String OFFLINE_SOUND_FIRST_KEY = "KEY_OFFLINE_SOUND_FIRST";
    public static String SOUND_EXT_CLICK_SOUND_KEY = "KEY_SOUND_EXT_CLICK_SOUND";
    public static String DICT_ID_SOUND_KEY = "KEY_DICT_ID_SOUND";
    public static String GOOGLE_DRIVE_EXPORT_ID_KEY = "KEY_GOOGLE_DRIVE_EXPORT_ID";

    // Preference keys (values stored in the preferences JSON)
    public static String ACCENT_PREF_KEY = "KEY_ACCENT";
    public static String ACCENT_US = "en-US";
    public static String ACCENT_UK = "en-GB";
    public static String APP_CONFIG_KEY = "app-config";
    public static String CONFIG_KEY = "app-config";
    public static String CONFIG_VERSION_KEY = "config-version";
    public static String AUTO_DISMISS = "KEY_AUTO_DISMISS";
    /**
     * Copied from DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY when the class initializes; reassigning that
     * field later leaves this copy unchanged.
     */
    public static String CLIPBOARD_PREF_KEY = DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY;
    public static String CLIPBOARD_SEARCH = "KEY_CLIPBOARD_SEARCH";
    public static String DICT_INSTALL_PENDING = "DICT_INSTALL_PENDING";
    public static String DICT_WEB_SETTING = "app-config";
    public static String FONT_SCALE = "keyFontScale";
    public static String FONT_SIZE = DEFAULT_FONT_SIZE_KEY;
    public static String KEY_AUTO_BACKUP = "KeyAutoBackup";
    public static String KEY_AUTO_SEARCH_LINK = "KeyAutoSearchLink";
    public static String KEY_AUTO_SPEAK = DISABLED_SHOW_PREVIEW_DEFINITION_KEY;
    public static String KEY_CURRENT_PAGE = "KeyCurrentPage";
    public static String KEY_DICT_NAME = "dict-name";
    public static String KEY_EXTRA_SPEAKER = "extra-speaker";
    public static String KEY_FIRST_SYNC_DONE = "KeyFirstSyncDone";
    public static String KEY_LAST_LIST_NAME = "KeyLastListName";
    public static String KEY_LIST_POSITION = "KeyListPosition";
    public static String KEY_PASTE_CLIPBOARD = DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY;
    public static String KEY_SAVED_NAME = "KeySavedName";
    public static String KEY_SAVED_UID = "KeySavedUid";
    public static String KEY_SCROLL_POSITION = "KeyScrollPosition";
    public static String KEY_SORT_ORDER = "SORTBY";
    // the auto-backup switch turns the sync on: one preference under both names
    public static String KEY_SYNC_ENABLED = "KeyAutoBackup";
    public static String LANGUAGE_PREF_KEY = "KEY_VOICE_LANG_DETECTION";
    public static String LIVE_TRANSLATION_ENABLED = "KEY_LIVE_TRANSLATION_ENABLED";
    /**
     * Neither string equals ASKED_LIVE_TRANSLATION_KEY or SHOW_LIVE_TRANSLATION_ONE_STEP_KEY, so
     * these are separate stored values.
     */
    public static String LIVE_TRANSLATION_REMEMBER = "KEY_LIVE_TRANSLATION_REMEMBER";
    public static String LIVE_TRANSLATION_REQUESTED = "KEY_LIVE_TRANSLATION_REQUESTED";
    public static String ONLINE_DICTS_KEY = "online-dict-data";
    public static String SAVED_DICTS_KEY = "online-dict-data";
    public static String SEARCH_ENGINES = "online-dict-data";
    public static String WEB_DICTS_ORDER_KEY = "online-dict-data";
    public static String ONLINE_LOOKUP = "KEY_ONLINE_LOOKUP";
    public static String OVERLAY_ENABLED_KEY = "KEY_WORD_OVERLAY_ENABLED";
    public static String OVERLAY_LIST_KEY = "KEY_DEFAULT_WORDLIST__OVERLAY_FILENAME";
    public static String OVERLAY_TITLE_KEY = "KEY_DEFAULT_WORDLIST_OVERLAY_TITLE";
    public static String PREF_ADS_ENABLED = "PREF_ADS_ENABLED";
    public static String PREF_APP_LANGUAGE = "PREF_APP_LANGUAGE";
    /**
     * PREF_AUTO_LOOKUP and PREF_AUTO_PRONOUNCE both copy DISABLED_AUTO_PRONOUNCE_KEY, so they are
     * one stored value, not two settings.
     */
    public static String PREF_AUTO_LOOKUP = DISABLED_AUTO_PRONOUNCE_KEY;
    public static String PREF_AUTO_PRONOUNCE = DISABLED_AUTO_PRONOUNCE_KEY;
    public static String PREF_CLIPBOARD_LOOKUP = DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY;
    public static String PREF_DEFAULT_ON_A = "PREF_DEFAULT_ON_A";
    public static String PREF_DEFAULT_ON_B = "PREF_DEFAULT_ON_B";
    public static String PREF_DICTS_MANAGER_SHOWN = "PREF_DICTS_MANAGER_SHOWN";
    // the word overlay switch, read when the main screen starts
    public static String PREF_FEATURE_ENABLED = "KEY_WORD_OVERLAY_ENABLED";
    public static String PREF_FILTER_MODE = "PREF_FILTER_MODE";
    public static String PREF_FONT_SIZE = FONT_SCALE;
    public static String PREF_IMAGE_SEARCH_3G = "KEY_THREE_G_IMAGE_SEARCH";
    public static String PREF_LANGUAGE = "PREF_LANGUAGE";
    public static String PREF_OPTION_TOGGLE = "PREF_OPTION_TOGGLE";
    public static String PREF_PREVIEW_DEFINITION = DISABLED_SHOW_PREVIEW_DEFINITION_KEY;
    public static String PREF_QUICK_TRANSLATE = "KEY_QUICK_TRANSLATE_NOTIFICATION";
    public static String PREF_SELECTED_TAB = "PREF_SELECTED_TAB";
    public static String PREF_SPEED_RATE = "keySoundSpeedRate";
    public static String PREF_SUGGESTIONS_OFF = DISABLED_WORD_SUGGESTIONS_KEY;
    /**
     * REMINDER_LIST_KEY and REMINDER_WORDLIST hold the same string.
     */
    public static String PREF_WORD_LIST = "REMINDER_WORDLIST";
    public static String PREF_WORD_OVERLAY = "KEY_WORD_OVERLAY_ENABLED";
    /**
     * PREF_SUGGESTIONS_OFF and PREF_WORD_SUGGESTION both copy DISABLED_WORD_SUGGESTIONS_KEY and
     * read the same value.
     */
    public static String PREF_WORD_SUGGESTION = DISABLED_WORD_SUGGESTIONS_KEY;
    public static String PREF_ZOOM_PERCENT = "PREF_ZOOM_PERCENT";
    // the online tabs are the web-dictionary list (MainActivity seeds it under ONLINE_DICTS_KEY)
    public static String RECENT_WORDS = "online-dict-data";
    public static String REMINDER_LIST_KEY = "REMINDER_WORDLIST";
    public static String REMINDER_WORDLIST = "REMINDER_WORDLIST";
    public static String SCROLL_POSITION = "SCROLL_POSITION";
    public static String SCROLL_POSITION_KEY = "SCROLL_POSITION_KEY";
    public static String SEARCH_CLIPBOARD_ON_OPEN = "KEY_SEARCH_CLIPBOARD_ON_OPEN";
    public static String SEARCH_ENGINE_INDEX = "SEARCH_ENGINE_INDEX";
    public static String SHOW_ADS_PREF = "SHOW_ADS_PREF";
    public static String SORT_PREF_KEY = "KEY_SORT";
    public static String SOUND_SOURCE_PREF_KEY = "KEY_SOUND_SOURCE_AUTO";
    public static String TAP_TO_SEARCH_KEY = "KEY_TAP_TO_SEARCH";
    public static String TEXT_SIZE_KEY = "KEY_TEXT_SIZE";
    public static String THEME_PREF_KEY = "KEY_THEME";
    // the word overlay switch as its settings row shows it
    public static String TOGGLE_KEY = "KEY_WORD_OVERLAY_ENABLED";
    public static String kExpandAll = "kExpandAll";
    /**
     * Copies PREF_APP_LANGUAGE's string; PREF_LANGUAGE is a separate key.
     */
    public static String kSpeakLanguage = PREF_APP_LANGUAGE;

    // Intent extras
    public static String EXTRA_FLOATING_LOOKUP = "open_popup";
    public static String EXTRA_IMAGE_PATH = "image_path";
    public static String EXTRA_QUERY = "query";
    /**
     * EXTRA_QUERY and EXTRA_RESULT_TEXT are the same extra name; intent extras are keyed by name,
     * so putting one replaces a value put under the other.
     */
    public static String EXTRA_RESULT_TEXT = "query";
    public static String EXTRA_START_FLOATING = "open_popup";
    public static String EXTRA_WORD_LIST_NAME = "word_list_name";
    /**
     * EXTRA_FLOATING_LOOKUP, EXTRA_START_FLOATING and OPEN_POPUP all name the "open_popup" extra.
     */
    public static String OPEN_POPUP = "open_popup";
    public static String STOP_FLOATING_SERVICE = "stop_service";
    /**
     * STOP_SERVICE and STOP_FLOATING_SERVICE name the same extra.
     */
    public static String STOP_SERVICE = "stop_service";

    // Event names (EventBus / ItemInfo titles) and JSON argument keys
    public static String EVENT_REFRESH_LISTS = "EventRefreshLists";
    public static String EVENT_SAVE_UNCOMMITTED = "EventSaveUncommitted";
    // a word list change (its word-actions) is what FirebaseManager queues for pushing
    public static String EVENT_SCHEDULE_REMOVAL = "NotificationWordListChanged";
    public static String EVENT_WORD_LIST_CHANGED = "NotificationWordListChanged";
    public static String HIDDEN_DICTS_CHANGED = "HiddenDictsChanged";
    public static String kRefreshDicts = "kRefreshDicts";
    public static String IS_PHONETIC = "isPhonetic";
    public static String TEXT = "text";
    public static String WORD_ACTION_ADD = "add";
    public static String WORD_ACTION_REMOVE = "remove";

    // Other
    public static String APP_NAME = "DictBox";
    /**
     * APP_NAME and LOG_TAG hold the same text but are separate fields, so reassigning one leaves
     * the other.
     */
    public static String LOG_TAG = "DictBox";
    /** Upper bound of the backup schedule interval, in days. */
    public static int MAX_SCHEDULE_DAYS = 30;
    /** Upper bound of the word-reminder count per day. */
    public static int MAX_WORDS_PER_DAY = 50;
}
