/*
 * Drives the main dictionary screen: the search box, the result list, two definition web views,
 * the navigation drawer, and hand-offs to companion apps, speech recognition, text-to-speech and
 * on-device translation. An empty search shows a fixed list of quick-action entries. Translation
 * results either update an existing order-4 translation row or replace the whole `items` list with
 * a header and an entry. Sound and HTML loading progress arrives as numeric states that toggle
 * progress bars and call JavaScript hooks in both web views. Static helpers give nested listeners
 * and outside code access to private fields and methods, and they share `items`, `wordAdapter`,
 * `currentWord` and the web views.
 */
package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import drawer.DrawerAdapter;
import drawer.DrawerMenuItem;
import reminder.ReminderManager;
import textutils.JsEscaper;
import textutils.TextFormatter;
import app.bookmarks.BookmarkListDialog;
import app.bookmarks.NoteEditDialog;
import app.bookmarks.PronunciationDialog;
import app.bookmarks.QuickManagerDialog;
import app.bookmarks.QuickNavigationDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.bookmarks.WordReminderDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;

/**
 * The activity implements its many listener and dialog-callback interfaces itself, so it can pass
 * `this` wherever a callback is needed.
 */
public class MainActivity extends BaseActivity implements Runnable,
        View.OnClickListener,
        ProgressListener,
        View.OnFocusChangeListener,
        View.OnKeyListener,
        AdapterView.OnItemClickListener,
        TextToSpeech.OnInitListener,
        View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.NavigationListener,
        BookmarkListDialog.CopyListener,
        NoteEditDialog.NoteSaveListener,
        ReminderSettingsDialog.ToggleListener,
        PronunciationDialog.PronunciationListener,
        WordReminderDialog.ReminderListener,
        VoiceLangDialog.VoiceLangListener,
        QuickManagerDialog.ManagerListener
{
    private ActionBarDrawerToggle drawerToggle;
    RecyclerView recyclerView;
    float scaleFactor;
    public List items;
    String currentWord;
    View contentView;
    private Boolean isNetworkAvailable;
    ImageButton backButton2;
    ImageButton clearButton;
    List cachedItems;
    private ConsentManager consentHelper;
    Date lastUpdated;
    /**
     * Every touch that `touchListener` sees is forwarded here, through the static accessor
     * `getGestureDetector`.
     */
    private androidx.core.view.s_2 gestureDetector;
    ViewGroup homeLayout;
    ProgressBar loadingBar;
    ProgressBar loadingBar2;
    DictListAdapter wordAdapter;
    ImageButton backButton;
    TextToSpeech tts;
    WebView mainWebView;
    EditText searchInput2;
    WebView onlineWebView;
    ViewGroup contentPanel;
    private GoogleNavigationDrawer navigationDrawer;
    /**
     * Request code 0 is used for the TTS data check; speech recognition uses 4, so each result can
     * be told apart from the other.
     */
    private int checkTtsRequestCode = 0;
    String currentLanguage = "";
    boolean fromExternalQuery = false;
    boolean isConnected = false;
    /**
     * Created when the activity object is constructed, so it posts to the thread that built the
     * activity.
     */
    Handler handler = new Handler();
    /**
     * Holds a time in whole seconds; it must be set before `getSecondsSinceStart` runs, because
     * unboxing a null `Long` there throws `NullPointerException`.
     */
    private Long startTime = null;
    private Boolean isWifiConnected = Boolean.FALSE;
    /**
     * Raw list typed only by its contents' use elsewhere; it starts empty rather than null.
     */
    List historyList = new ArrayList<>();
    boolean dictsManagerShown = false;
    /**
     * Set to true by `buildDrawerMenu` when `DictBoxApp.canShowFullAds()` returns true; that
     * method never sets it back to false.
     */
    boolean isAdFree = false;
    int selectedIndex = 0;
    boolean isSearching = false;
    /**
     * Shared touch handler that feeds each event to the gesture detector without consuming it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            MainActivity.getGestureDetector(MainActivity.this).a(event);
            // Returning false leaves the touch unconsumed, so the view still runs its own
            // scrolling and clicking after the gesture detector has seen the event.
            return false;
        }
    };

    /**
     * Passed to `setResultAdapter` to tell it what kind of list is being shown; quick actions use
     * `NORMAL`.
     */
    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    /**
     * Opens the translator companion app if it is installed; otherwise it offers a Yes/No dialog
     * that opens the app's store page.
     */
    private void openPartnerApp() {
        if (DictBoxApp.isPackageInstalled(getTranslatorPackage(), this)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getTranslatorPackage());
            if (intent != null) {
                // `NEW_TASK` with `CLEAR_TASK` starts the companion in a fresh task and discards
                // any task it already had.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        } else {
            // A single listener serves both buttons; only the positive button does anything.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            try {
                                // Any failure to open the store link, such as no app handling
                                // `market:` URIs, is swallowed, so the tap simply does nothing.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + getTranslatorPackage()));
                                startActivity(intent);
                            } catch (Exception ex) {
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.TRANSLATOR_AVAILABLE_ON_STORE)).setPositiveButton(getResources().getText(R.string.YES), dialogClickListener)
                    .setNegativeButton(getResources().getText(R.string.NO), dialogClickListener).show();
        }
    }

    /**
     * Shows the quick-action entries only while the search box is missing or holds nothing but
     * whitespace; any typed text keeps the current results.
     */
    private void showQuickActions() {
        if (searchInput2 != null && searchInput2.getText().toString().trim().length() > 0)
            return;
        // All entries use order 3. The `position` field carries a drawable id. `group` values 4,
        // 9, 10, 17 and 22 equal the ids of the matching entries in `buildDrawerMenu`.
        ArrayList<WordEntry2> e = new ArrayList<>();
        WordEntry2 w = new WordEntry2(getString(R.string.FIND_OPTION), null);
        w.position = R.drawable.ic_money;
        w.order = 3;
        w.group = 1;
        w.hint = getString(R.string.FIND_OPTION_HINT);
        e.add(w);
        w = new WordEntry2(getString(R.string.PRONUNCIATION_OPTION), null);
        w.position = R.drawable.ic_audio_wave;
        w.order = 3;
        w.group = 4;
        w.hint = getString(R.string.PRONUNCIATION_OPTION_HINT);
        e.add(w);
        w = new WordEntry2(getString(R.string.REMINDERS_OPTION), null);
        w.position = R.drawable.i_reminder_bell;
        w.order = 3;
        w.group = 9;
        w.hint = getString(R.string.REMINDRES_OPTION_HINT);
        e.add(w);
        w = new WordEntry2(getString(R.string.ANKI_BUILDER), null);
        w.position = R.drawable.i_anki;
        w.order = 3;
        w.group = 10;
        w.hint = getString(R.string.ANKI_BUILDER_HINT);
        e.add(w);
        w = new WordEntry2(getString(R.string.VOICE_TRANSLATOR), null);
        w.position = R.drawable.ic_mic;
        w.order = 3;
        w.group = 17;
        w.hint = getString(R.string.VOICE_TRANSLATOR_HINT);
        e.add(w);

        w = new WordEntry2(getString(R.string.READ_DOCUMENT_OPTION), null);
        w.position = R.drawable.i_robot;
        w.order = 3;
        w.group = 22;
        w.hint = getString(R.string.READ_DOCUMENT_OPTION_HINT);
        e.add(w);

        // Replaces `wordAdapter` with a new adapter over these six entries and shows it in
        // `NORMAL` mode.
        WordSettings[] nextItems = e.toArray(new WordSettings[0]);
        wordAdapter = new DictListAdapter(this, nextItems);
        setResultAdapter(wordAdapter, ListMode.NORMAL);
    }

    /**
     * Returns the word-boundary segments of `text`, but only for text with none of the listed
     * punctuation and no whitespace; otherwise it returns null.
     */
    private ArrayList splitWords(String text) {
        ArrayList<String> list = new ArrayList<>();
        String allStr = "";
        String invalidChars = ".,?'\";:!|/()[]{}-_";
        String strippedText = TextFormatter.stripChars(text, invalidChars);
        // If `stripChars` changes the length, the method returns null before any splitting
        // happens.
        if (strippedText.length() != text.length())
            return null;
        try {
            // Segments come from the default-locale word iterator and include whitespace runs;
            // every segment is kept as-is in the list.
            BreakIterator iterator = BreakIterator.getWordInstance();
            iterator.setText(text);
            int start = iterator.first();
            for (int end = iterator.next();
                 end != BreakIterator.DONE;
                 start = end, end = iterator.next()) {
                String item = text.substring(start, end);
                if (item!= null &&item.length()> 0) {
                    list.add(item);
                    // `allStr` collects the trimmed segments, so any whitespace drops out of it.
                    // For "hello world" it becomes "helloworld", which differs from the input, so
                    // the method returns null; for "hello" it equals the input and `["hello"]` is
                    // returned.
                    allStr = allStr + item.trim();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // An exception in the loop leaves `allStr` short, so the comparison fails and the method
        // returns null instead of a partial list.
        if (allStr != null && allStr.equals(text))
            return list;
        return null;
    }

    /**
     * Opens the voice translator companion on its voice tab if it is installed; otherwise it
     * prompts to open its store page, and analytics events are logged for both the tap and the
     * install choice.
     */
    private void launchVoiceTranslator() {
        DictBoxApp.logEvent("button_item_voice_translator", 1.0);
        if (DictBoxApp.isPackageInstalled(getVoiceTranslatorPackage(), this)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getVoiceTranslatorPackage());
            if (intent != null) {
                try {
                    // Reuses the launch intent but turns it into an `ACTION_SEND` with plain-text
                    // extra "&voicetab", so the companion receives that text on launch.
                    intent.putExtra(Intent.EXTRA_TEXT, "&voicetab");
                    intent.setType("text/plain");
                    intent.setAction(Intent.ACTION_SEND);
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            try {
                                DictBoxApp.logEvent("action_install_voice_translator", 1.0);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + getVoiceTranslatorPackage()));
                                startActivity(intent);
                            } catch (Exception ex) {
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            // This branch runs only when the companion package is not installed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.TRANSLATEZ_AVAILABLE_STORE)).setPositiveButton(getResources().getText(R.string.YES), dialogClickListener)
                    .setNegativeButton(getResources().getText(R.string.NO), dialogClickListener).show();
        }
    }

    /**
     * Both wrappers end in `updateMainView`; `refreshUi` goes through `refreshMainView` to get
     * there.
     */
    private void refreshUi() {
        refreshMainView();
    }

    /**
     * Static bridge that lets callers holding only an activity reference trigger its
     * `onTaskComplete`.
     */
    public static void dispatchTaskComplete(MainActivity activity, Task task) {
        activity.onTaskComplete(task);
    }

    // Seconds elapsed since startTime
    private long getSecondsSinceStart() {
        // `startTime` is in seconds while the clock is in milliseconds; with the clock at 125999
        // ms and `startTime` 100, the result is 125 - 100 = 25, and the fraction of a second is
        // dropped.
        return System.currentTimeMillis() / 1000L - startTime;
    }

    private void refreshMainView() {
        updateMainView();
    }

    /**
     * Static bridge into the instance's `processResult`.
     */
    public static void dispatchResult(MainActivity activity, w3.e_2 result) {
        activity.processResult(result);
    }

    /**
     * Asks at most once whether to turn on word reminders, using a persisted settings flag.
     */
    private void askToShowWordReminder() {
        if (!DictBoxApp.getSettings().optBoolean("ASKED_TO_SHOW_WORD_REMINDER", false)) {
            // The flag is saved before the dialog appears, so dismissing or answering No still
            // counts as asked and the prompt never returns.
            DictBoxApp.setSetting("ASKED_TO_SHOW_WORD_REMINDER", Boolean.TRUE);
            DictBoxApp.saveSettings();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(2131821086));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DictBoxApp.setSetting("NOTIFICATION_ENABLED", Boolean.TRUE);
                    DictBoxApp.saveSettings();
                    // Yes persists `NOTIFICATION_ENABLED` first, then sets up the reminder.
                    MainActivity.this.setupWordReminder();
                }
            });
            builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.show();
        }
    }

    /**
     * Static bridge to the static `handleBackgroundTask`.
     */
    public static void dispatchBackgroundTask(Task task) {
        handleBackgroundTask(task);
    }

    private void openBackupSync() {
        Context context = this;
        Intent intent = new Intent(context, BackupSyncActivity.class);
        startActivity(intent);
    }

    static ConsentManager getConsentHelper(MainActivity activity) {
        return activity.consentHelper;
    }

    /**
     * Switches to the search-result layout: it shows the input and content panel, refills the
     * input with `currentWord`, focuses it and hides the action bar.
     */
    private void showSearchResults() {
        searchInput2.setVisibility(View.VISIBLE);
        contentPanel.setVisibility(View.VISIBLE);
        searchInput2.setText(currentWord);
        focusSearch();
        setActionBarHidden(true);
    }


    /**
     * Opens the URL in whatever app handles `ACTION_VIEW`; if none can, the exception is swallowed
     * and nothing happens.
     */
    private void openUrl(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception e) {

        }
    }

    static Boolean getNetworkAvailable(MainActivity activity) {
        return activity.isNetworkAvailable;
    }

    /**
     * Handles the start of a load. States 1 and 2 swap a progress bar in for a button. States 3
     * and 4 notify page scripts in the web views. Any other state is ignored.
     */
    private void onLoadingState(int state, String word, boolean appendHtmlData, String htmlData) {
        switch (state) {
            // State 1 pairs `loadingBar` with `backButton2`, and both views must exist before
            // either is changed.
            case 1:
                if (loadingBar != null && backButton2 != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                    backButton2.setVisibility(View.GONE);
                }
                break;

            // State 2 pairs `loadingBar2` with `clearButton`, and `onLoadedState` reverses each
            // pair.
            case 2:
                if (loadingBar2 != null && clearButton != null) {
                    loadingBar2.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.GONE);
                }
                break;
            // For sound loading, the online view is told only while `homeLayout` is visible, but
            // the main view is told whenever it exists; a null or empty word skips both.
            case 3:
                if (homeLayout != null && homeLayout.getVisibility() == View.VISIBLE && onlineWebView != null && word != null && word.length() > 0) {
                    // The word is escaped by `JsEscaper` so it can sit inside the single-quoted
                    // JavaScript argument.
                    String call = String.format("javascript:onSoundLoading('%s');", JsEscaper.escape(word));
                    onlineWebView.loadUrl(call);
                }

                // update main web view
                if (mainWebView != null && word != null && word.length() > 0) {
                    String call = String.format("javascript:onSoundLoading('%s');", JsEscaper.escape(word));
                    mainWebView.loadUrl(call);

                }
                break;
            // State 4 sends `htmlData` instead of the word, and only when `appendHtmlData` is
            // true; `htmlData` must then be non-null, because its length is read directly.
            case 4:
                if (homeLayout != null && homeLayout.getVisibility() == View.VISIBLE && onlineWebView != null && appendHtmlData && htmlData.length() > 0) {
                    String call = String.format("javascript:onSoundLoadingExt('%s');", JsEscaper.escape(htmlData));
                    onlineWebView.loadUrl(call);
                }

                // update main web view
                if (mainWebView != null && appendHtmlData && htmlData.length() > 0) {
                    String call = String.format("javascript:onSoundLoadingExt('%s');", JsEscaper.escape(htmlData));
                    mainWebView.loadUrl(call);
                }
                break;
        }
    }

    static Boolean getWifiConnected(MainActivity activity) {
        return activity.isWifiConnected;
    }

    /**
     * Opens a connection with the given connect and read timeouts in milliseconds, where 0 means
     * wait indefinitely. It adds browser-like User-Agent and Accept-Language headers and hands the
     * response stream and target file to `fa.b_2.h`. Any `IOException` from connecting or reading
     * reaches the caller.
     */
    public static void downloadFile(URL url, File outputFile, int connectTimeout,
                                    int readTimeout) throws IOException {

        URLConnection uConn = url.openConnection();
        uConn.setConnectTimeout(connectTimeout);
        uConn.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
        uConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        uConn.setReadTimeout(readTimeout);
        fa.b_2.h(uConn.getInputStream(), outputFile);
    }

    /**
     * Counts an ad action and shows a full-screen ad. Speech recognition starts only from the
     * `onDownloadRequested` callback, with `language` as the recognition language.
     */
    private void startSpeechRecognition(final String language) {
        DictBoxApp.incrementAdActionCount();
        DictBoxApp.getInstance().showFullAdInternal(false, false, new DictActionListener() {
            @Override
            public void onDownloadRequested() {
                // Without a connection, only a toast is shown and no recognizer is started.
                if (AppUtils.isOnline()) {

                    Intent intent = null;
                    try {
                        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                        // Request code 4 marks the recognizer's result. A device with no
                        // recognizer makes the start throw, and that is reported with a toast.
                        startActivityForResult(intent, 4);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this,
                                "Sorry! Your device does not support speech recognition.",
                                Toast.LENGTH_SHORT).show();

                    }
                    DictBoxApp.logEvent("speech_recognizer", 1.0);

                } else {
                    Toast.makeText(MainActivity.this, "Voice recognition requires internet connection.",
                            Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onDictsChanged() {

            }
        }, this);


    }

    static androidx.core.view.s_2 getGestureDetector(MainActivity activity) {
        return activity.gestureDetector;
    }

    /**
     * Rebuilds the entire drawer list and installs a new `DrawerAdapter` each time it is called.
     * In this list, dividers use id -1, and the header carries the saved account id.
     */
    private void buildDrawerMenu(boolean showRecent, List recentSearches) {

        List<DrawerMenuItem> items = new ArrayList<>();

        DrawerMenuItem item = new DrawerMenuItem(-1, 0, "Dict Box", "", R.drawable.icon_trans);
        String account = FirebaseManager.getInstance().getSavedAccountId();
        item.accountId = account;
        items.add(item);

        item = new DrawerMenuItem(-1, 3, "", "", R.drawable.drawer_divider);
        items.add(item);

        // The get-dictionary entry appears only when `canShowFullAds` is false; otherwise
        // `isAdFree` is set instead.
        if (!DictBoxApp.canShowFullAds()) {
            item = new DrawerMenuItem(3, 1, getString(R.string.GET_DICTIONARY), "", R.drawable.ic_book);
            items.add(item);
            item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
            items.add(item);
        } else {
            isAdFree = true;
        }

        // The login entry (id 16) sits near the top when signed out and moves below Settings when
        // signed in, so it appears exactly once.
        if (!FirebaseManager.getInstance().isSignedIn()) {
            item = new DrawerMenuItem(16, 1, getString(R.string.LOG_IN), "", R.drawable.account2);
            items.add(item);

        }

        item = new DrawerMenuItem(17, 1, getString(R.string.VOICE_TRANSLATOR), "", R.drawable.ic_mic_fill);
        items.add(item);

        item = new DrawerMenuItem(22, 1, getString(R.string.READ_DOCUMENT_OPTION), "", 2131231060);
        items.add(item);
        item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
        items.add(item);

        item = new DrawerMenuItem(9, 1, getString(R.string.REMINDERS_OPTION), "", R.drawable.icon_reminder);
        items.add(item);


        int osVersion = android.os.Build.VERSION.SDK_INT;

        item = new DrawerMenuItem(10, 1, getString(R.string.ANKI_BUILDER), "", R.drawable.i_anki2);
        items.add(item);
        item = new DrawerMenuItem(4, 1, getString(R.string.PRONUNCIATION_OPTION), "", R.drawable.tag);
        items.add(item);

        // The file browser entry is offered only below API level 29.
        if (osVersion < 29) {
            item = new DrawerMenuItem(14, 1, getString(R.string.FILE_BROWER), "", R.drawable.ic_folder);
            items.add(item);
        }

        item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
        items.add(item);

        item = new DrawerMenuItem(22, 1, getString(R.string.READ_DOCUMENT_OPTION), "", 2131231060);
        items.add(item);

        item = new DrawerMenuItem(21, 1, getString(R.string.ANKI_READER), "", 2131230982);
        items.add(item);

        item = new DrawerMenuItem(12, 1, getString(R.string.DOWNLOADS_MANAGER), "", R.drawable.ic_download);
        items.add(item);

        item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
        items.add(item);

        item = new DrawerMenuItem(7, 1, getString(R.string.SETTINGS), "", R.drawable.setting52);
        items.add(item);

        if (FirebaseManager.getInstance().isSignedIn()) {
            item = new DrawerMenuItem(16, 1, getString(R.string.LOG_IN), "", R.drawable.account2);
            items.add(item);

        }

        item = new DrawerMenuItem(5, 1, getString(R.string.WORD_HISTORY), "", R.drawable.drawer_divider);
        items.add(item);

        // recent searches: first one near the top, up to two more below
        boolean topHistoryMenu = false;
        // `recentSearches` is read only when `showRecent` is true and full ads are off, and its
        // elements must be `DrawerMenuItem`s or the cast throws. For example, with 5 recents, the
        // first goes to index 2 just under the header and divider, the second and third follow
        // Word History, and More History is added because 5 > 3.
        if (showRecent && !DictBoxApp.canShowFullAds() && recentSearches.size() > 0) {
            items.add(2,(DrawerMenuItem)recentSearches.get(0));

            for (int i = 1; i < recentSearches.size(); i++) {
                items.add((DrawerMenuItem) recentSearches.get(i));
                topHistoryMenu = true;
                // Stopping at `i == 2` caps the entries appended below at two, whatever the list
                // size.
                if (i == 2)
                    break;

            }
            if (recentSearches.size() > 3) {
                item = new DrawerMenuItem(11, 1, getString(R.string.MORE_HISTORY), "", R.drawable.ic_history);
                items.add(item);
                topHistoryMenu = true;
            }
        }

        // The extra divider is added only when something was appended below Word History; a single
        // recent search adds none.
        if (topHistoryMenu) {
            item = new DrawerMenuItem(-1, 4, "", "", R.drawable.drawer_divider);
            items.add(item);
        }

        if (!DictBoxApp.canShowFullAds()) {
            item = new DrawerMenuItem(20, 1, getString(R.string.RATE_TO_UNLOCK), "", R.drawable.i_new_star);
            items.add(item);
        }
        item = new DrawerMenuItem(19, 1, getString(R.string.SHORTCUTS), "", R.drawable.shortcut);
        items.add(item);

        // The consent entry (id 27) needs both an existing helper and a positive
        // `isConsentRequired()`.
        ConsentManager consent = consentHelper;
        if (consent != null && consent.isConsentRequired()) {
            item = new DrawerMenuItem(27, 1, getString(R.string.CONSENT_OPTIONS), "", R.drawable.ic_consent);
            items.add(item);
        }

        item = new DrawerMenuItem(13, 1, getString(R.string.HELP), "", R.drawable.ic_menu_help);
        items.add(item);
        item = new DrawerMenuItem(2, 1, getString(R.string.ABOUT), "", R.drawable.ic_menu_info_details);
        items.add(item);
        item = new DrawerMenuItem(15, 1, "Facebook Page", "", R.drawable.facebook);
        items.add(item);
        item = new DrawerMenuItem(6, 1, getString(R.string.EXIT), "", R.drawable.ic_menu_stop);
        items.add(item);


        // The mode from `getDrawerMode()` is passed through, and `setCustomAdapter` replaces any
        // earlier adapter.
        DrawerAdapter adapter = new DrawerAdapter(this, items, getDrawerMode());


        navigationDrawer.setCustomAdapter(adapter);

    }

    static void setNetworkAvailable(MainActivity activity, Boolean value) {
        activity.isNetworkAvailable = value;
    }

    /**
     * Guesses the language of `text` from a restricted candidate set, returning whatever
     * `DictManager.detectLanguage` gives, possibly null.
     */
    private String detectLanguage(String text) {
        String nativeLanguage = DictBoxApp.getInstance().getNativeLanguage();
        // With a native language other than English, only that language and English are
        // considered, and no fallback step runs.
        if (nativeLanguage != null && !nativeLanguage.equals("en")) {
            return DictManager.getInstance().detectLanguage(text, Arrays.asList(new String[]{"en", nativeLanguage}));
        }
        // Otherwise English is tried alone first, and an "en" result is returned at once.
        String language = DictManager.getInstance().detectLanguage(text, Arrays.asList(new String[]{"en"}));
        if (language != null && language.equals("en")) {
            return language;
        }
        // Failing that, detection runs across the installed languages plus "en".
        List languages = DictManager.getInstance().getInstalledLanguages(true);
        languages.add("en");
        return DictManager.getInstance().detectLanguage(text, languages);
    }

    /**
     * Handles the end of a load and mirrors `onLoadingState`. It adds state 7, which behaves like
     * 4, and state 6, which unpins every result entry.
     */
    private void onLoadedState(int state, String word, boolean appendHtmlData, String htmlData) {
        switch (state) {
            case 1:
                if (loadingBar != null && backButton2 != null) {
                    loadingBar.setVisibility(View.GONE);
                    backButton2.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (loadingBar2 != null && clearButton != null) {
                    loadingBar2.setVisibility(View.GONE);
                    clearButton.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (homeLayout != null && homeLayout.getVisibility() == View.VISIBLE && onlineWebView != null && word != null && word.length() > 0) {
                    String call = String.format("javascript:onSoundLoaded('%s');", JsEscaper.escape(word));
                    onlineWebView.loadUrl(call);
                }

                // update main web view
                if (mainWebView != null && word != null && word.length() > 0) {
                    String call = String.format("javascript:onSoundLoaded('%s');", JsEscaper.escape(word));
                    mainWebView.loadUrl(call);
                }
                break;
            // The online view needs non-empty `htmlData`, but the main view only needs it
            // non-null, so an empty string still reaches `onSoundLoadedExt` in the main view.
            case 4:
            case 7:
                if (homeLayout != null && homeLayout.getVisibility() == View.VISIBLE && onlineWebView != null && appendHtmlData && htmlData.length() > 0) {
                    String call = String.format("javascript:onSoundLoadedExt('%s');", JsEscaper.escape(htmlData));
                    onlineWebView.loadUrl(call);
                }

                // update main web view
                if (mainWebView != null && appendHtmlData && htmlData != null) {
                    String call = String.format("javascript:onSoundLoadedExt('%s');", JsEscaper.escape(htmlData));
                    mainWebView.loadUrl(call);
                }
                break;
            case 6:

                if ( wordAdapter != null) {
                    // Entries are unpinned while holding the adapter's lock, which blocks other
                    // code that synchronizes on it. Every item must be a `WordEntry2`, or the cast
                    // throws.
                    synchronized (wordAdapter) {
                        for (int i = 0; i < wordAdapter.getCount(); i++) {
                            WordEntry2 entry = (WordEntry2)wordAdapter.getItem(i);
                            entry.pinned = false;
                        }
                    }
                    // The change notice is sent after the lock is released.
                    wordAdapter.notifyDataSetChanged();

                }
                break;
        }



    }

    static void setWifiConnected(MainActivity activity, Boolean value) {
        activity.isWifiConnected = value;
    }

    /**
     * Does any setup only when `openInstallTts` is true. It builds a `TextToSpeech` bound to the
     * named engine package, with this activity as init listener, or else launches the TTS data
     * check.
     */
    private void initTextToSpeech(boolean openInstallTts) {
        try {
            if (openInstallTts) {
                if (DictBoxApp.isPackageInstalled(
                        "com.google.android.tts", this)) {
                    // Default TTS engine
                    tts = new TextToSpeech(this, MainActivity.this,
                            "com.google.android.tts");

                } else {
                    // Check TTS data, except on HTC devices
                    if (android.os.Build.MANUFACTURER.toLowerCase()
                            .indexOf("htc") < 0) {
                        // The data check result returns under `checkTtsRequestCode`, and a failure
                        // to launch it is only logged.
                        try {
                            Intent checkTTSIntent = new Intent();
                            checkTTSIntent
                                    .setAction("android.speech.tts.engine.CHECK_TTS_DATA");
                            startActivityForResult(checkTTSIntent,
                                    checkTtsRequestCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared on every path, including when `openInstallTts` is false or setup threw, so the
        // application never stays marked as waiting for TTS init.
        DictBoxApp.getInstance().ttsInitPending = false;
    }

    static long getSecondsSinceStart(MainActivity activity) {
        return activity.getSecondsSinceStart();
    }

    /**
     * Runtime permissions exist only from API 23, so older devices skip the request entirely.
     */
    private void requestPermission(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionHelper.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Records the `currentWord` field, not the `word` argument, in the recent-words list. It then
     * saves that list and marks reminders as needing an update.
     */
    private void saveCurrentWord(String word) {
        com.dalvifen.dictbox.WordListManager.getInstance().recentWords.addWord(currentWord);
        com.dalvifen.dictbox.WordListManager.getInstance().recentWords.save(true);
        ReminderManager.getInstance().setNeedsUpdate(true);
    }

    /**
     * Translates `text` only for language pairs that `LanguageHelper` reports as supported. It
     * then inserts or updates a translation row in `items`.
     */
    private void translateWord(String sourceLanguage, String targetLanguage, final String text) {
        String source = LanguageHelper.getInstance().getLanguageCode(sourceLanguage);
        String target = LanguageHelper.getInstance().getLanguageCode(targetLanguage);
        // Language names are first mapped to codes, and both the support check and the translator
        // use those codes.
        if (LanguageHelper.getInstance().isTranslationSupported(source, target)) {
            // The translator is built from options holding the source and target codes, and a null
            // translator ends the method without translating.
            r6.d_2 translator = r6.c_2.a(new r6.e_2.a_2().b(source).c(target).a());
            if (translator == null) {
                return;
            }
            // The task's success listener receives the result as an `Object`, which `onSuccess`
            // casts to `String`.
            translator.A0(text).h(new OnSuccessListener() {
                public void onTranslated(String translated) {
                    if (translated != null && translated.length() > 0) {
                        WordEntry2 entry = new WordEntry2(text, null);
                        entry.hint = translated;
                        entry.isTranslation = true;
                        // A null or empty translation is ignored, so the list is left untouched.
                        entry.language = MainActivity.getLanguageOf(MainActivity.this, text);
                        List list = MainActivity.this.items;
                        if (list != null && list.size() > 0) {
                            // An index above 0 means an existing row may be reused. It is updated
                            // in place only if it is still in range and is a translation row with
                            // order 4.
                            int index = MainActivity.getTranslationIndex(MainActivity.this);
                            if (index > 0) {
                                if (index < MainActivity.this.items.size()) {
                                    WordEntry2 current = (WordEntry2) MainActivity.this.items.get(index);
                                    if (current.isTranslation && current.order == 4) {
                                        current.hint = entry.hint;
                                        current.extra = entry.extra;
                                        current.isTranslation = true;
                                        current.language = entry.language;
                                        MainActivity activity = MainActivity.this;
                                        if (activity.wordAdapter != null) {
                                            // The adapter row is refreshed only when an adapter
                                            // exists, though the item fields were already updated.
                                            MainActivity.updateItemAt(activity, index, entry);
                                        }
                                    }
                                }
                            } else {
                                // With no positive index, the old items are discarded and `items`
                                // becomes just the order-4 header and the entry.
                                List newItems = new ArrayList<>();
                                WordEntry2 header = new WordEntry2("", null);
                                header.hint = entry.hint;
                                header.extra = entry.extra;
                                header.isTranslation = true;
                                header.language = entry.language;
                                header.order = 4;
                                MainActivity.this.items = newItems;
                                // Adding the entry at 0 and then the header at 0 leaves the header
                                // first and the entry second.
                                newItems.add(0, entry);
                                MainActivity.this.items.add(0, header);
                                MainActivity.this.refreshItems();
                            }
                        } else {
                            // A null or empty list gets the same two-row replacement.
                            List newItems = new ArrayList<>();
                            WordEntry2 header = new WordEntry2("", null);
                            header.hint = entry.hint;
                            header.extra = entry.extra;
                            header.isTranslation = true;
                            header.language = entry.language;
                            header.order = 4;
                            MainActivity.this.items = newItems;
                            newItems.add(0, entry);
                            MainActivity.this.items.add(0, header);
                            MainActivity.this.refreshItems();
                        }
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    onTranslated((String) result);
                }
            }).f(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {}
            });
        }
    }
}
