/*
 * Drives the dictionaries manager screens under Robolectric against a StandInServer that serves
 * the test's temporary folder. Its url() is stored as the app's server preference before each
 * test, and the server is stopped after each one. Tests build zips of StarDict files with zip(),
 * open activities, and click rows, switches and dialog buttons. They then wait on the
 * DictDownloadTask found by its URL and idle the main looper so results reach the main thread.
 * Outcomes are read through zebra(), which asks the shared DictionaryLookup which offline
 * dictionaries answer "zebra" and in what order, and through files on disk.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.ui.SettingsAdapter;

import com.dalvifen.dictbox.activity.DownloadDictsPackActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.model.MenuItem2;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/**
 * The dictionaries manager as reached from the main screen and the settings: the installed list
 * (enable, order, delete), the catalogue and the packs downloaded from the stand-in server, and
 * the external dictionaries folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DictsManagerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private StandInServer server;
    private DictionaryLookup lookup;

    @Before
    public void startAppAndServer() throws Exception {
        // The install must finish before the lookup singleton is taken, or its dictionary list
        // could still be changing.
        DictBoxApp.getInstance().offlineDictTask.get();
        idle();
        lookup = DictionaryLookup.getInstance();
        server = new StandInServer(temp.getRoot(), 0);
        // With this preference set, catalogue, pack and download requests go to the server started
        // above.
        DictBoxApp.putPreference(AppSettings.SERVER_URL_KEY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] ifo() {
        return new String[]{"sametypesequence=m", "sourcelang=en", "targetlang=en"};
    }

    /** A zip under the served folder holding one dictionary per id, each with "zebra" meaning "<id> zebra". */
    private void zip(String path, String... ids) throws Exception {
        // Each dictionary is first written as files into a fresh folder, then its three files are
        // copied into the zip under "dl/". Extraction therefore puts them in a dl subfolder of the
        // extra dictionaries path, as the catalogue test checks.
        File dir = temp.newFolder();
        File zip = new File(temp.getRoot(), path);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String id : ids) {
                StarDictFiles.write(dir, id, false, false, ifo(), "zebra", id + " zebra");
                for (String ext : new String[]{".ifo", ".idx", ".dict"}) {
                    out.putNextEntry(new ZipEntry("dl/" + id + ext));
                    out.write(Files.readAllBytes(new File(dir, id + ext).toPath()));
                }
            }
        }
    }

    /** Ids of the offline dictionaries whose meaning of "zebra" the main screen would show, in order. */
    private List<String> zebra() {
        List<String> ids = new ArrayList<>();
        for (Object section : lookup.search("zebra")) {
            // Same offline-only filter as sources() in the lookup test: read-only sources are
            // skipped.
            if (!((Section) section).source.isReadOnly()) {
                ids.add(((Section) section).source.l());
            }
        }
        return ids;
    }

    /**
     * Idling first lets pending fragment transactions commit before the content_frame fragment is
     * read.
     */
    private static Fragment shown(DictsManagerActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a list child, so any position
     * can be inspected. The view reflects the adapter's state at the moment of the call.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Presses the positive button of the most recent dialog, then idles so the confirmed action
     * completes.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * get() waits for the download's background work, and the idle then runs what the task posted
     * to the main thread.
     */
    private static void finish(DictDownloadTask task) throws Exception {
        task.get();
        idle();
    }

    @Test
    public void installedDictsAreDisabledReorderedAndDeletedFromTheMainScreenMenu() throws Exception {
        File extra = new File(DictionaryLookup.getExtraDictsPathFor(true));
        StarDictFiles.write(extra, "a_test", false, false, ifo(), "zebra", "A.");
        StarDictFiles.write(extra, "b_test", false, false, ifo(), "zebra", "B.");
        lookup.reloadDicts();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains any activities started on first launch, idling between them, so the next started
        // intent comes from the menu click.
        while (shadowOf(main).getNextStartedActivity() != null) {
            idle(); // a first-start screen
        }
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_dicts_manager));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<DictsManagerActivity> controller = Robolectric.buildActivity(DictsManagerActivity.class, intent).setup();
        DictsManagerActivity activity = controller.get();
        DictListFragment fragment = (DictListFragment) shown(activity);
        assertEquals(R.menu.dicts, activity.menuResId);
        DragSortListView list = fragment.listView;
        // The list holds one row per loaded dictionary, in lookup order. The indexes a and b are
        // therefore both list positions and lookup positions, and the expected zebra order follows
        // whichever is smaller.
        assertEquals(lookup.getDicts().size(), list.getAdapter().getCount());
        int a = lookup.getDicts().indexOf(lookup.findDictByName("a_test"));
        int b = lookup.getDicts().indexOf(lookup.findDictByName("b_test"));
        assertEquals(Arrays.asList(a < b ? "a_test" : "b_test", a < b ? "b_test" : "a_test"), zebra());

        SwitchCompat bSwitch = row(list, b).findViewById(R.id.dictSwitch);
        assertTrue(bSwitch.isChecked());
        // Turning a row's switch off disables that dictionary at once; the next search skips it
        // without any reload.
        bSwitch.setChecked(false);
        assertEquals(Arrays.asList("a_test"), zebra());
        bSwitch.setChecked(true);
        assertEquals(2, zebra().size());

        // Moving row b to position 0, as a drag would, changes the lookup order straight away, and
        // row 0's name tag becomes b_test.
        list.moveItem(b, 0);
        assertEquals(Arrays.asList("b_test", "a_test"), zebra());
        assertEquals("b_test", ((TextView) row(list, 0).findViewById(R.id.dictName)).getTag());
        controller.pause();
        // a is looked up again because the move shifted the positions.
        a = lookup.getDicts().indexOf(lookup.findDictByName("a_test"));
        row(list, a).findViewById(R.id.deleteBtn).performClick();
        // The confirmation must read "Delete the dictionary '<name>'?". Confirming removes
        // a_test.ifo, and the list shrinks along with the lookup.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches("Delete the dictionary '.+'\\?"));
        confirm();
        assertFalse(new File(extra, "a_test.ifo").exists());
        assertEquals(lookup.getDicts().size(), list.getAdapter().getCount());

        // After a restart only b_test answers, still in first place, so both the deletion and the
        // new order were stored.
        DictBoxApp.getInstance().onCreate(); // the next start
        lookup = DictionaryLookup.getInstance();
        assertEquals(Arrays.asList("b_test"), zebra());
        assertEquals(0, lookup.getDicts().indexOf(lookup.findDictByName("b_test")));
    }

    @Test
    public void catalogueDownloadsADictOfTheChosenLanguageAndReportsABadZip() throws Exception {
        // dicts/de holds one valid zip with two dictionaries and one plain text file named as a
        // zip, which must fail to extract.
        zip("dicts/de/de_test.zip", "de_test", "de2_test");
        Files.write(new File(temp.getRoot(), "dicts/de/de_zz.zip").toPath(), "not a zip".getBytes());
        Intent intent = new Intent(DictBoxApp.getInstance(), DictsManagerActivity.class)
                .putExtra("SHOW_AS", 2).putExtra("hide_ads", true);
        DictsManagerActivity activity = Robolectric.buildActivity(DictsManagerActivity.class, intent).setup().get();
        LanguagesFragment languages = (LanguagesFragment) shown(activity);
        languages.loadTask.get();
        idle();
        ListView langList = languages.getView().findViewById(R.id.listView);
        // Only "de" has archives on the server, so the languages list has a single row.
        assertEquals(1, langList.getAdapter().getCount());
        langList.performItemClick(row(langList, 0), 0, 0);

        DictsOfLangsFragment catalogue = (DictsOfLangsFragment) shown(activity);
        assertEquals("de", catalogue.langCode);
        catalogue.loadTask.get();
        idle();
        // There is one row per archive under dicts/de: row 0 is de_test and row 1 is the bad
        // de_zz.
        assertEquals(2, catalogue.listView.getAdapter().getCount());
        View row = row(catalogue.listView, 0);
        assertEquals("de_test", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.findViewById(R.id.btn).performClick();
        List<String> progress = new ArrayList<>(); // the row's button while the zip comes in
        // The listener is added after the click but before the wait. It records the row's button
        // text on each progress event, and the first recorded text must be a percentage or the
        // loading label.
        DictBoxApp.getInstance().addListener(new DictDownloadTask.DownloadListener() {
            public void onDownloadProgress(DictDownloadTask task, int value) {
                progress.add(((TextView) row(catalogue.listView, 0).findViewById(R.id.btn)).getText().toString());
            }

            public void onDownloadFinished(DictDownloadTask task, boolean succeeded) {
            }
        });
        // The running task is found by the archive's full URL; waiting on it and idling completes
        // the install.
        finish(DictBoxApp.getInstance().findRequestByUrl(server.url() + "/dicts/de/de_test.zip"));
        assertFalse(progress.isEmpty());
        assertTrue(progress.toString(), progress.get(0).matches("\\d+%") || progress.get(0).equals(activity.getString(R.string.dict_loading)));
        assertTrue(new File(DictionaryLookup.getExtraDictsPathFor(true), "dl/de_test.ifo").exists());
        assertTrue(zebra().contains("de_test"));
        // Once installed, the same row's button reads as delete.
        assertEquals(activity.getString(R.string.dict_delete),
                ((TextView) row(catalogue.listView, 0).findViewById(R.id.btn)).getText().toString());
        View delete = row(catalogue.listView, 0).findViewById(R.id.btn);
        // The button is clicked twice before confirming. The empty zebra() result afterwards shows
        // that de2_test, from the same zip, is removed along with de_test.
        delete.performClick(); // delete, then confirm
        delete.performClick();
        confirm();
        assertTrue(zebra().isEmpty()); // every dictionary of the download

        // The files directory is listed before and after the de_zz download, so any leftover
        // partial file would fail the final check. The error shown is the generic network message.
        String[] before = new File(DictBoxApp.getFilesDirPath()).list();
        row(catalogue.listView, 1).findViewById(R.id.btn).performClick();
        finish(DictBoxApp.getInstance().findRequestByUrl(server.url() + "/dicts/de/de_zz.zip"));
        assertEquals(activity.getString(R.string.network_error_try_again),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Arrays.asList(before), Arrays.asList(new File(DictBoxApp.getFilesDirPath()).list()));
    }

    @Test
    public void packScreenListsPacksAndInstallsOne() throws Exception {
        zip("packs/en/en_pack.zip", "p1_test", "p2_test");
        DownloadDictsPackActivity activity = Robolectric.buildActivity(DownloadDictsPackActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The pack list loads asynchronously. This polls up to 250 times with 20 ms sleeps, about
        // 5 seconds, idling each time so the adapter can be set on the main thread.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        View row = row(list, 0);
        assertEquals("en_pack", ((TextView) row.findViewById(R.id.pack_title)).getText().toString());
        row.findViewById(R.id.btn_install).performClick();
        finish(DictBoxApp.getInstance().findRequestByUrl(server.url() + "/packs/en/en_pack.zip"));
        assertTrue(zebra().containsAll(Arrays.asList("p1_test", "p2_test")));
        // After a pack installs, the pack screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalDictsSwitchAsksForStorageAndLoadsTheFolder() throws Exception {
        StarDictFiles.write(new File(DictBoxApp.getBaseDataDir()), "ext_test", false, false, ifo(), "zebra", "E.");
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        int position = 0;
        // Finds the EXTERNAL_DICTS row by its type rather than a fixed position, so reordered
        // settings rows do not break the test.
        while (((MenuItem2) list.getAdapter().getItem(position)).adapterType != SettingsAdapter.SettingType.EXTERNAL_DICTS) {
            position++;
        }
        ((SwitchCompat) row(list, position).findViewById(R.id.switchView)).setChecked(true);
        // Turning the switch on requests permission with request code 105, and the test echoes
        // that same code back below.
        assertEquals(105, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)); // declared, so a device can grant it

        // The permission is granted on the application before the result arrives, with grant
        // result 0 (PackageManager.PERMISSION_GRANTED). The activity then loads the base data
        // folder, so ext_test answers.
        shadowOf(DictBoxApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(105, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(zebra().contains("ext_test"));
    }

    @Test
    public void aDownloadFromADownServerInstallsNothing() throws Exception {
        // The URL is built while the server is still up; after stop(), the download cannot
        // connect.
        String url = server.url() + "/dicts/en/gone.zip";
        server.stop();
        String[] before = new File(DictBoxApp.getFilesDirPath()).list();
        DictBoxApp.getInstance().loadDictionaryDownload(url, false);
        DictDownloadTask task = DictBoxApp.getInstance().findRequestByUrl(url);
        assertFalse(task.get());
        idle();
        // Once the failed task has finished and the looper is idle, it is no longer registered
        // under its URL.
        assertEquals(null, DictBoxApp.getInstance().findRequestByUrl(url));
        // Nothing is left behind in the files directory.
        assertEquals(Arrays.asList(before), Arrays.asList(new File(DictBoxApp.getFilesDirPath()).list()));
    }
}
