/*
 * Shows the settings list and turns each tapped row into the matching dialog or screen, keeping
 * the user's choices in DictBoxApp preferences. onCreate builds a SettingsAdapter, and both its
 * ActionListener callbacks and the list's item clicks come back to this activity. After a change,
 * reloadList swaps in a new adapter so the rows redraw. Storage permission is requested under
 * request code 105, with an optional rationale dialog first. onRequestPermissionsResult then
 * either reloads dictionaries or, if the prompt is blocked, offers the system app-details screen
 * and sets returningFromSettings so onResume retries the data-directory setup.
 */
package com.dalvifen.dictbox.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.speech.tts.TextToSpeech.Engine;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.DictsManagerActivity;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.dictbox.model.MenuItem2;
import com.dalvifen.dictbox.model.SortOption;

import app.bookmarks.BookmarkListDialog;
import app.bookmarks.ListPopupDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.ui.SettingsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import permission.PermissionChecker;
import permission.PermissionRationaleChecker;
import permission.PermissionRequester;

import org.json.JSONException;

/**
 * Receives list clicks, adapter actions and dialog results. The copy, query and voice-language
 * result callbacks are empty, so those events change nothing here.
 */
public class PreferenceActivity extends BaseActivity implements
    android.widget.AdapterView.OnItemClickListener,
    BookmarkListDialog.CopyListener,
    VoiceLangDialog.VoiceLangListener,
    SettingsAdapter.ActionListener {
    ListView listView;
    /**
     * Replaced on every reloadList, so any reference to an older adapter stops matching what the
     * list shows.
     */
    SettingsAdapter adapter;
    /**
     * Set to true only just before opening the app-details settings screen. onResume reads it once
     * and then always resets it to false.
     */
    boolean returningFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new SettingsAdapter(this);
        listView.setAdapter(adapter);
        adapter.setListener(this);
        listView.setOnItemClickListener(this);
        DictBoxApp.getInstance().showFullAd(false);
        // Runs at startup so the data directory exists whenever write permission was already
        // granted before this screen opened.
        ensureCacheDirectory();
    }

    /**
     * Does nothing without write permission. If mkdirs leaves the path missing or not a directory,
     * for example because a plain file has that name, the path is deleted and mkdirs is tried once
     * more. Any exception is caught and dropped, so callers get no signal when the directory could
     * not be made.
     */
    private void ensureCacheDirectory() {
        if (DictBoxApp.getInstance().hasWriteStoragePermission()) {
            try {
                File internetFile = new File(DictBoxApp.getBaseDataDir());
                internetFile.mkdirs();
                if (!internetFile.exists() || !internetFile.isDirectory()) {
                    internetFile.delete();
                    internetFile.mkdirs();
                }
            } catch (Exception e) {
            }
        }
    }

    private void requestPermission(String permission, int requestCode) {
        // Runtime permission requests exist only from API 23. Below that the call is skipped, and
        // no result callback follows.
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionRequester.requestPermissions(PreferenceActivity.this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Builds a fresh SettingsAdapter rather than notifying the old one, then wires its listener
     * and the click handler again. Every handler below that changes a stored choice calls this, so
     * the rows show the new value.
     */
    private void reloadList() {
        adapter = new SettingsAdapter(PreferenceActivity.this);
        listView.setAdapter(adapter);
        adapter.setListener(PreferenceActivity.this);
        listView.setOnItemClickListener(PreferenceActivity.this);
    }

    /**
     * A check result of 0 is PackageManager.PERMISSION_GRANTED, so nothing happens when the
     * permission is already held. Otherwise the system prompt is shown directly, or first a
     * non-cancelable explanation dialog when the platform says a rationale should be shown.
     */
    private void requestPermissionWithRationale(final String permission, final int requestCode, final String message) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        final boolean isGranted = PermissionChecker.checkPermission(this, permission) == 0;
        if (!isGranted) {
            if (PermissionRationaleChecker.shouldShowRationale(this, permission)) {
                DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Goes through the static helper because this code runs inside the
                                // anonymous listener rather than in the activity itself.
                                callRequestPermission(PreferenceActivity.this, permission, requestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                if (adapter != null) {
                                    // Declining only refreshes the rows so they redraw from the
                                    // adapter's current data, and no permission request is made.
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                        }
                    }
                };

                // setCancelable(false) forces the user to pick one of the two buttons, so one of
                // the two branches above always runs.
                new AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(getString(R.string.ok), dialoglistener)
                    .setNegativeButton(getString(R.string.cancel), dialoglistener)
                    .setCancelable(false)
                    .show();

            } else {
                requestPermission(permission, requestCode);
            }
        }
    }

    /**
     * Relaunches the app's own launcher intent with NEW_TASK and CLEAR_TASK so the old task stack
     * is discarded, then kills this process. Everything is rebuilt from scratch under the newly
     * stored theme. startActivity must come before killProcess, or nothing would be left to start
     * the new instance.
     */
    private void restartApp() {
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mStartActivity);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * Position 0 stores ACCENT_US and position 1 stores ACCENT_UK. Either choice sets
     * ttsSettingsChanged and reloads the rows. The value is only put in memory here and is written
     * to storage in onStop.
     */
    private void showAccentDialog() {
        final List<Object> items = new ArrayList<Object>();
        items.add("American English");
        items.add("British English");

        FragmentManager fm = getSupportFragmentManager();
        final ListPopupDialog dialog = new ListPopupDialog();
        dialog.items = items;
        dialog.title = "Choose Accent Speaker";
        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    DictBoxApp.putPreference(AppConstants.ACCENT_PREF_KEY, AppConstants.ACCENT_US);
                    callReloadList(PreferenceActivity.this);
                    DictBoxApp.getInstance().ttsSettingsChanged = true;
                }
                if (position == 1) {
                    DictBoxApp.putPreference(AppConstants.ACCENT_PREF_KEY, AppConstants.ACCENT_UK);
                    callReloadList(PreferenceActivity.this);
                    DictBoxApp.getInstance().ttsSettingsChanged = true;

                }

                dialog.dismiss();
            }
        });
        // DialogFragment.show can throw an IllegalStateException after the activity state is
        // saved. The exception is printed, and the dialog is simply not shown.
        try {
            dialog.show(fm, "ListPopup");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Position 0 ("Automatic") stores true under SOUND_SOURCE_PREF_KEY and position 1 ("Offline
     * First") stores false. Each reloads the rows, and storage is written later in onStop.
     */
    private void showSoundSourceDialog() {

        final List<Object> items = new ArrayList<Object>();
        items.add("Automatic");
        items.add("Offline First");

        FragmentManager fm = getSupportFragmentManager();
        final ListPopupDialog dialog = new ListPopupDialog();
        dialog.items = items;
        dialog.title = "Choose Sound Source";
        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    DictBoxApp.putPreference(AppConstants.SOUND_SOURCE_PREF_KEY, true);
                    callReloadList(PreferenceActivity.this);
                }
                if (position == 1) {
                    DictBoxApp.putPreference(AppConstants.SOUND_SOURCE_PREF_KEY, false);
                    callReloadList(PreferenceActivity.this);
                }

                dialog.dismiss();
            }
        });
        try {
            dialog.show(fm, "ListPopup");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The tapped position is itself the stored theme value: 0 System, 1 Light, 2 Dark. That same
     * number is passed to AppUtils.setTheme.
     */
    private void showThemeDialog() {

        final List<Object> items = new ArrayList<Object>();
        items.add("System");
        items.add("Light");
        items.add("Dark");

        FragmentManager fm = getSupportFragmentManager();
        final ListPopupDialog dialog = new ListPopupDialog();
        dialog.items = items;
        dialog.title = "Choose Theme";
        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    DictBoxApp.putPreference(AppConstants.THEME_PREF_KEY, 0);
                    AppUtils.setTheme(getApplicationContext(), 0);
                    try {
                        // Saved at once because restartApp kills the process, and onStop would
                        // never get to write this choice.
                        DictBoxApp.savePreferences();
                    } catch (Exception e) {
                        Log.e("", "err");
                    }
                    callRestartApp(PreferenceActivity.this);
                }
                if (position == 1) {
                    DictBoxApp.putPreference(AppConstants.THEME_PREF_KEY, 1);
                    AppUtils.setTheme(getApplicationContext(), 1);
                    try {
                        DictBoxApp.savePreferences();
                    } catch (Exception e) {
                        Log.e("", "err");
                    }
                    callRestartApp(PreferenceActivity.this);
                }
                if (position == 2) {
                    DictBoxApp.putPreference(AppConstants.THEME_PREF_KEY, 2);
                    AppUtils.setTheme(getApplicationContext(), 2);
                    try {
                        DictBoxApp.savePreferences();
                    } catch (Exception e) {
                        Log.e("", "err");
                    }
                    callRestartApp(PreferenceActivity.this);
                }

                dialog.dismiss();
            }
        });
        try {
            dialog.show(fm, "ListPopup");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The chosen language comes back through onLanguageSelected, because this activity is set as
     * the listener.
     */
    private void showVoiceLangDialog() {
        FragmentManager fm = getSupportFragmentManager();
        VoiceLangDialog language = new VoiceLangDialog();
        language.setListener(this);
        language.show(fm, "VoiceLangDialog");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row's MenuItem2.adapterType picks the action. Types with no case here fall to
        // default and do nothing on tap.
        MenuItem2 menuItem = (MenuItem2) adapter.getItem(position);
        switch (menuItem.adapterType) {
            case WORDREMINDER:
                FragmentManager fm1 = getSupportFragmentManager();
                ReminderSettingsDialog notification = new ReminderSettingsDialog();
                // The reminder dialog reports back to this activity through the listener
                // interfaces it implements.
                notification.setListener(this);
                notification.show(fm1, "NotificationDialog");
                break;
            case MANAGEDICTS:
                Intent intent = new Intent(this, DictsManagerActivity.class);
                startActivity(intent);
                break;
            case MANAGEWEBDICTS:
                Intent intentReorder = new Intent(this, ReOrderActivity.class);
                startActivity(intentReorder);
                break;
            case VOICE_LANG_DETECTION:
                showVoiceLangDialog();
                break;
            case VOICE_ACCENT:
                showAccentDialog();
                break;
            case THEMES:
                showThemeDialog();
                break;
            case ONLINE_OFFLINE_SOUND:
                showSoundSourceDialog();
                break;
            case WORD_OVERLAY: {
                Intent intentOverlay = new Intent(this, WordOverlaySettingActivity.class);
                startActivity(intentOverlay);
            } break;
            case GETPROVERSION:
                try {
                    // If the URL is malformed or no app can open it, the exception is swallowed
                    // and the tap does nothing.
                    Intent intentPro = new Intent(Intent.ACTION_VIEW, Uri.parse(DictBoxApp.getInstance().getProVersionUrl()));
                    startActivity(intentPro);

                } catch (Exception e) {

                }
                break;
            case CLEAR_AUDIO_CACHE:
                // Clearing needs a Yes in the confirmation dialog. After clearing, the rows are
                // rebuilt so whatever they show about the cache is read again.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                SpeechPlayer.getInstance().clearSoundCache();
                                callReloadList(PreferenceActivity.this);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_delete_cache))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
                break;
            case CLEAR_IMAGE_CACHE:
                DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ImageSearch.clearPicCache();
                                callReloadList(PreferenceActivity.this);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_delete_cache_images))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener2)
                    .setNegativeButton(getString(R.string.no), dialogClickListener2).show();
                break;

            case INSTALL_TTS:
                // If this speech engine package is installed, its voice-data install screen opens
                // directly. If not, the user is asked whether to open the market details page for
                // it. Both paths set ttsSettingsChanged before leaving this screen.
                final String package_google_tts = "com.google.android.tts";
                if (DictBoxApp.isPackageInstalled(package_google_tts, this)) {
                    try {
                        DictBoxApp.getInstance().ttsSettingsChanged = true;
                        Intent it = new Intent();
                        it.setPackage(package_google_tts);
                        it.setAction(Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogInterface.OnClickListener dialogClickListener3 = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    try {
                                        DictBoxApp.getInstance().ttsSettingsChanged = true;
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.google.android.tts"));
                                        startActivity(intent);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_install_tts))
                        .setPositiveButton("Yes", dialogClickListener3).setNegativeButton("No", dialogClickListener3).show();

                }

                break;

            case OFFLINE_TRANSLATOR:
                Intent intent3 = new Intent(this, OfflineTranslationActivity.class);
                startActivity(intent3);
                break;
            default:
                break;
        }
    }

    /**
     * The positive button stores false under CLIPBOARD_PREF_KEY and saves right away, while the
     * negative button only refreshes the rows. The two button labels come from numeric resource
     * ids.
     */
    @Override
    public void onClipboardLookupChanged() {

        DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        DictBoxApp.putPreference(AppConstants.CLIPBOARD_PREF_KEY, false);
                        try {
                            DictBoxApp.savePreferences();
                        } catch (Exception e) {
                            Log.e("", "err");
                        }
                        break;
                }
            }
        };

        new AlertDialog.Builder(this).setTitle("Permit app to utilize Clipboard Data")
            .setMessage(getString(R.string.clipboard_lookup_message))
            .setPositiveButton(getString(2131820603), dialoglistener)
            .setNegativeButton(getString(2131820688), dialoglistener)
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 105, used by onWordOverlayChanged, is handled, and other codes are
        // ignored. If the permission was granted, dictionaries are reloaded.
        if (requestCode == 105) {
            if (DictBoxApp.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DictionaryLookup.getInstance().reloadDicts();
            } else if (Build.VERSION.SDK_INT >= 23 && !PermissionRationaleChecker.shouldShowRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Set before leaving so onResume, on return, retries creating the
                                // data directory now that the permission may be granted.
                                returningFromSettings = true;
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this).setMessage(getString(R.string.word_overlay_message))
                    .setPositiveButton(getString(R.string.okay), dialoglistener)
                    .setCancelable(true)
                    .show();

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back and is reported as handled. Any other item goes to
        // the superclass.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The three static helpers let anonymous listeners reach private instance methods through an
     * explicit activity reference.
     */
    static void callRequestPermission(PreferenceActivity preferenceActivity, String permission, int i) {
        preferenceActivity.requestPermission(permission, i);
    }

    static void callReloadList(PreferenceActivity preferenceActivity) {
        preferenceActivity.reloadList();
    }

    static void callRestartApp(PreferenceActivity preferenceActivity) {
        preferenceActivity.restartApp();
    }

    @Override
    public void onItemCopied(SortOption sortOption) {

    }

    @Override
    public void onItemSelected(SortOption sortOption) {
        // Options whose type is 5 are ignored. Any other option's key is put into the in-memory
        // preferences JSON and written to storage by savePreferences in onStop.
        if (sortOption.type != 5) {
            try {
                DictBoxApp.getPreferencesJson().put(AppConstants.SORT_PREF_KEY, sortOption.listName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemQueried(SortOption sortOption, String query) {

    }

    @Override
    public void onDismissed(String tag) {

    }

    /**
     * Runs on every return to this screen. Quick-translate is switched off in the adapter and the
     * rows redraw. The data-directory setup is retried only after the app-details screen was
     * opened, and the flag is cleared so the retry happens once per visit.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.toggleQuickTranslate(false);
            adapter.notifyDataSetChanged();
        }

        if (returningFromSettings) {
            ensureCacheDirectory();
        }
        returningFromSettings = false;
    }

    /**
     * The toast uses the display name that LanguageItem builds from the code. The code is stored
     * under LANGUAGE_PREF_KEY and the rows are rebuilt.
     */
    @Override
    public void onLanguageSelected(String language) {
        Toast.makeText(this, "Switched to " + new LanguageItem(language).name, Toast.LENGTH_SHORT).show();
        DictBoxApp.putPreference(AppConstants.LANGUAGE_PREF_KEY, language);
        reloadList();
    }

    @Override
    public void onWordOverlayChanged() {
        // Uses request code 105 so the result is routed to the write-storage branch of
        // onRequestPermissionsResult.
        requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, 105, getString(R.string.word_overlay_message));
    }

    /**
     * Writes out every choice the dialogs above only put in memory. A save failure is logged and
     * otherwise ignored.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            DictBoxApp.savePreferences();
        } catch (Exception e) {
            Log.e("", "err");
        }
    }
}
