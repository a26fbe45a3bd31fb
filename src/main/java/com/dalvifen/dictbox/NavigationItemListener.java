/*
 * Turns a tap on a navigation-drawer row into an app action by switching on the row id passed as
 * l. Most rows call a MainActivity method or start another activity. The tapped view's tag is read
 * only for promoted-app rows, where it supplies the link to open.
 */
package com.dalvifen.dictbox;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dalvifen.dictbox.activity.AccountActivity;
import com.dalvifen.dictbox.activity.DownloadDictsPackActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.RelatedAppActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;

import drawer.DrawerMenuItem;

/**
 * Runs the action of a tapped navigation-drawer row (ids as built by MainActivity.buildDrawerMenu).
 * Rows without a screen in the app (help, shortcuts, file browser, Anki reader, Facebook page)
 * and rows with id -1 do nothing.
 */
public class NavigationItemListener implements GoogleNavigationDrawer.OnNavigationSectionSelected {
    private final MainActivity activity;

    public NavigationItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSectionSelected(View v, int i, long l) {
        // item is null when there is no view or its tag is not a DrawerMenuItem; only the
        // promoted-app case reads it, and it then does nothing.
        DrawerMenuItem item = v != null && v.getTag() instanceof DrawerMenuItem ? (DrawerMenuItem) v.getTag() : null;
        // The switch uses the row id l, narrowed to int, not the position i; any id not listed
        // reaches default and is ignored.
        switch ((int) l) {
            case 2: // ABOUT
                // The dialog shows the version text built by MainActivity; the OK button has no
                // listener, so it only dismisses the dialog.
                new AlertDialog.Builder(activity).setTitle(R.string.ABOUT)
                        .setMessage(MainActivity.callBuildVersionInfo(activity))
                        .setPositiveButton(android.R.string.ok, null).show();
                break;
            case 3: // GET_DICTIONARY
                activity.onManageDictionaries();
                break;
            case 4: // PRONUNCIATION_OPTION
                activity.onSpeakerButtonClicked(null);
                break;
            case 5: // WORD_HISTORY
                activity.updateListMode(MainActivity.ListMode.HISTORY, true, true, true);
                break;
            case 6: // EXIT
                activity.finish();
                break;
            case 7: // SETTINGS
                activity.startActivity(new Intent(activity, PreferenceActivity.class));
                break;
            case 8: // promoted app
                if (item != null) {
                    String url = item.targetUrl != null && item.targetUrl.length() > 0
                            ? item.targetUrl : "market://details?id=" + item.bundleId;
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 9: // REMINDERS_OPTION
                activity.openWordReminder();
                break;
            case 10: // ANKI_BUILDER
                activity.openFlashCards();
                break;
            case 11: // MORE_HISTORY: buildDrawerMenu adds it after three promoted apps; it lists them all
                // The "db-more-apps" preference string is passed on as the MOREAPP extra, or null
                // when the preference is absent.
                activity.startActivity(new Intent(activity, RelatedAppActivity.class)
                        .putExtra("MOREAPP", DictBoxApp.getPreferencesOrEmpty().optString("db-more-apps", null)));
                break;
            case 12: // DOWNLOADS_MANAGER
                activity.startActivity(new Intent(activity, DownloadDictsPackActivity.class));
                break;
            case 16: // LOG_IN
                activity.startActivity(new Intent(activity, AccountActivity.class));
                break;
            case 17: // VOICE_TRANSLATOR
                activity.launchVoiceTranslator();
                break;
            case 20: // RATE_TO_UNLOCK
                MainActivity.callRequestReview(activity);
                break;
            case 22: // READ_DOCUMENT_OPTION
                activity.startActivity(new Intent(activity, WebBrowserActivity.class));
                break;
            case 27: // CONSENT_OPTIONS
                // No privacy options are shown when there is no consent helper, and the completion
                // callback ignores any form error.
                ConsentManager consent = MainActivity.getConsentHelper(activity);
                if (consent != null) {
                    consent.showPrivacyOptions(activity, formError -> { });
                }
                break;
            default:
                break;
        }
    }
}
