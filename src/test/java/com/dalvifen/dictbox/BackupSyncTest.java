/*
 * Drives the word-list backup screens under Robolectric and checks Firebase database syncing, the
 * premium gate, and Dropbox backup, restore and import. Each test first writes a local server's
 * address into the app settings. Tests start from the word lists screen and build each started
 * activity from its recorded intent. They poll with waitFor because results arrive from other
 * threads and from the main looper. The paid flag and the Dropbox sign-in result are static, so
 * tearDown resets both after every test.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.DropboxListActivity;
import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

import app.bookmarks.BackupDialog;
import billing.PurchaseStore;
import server.StandInServer;

/** Cloud sync with sign-in, premium gate, Dropbox backup / restore / import. */
@RunWith(RobolectricTestRunner.class)
public class BackupSyncTest {
    /**
     * Its root holds the server's files and the dropbox folder, and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private File dropbox;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(tmp.getRoot(), 0);
        // Tests place files here for the Dropbox screens to list, and look here for uploaded
        // backups.
        dropbox = new File(tmp.getRoot(), "dropbox");
        // Saved before any screen is built, so the app reads the local server's address.
        DictBoxApp.putPreference(AppSettings.SERVER_URL_KEY, server.url());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Both are static and would otherwise carry a paid state or a Dropbox sign-in result into
        // the next test.
        setPaid(false);
        AuthActivity.result = null;
    }

    /** The billing stand-in answers unpaid; only a test turns it paid. */
    private static void setPaid(boolean paid) throws Exception {
        // Sets the private purchased field of the PurchaseStore singleton by reflection; if that
        // field is renamed, getDeclaredField throws and every caller fails.
        java.lang.reflect.Field f = PurchaseStore.class.getDeclaredField("purchased");
        f.setAccessible(true);
        f.set(PurchaseStore.getInstance(), paid);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Runs up to 300 rounds. Each sleeps 10 ms of real time for background threads, then runs
        // the main looper 500 ms ahead for posted and delayed callbacks. That is about 3 s real
        // and 150 s of looper time before the final assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty, so polling conditions can call this
            // before an upload exists.
            return "";
        }
    }

    private static Object stored(String path) {
        // The one-element array lets the anonymous listener hand the value out; it stays null when
        // nothing is stored or the callback has not run once the looper idles.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { value[0] = s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    private static Map<String, Object> remoteWord(String word, String list) {
        // Copied into a HashMap because Map.of is immutable and callers add or replace keys;
        // added-to names only another device, and the timestamp is fixed.
        Map<String, Object> m = new HashMap<>(Map.of("word", word, "list", list, "timestamp", 1500000000L));
        m.put("added-to", Map.of("otherdevice", true));
        return m;
    }

    private static BookmarkActivity lists() {
        return Robolectric.buildActivity(BookmarkActivity.class).setup().get();
    }

    /** Opens the cloud backup screen from the word lists menu and signs in the one local Google account. */
    private static BackupSyncActivity signedIn(String email) throws Exception {
        BookmarkActivity lists = lists();
        // The backup menu item only starts BackupSyncActivity; the screen is built from that
        // recorded intent so its extras match.
        lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup));
        BackupSyncActivity sync = Robolectric.buildActivity(BackupSyncActivity.class, shadowOf(lists).getNextStartedActivity()).setup().get();
        ((android.view.ViewGroup) sync.findViewById(R.id.btnLogin)).getChildAt(0).performClick();
        // The login button is a view group, and its first child takes the click. Other activities
        // may be started for result first, so intents are skipped until one targets
        // SignInHubActivity.
        Intent signIn;
        do {
            signIn = shadowOf(sync).getNextStartedActivityForResult().intent;
        } while (signIn.getComponent() == null || !signIn.getComponent().getClassName().endsWith("SignInHubActivity"));
        // the sign-in stand-in answers with the device's Google account
        AccountManager accounts = AccountManager.get(sync);
        // Added before the sign-in hub is built, so the hub has this Google account to return.
        shadowOf(accounts).addAccount(new Account(email, "com.google"));
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        // Hands the hub's result code and intent back as the sign-in result; idling lets the
        // sign-in callbacks finish before the saved uid is checked.
        shadowOf(sync).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(email, FirebaseManager.getInstance().getSavedUid());
        return sync;
    }

    @Test
    public void syncSendsListChangesAndTakesOtherDevicesChanges() throws Exception {
        // Paid first: when unpaid, the backup switch falls back off, as the next test shows.
        setPaid(true);
        BackupSyncActivity sync = signedIn("ann@example.com");
        ((SwitchCompat) sync.findViewById(R.id.switch_backup)).setChecked(true);
        // Each word is stored under words/, then the encoded account, then a key made of the list
        // name, two underscores and the word.
        final String words = "words/" + FirebaseManager.encodeKey("ann@example.com") + "/";
        final WordList list = WordListManager.getInstance().getOrCreateList("Travel");

        list.recordLookup("harbor");
        waitFor(() -> stored(words + "Travel__harbor") != null);
        // A second lookup of the same word must update the stored entry, whose count, read back as
        // a Long, must become 2.
        list.recordLookup("harbor");
        // sent as a remove then an add of the moved entry
        waitFor(() -> stored(words + "Travel__harbor") != null && Long.valueOf(2).equals(((Map) stored(words + "Travel__harbor")).get("count")));
        FirebaseDatabase.getInstance().getReference().child(words + "Travel__ship").setValue(remoteWord("ship", "Travel"));
        // Its added-to names this device's own syncer id, so the app treats it as an echo of its
        // own change and does not add boat locally.
        Map<String, Object> echo = remoteWord("boat", "Travel"); // this device's own word, coming back at once
        echo.put("added-to", Map.of(FirebaseManager.getInstance().getSyncerId(), true));
        FirebaseDatabase.getInstance().getReference().child(words + "Travel__boat").setValue(echo);
        waitFor(() -> list.containsWord("ship"));
        // the other device's word is applied once and marked as seen here, not sent back as a new add
        waitFor(() -> ((Map) ((Map) stored(words + "Travel__ship")).get("added-to")).size() == 2);
        // added-to for ship grows to two devices once this device has applied it; the count of 2
        // is harbor and ship, with boat left out.
        assertEquals(2, list.getWordCount());

        // Removal works both ways: a local removal deletes the stored entry, and a deleted stored
        // entry removes the local word.
        list.removeWordAndNotify("harbor", false);
        waitFor(() -> stored(words + "Travel__harbor") == null);
        FirebaseDatabase.getInstance().getReference().child(words + "Travel__ship").removeValue(null);
        waitFor(() -> !list.containsWord("ship"));

        // Signing out clears the sign-in and shows the login button again.
        sync.findViewById(R.id.btnLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FirebaseManager.getInstance().isSignedIn());
        assertEquals(android.view.View.VISIBLE, sync.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void autoBackupAndRestoreAskUnpaidUsersToUpgradeAndRestoreForPaidOnes() throws Exception {
        BackupSyncActivity sync = signedIn("bo@example.com");
        SwitchCompat autoBackup = sync.findViewById(R.id.switch_backup);
        // Unpaid, switching auto backup on is undone at once and an upgrade dialog explains why.
        autoBackup.setChecked(true);
        assertFalse(autoBackup.isChecked());
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sync.getString(R.string.backup_upgrade_message), shadowOf(upgrade).getMessage().toString());
        upgrade.dismiss();
        // Restore is gated too: the click only shows a dialog, and no kite reaches the local Cloud
        // list.
        sync.findViewById(R.id.btnSync).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(WordListManager.getInstance().getOrCreateList("Cloud").containsWord("kite"));

        setPaid(true);
        // Once paid, the same click restores the stored kite into the Cloud list; restoring turns
        // false when the restore has ended.
        FirebaseDatabase.getInstance().getReference().child("words/" + FirebaseManager.encodeKey("bo@example.com") + "/Cloud__kite")
                .setValue(remoteWord("kite", "Cloud"));
        sync.findViewById(R.id.btnSync).performClick();
        waitFor(() -> !FirebaseManager.getInstance().restoring);
        assertTrue(WordListManager.getInstance().getOrCreateList("Cloud").containsWord("kite"));
        sync.findViewById(R.id.btnLogout).performClick();
    }

    @Test
    public void dropboxBackupLinksThenBacksUpNowAndOnSchedule() throws Exception {
        WordList verbs = WordListManager.getInstance().getOrCreateList("Verbs");
        // A saved list holding swim gives the backup file content that can be checked.
        verbs.recordLookup("swim");
        verbs.saveToFile(true);
        DictBoxApp.putPreference("NUMBER_DAY_BACKUP_SCHEDULE", AppConstants.MAX_SCHEDULE_DAYS - 1);
        ActivityController<BookmarkActivity> controller = Robolectric.buildActivity(BookmarkActivity.class).setup();
        BookmarkActivity lists = controller.get();
        lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_dropbox_backup));
        shadowOf(Looper.getMainLooper()).idle();
        BackupDialog dialog = (BackupDialog) lists.getSupportFragmentManager().findFragmentByTag("BackupDialog");
        // Starting one below the maximum, three increments would overshoot by two, so the equality
        // shows the interval stops at MAX_SCHEDULE_DAYS.
        for (int i = 0; i < 3; i++) dialog.getView().findViewById(R.id.incrButton).performClick();
        assertEquals(AppConstants.MAX_SCHEDULE_DAYS, BackupDialog.getBackupIntervalDays());
        ((SwitchCompat) dialog.getView().findViewById(R.id.backupSwitch)).setChecked(true);
        // With no Dropbox token yet, confirming starts Dropbox's AuthActivity to link the account.
        dialog.getView().findViewById(R.id.btnConfirm).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(lists).getNextStartedActivity().getComponent().getClassName());

        // what Dropbox sign-in hands back to its AuthActivity
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "dbx-token")
                .putExtra("UID", "7").putExtra("CONSUMER_KEY", "dictbox");
        // Pausing and resuming makes the lists screen read the sign-in result on resume, which
        // leads to the first backup.
        controller.pause().resume();
        // An upload may appear before it is fully written, so the wait checks for swim in the file
        // and for a recorded backup time.
        final File backups = new File(dropbox, "autobackup");
        // the upload may still be being written when the file appears, and its time is recorded after it
        waitFor(() -> backups.list() != null && backups.list().length == 1 && text(backups.listFiles()[0]).contains("\"swim\"")
                && DictBoxApp.getPreferencesJson().optLong("LAST_BACKUP_TIME", 0) > 0);
        assertTrue(BackupDialog.isBackupEnabled());

        // on schedule: nothing before the interval has passed, a backup once it has
        for (File f : backups.listFiles()) f.delete();
        // Right after a backup nothing is due, so with the folder emptied no new file may appear.
        DictBoxApp.getInstance().backupIfDue();
        // Gives a backup that must not happen time to show up before the folder is checked.
        Thread.sleep(200);
        assertEquals(0, backups.list().length);
        // Moves the last backup one day past the interval: with a 7-day interval that is 8 ×
        // 86400000 ms earlier, so a backup is due.
        DictBoxApp.putPreference("LAST_BACKUP_TIME", System.currentTimeMillis() - (BackupDialog.getBackupIntervalDays() + 1) * 86400000L);
        DictBoxApp.getInstance().backupIfDue();
        waitFor(() -> backups.list().length == 1);
    }

    /** Picks a file of the listed Dropbox folder and says OK. */
    private static void pick(Activity screen, int position) throws Exception {
        // Waits until the folder listing has loaded, clicks the row and confirms the dialog that
        // follows.
        final ListView listView = screen.findViewById(R.id.listView1);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        listView.performItemClick(listView.getChildAt(position), position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void dropboxRestoreMergesBackedUpListsIntoLocalOnes() throws Exception {
        // A saved token skips the linking step.
        DictBoxApp.putPreference("DROPBOX_TOKEN_V2", "dbx-token");
        // Trips already holds ship and the backup holds port and ship, so a merge must give two
        // words, not three, and a single Trips list.
        final WordList travel = WordListManager.getInstance().getOrCreateList("Trips");
        travel.recordLookup("ship");
        new File(dropbox, "autobackup").mkdirs();
        Files.write(new File(dropbox, "autobackup/Backup.json").toPath(), ("{\"lists\":[{\"file-name\":\"Trips\",\"name\":\"Trips\","
                + "\"list\":[{\"word\":\"port\"},{\"word\":\"ship\"}]},{\"file-name\":\"Notes\",\"name\":\"Notes\","
                + "\"list\":[{\"word\":\"owl\",\"notes\":\"hoots\"}]}]}").getBytes(StandardCharsets.UTF_8));
        BookmarkActivity lists = lists();
        lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_dropbox_backup));
        shadowOf(Looper.getMainLooper()).idle();
        ((BackupDialog) lists.getSupportFragmentManager().findFragmentByTag("BackupDialog")).getView().findViewById(R.id.btnCancel).performClick();
        // Cancel in the backup dialog opens the Dropbox list in restore mode, marked by the
        // RESTORE_WORDLIST extra.
        Intent restoreMode = shadowOf(lists).getNextStartedActivity();
        assertTrue(restoreMode.getBooleanExtra("RESTORE_WORDLIST", false));
        pick(Robolectric.buildActivity(DropboxListActivity.class, restoreMode).setup().get(), 0);
        waitFor(() -> travel.containsWord("port"));
        assertEquals(2, travel.getWordCount());
        // The owl note from the backup must come back through the notes list, read here with
        // getUpdatedAt.
        assertEquals("hoots", WordListManager.getInstance().notesList.findWord("owl", true).getUpdatedAt());
        assertEquals(1, WordListManager.getInstance().getWordListInfo().stream()
                .filter(o -> ((com.dalvifen.dictbox.model.SortOption) o).listName.equals("Trips")).count());
    }

    @Test
    public void dropboxImportMakesTextFileANewListWithNotes() throws Exception {
        DictBoxApp.putPreference("DROPBOX_TOKEN_V2", "dbx-token");
        new File(dropbox, "exports").mkdirs();
        // Each line is a word, optionally followed by a tab and its note; the new list is named
        // after the file's base name.
        Files.write(new File(dropbox, "exports/Birds.txt").toPath(), "wren\tsmall\nrobin\n".getBytes(StandardCharsets.UTF_8));
        BookmarkActivity lists = lists();
        lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_dropbox_import));
        pick(Robolectric.buildActivity(DropboxListActivity.class, shadowOf(lists).getNextStartedActivity()).setup().get(), 0);
        waitFor(() -> WordListManager.getInstance().findList("Birds") != null);
        WordList birds = WordListManager.getInstance().findList("Birds");
        assertTrue(birds.containsWord("wren") && birds.containsWord("robin"));
        assertEquals("small", WordListManager.getInstance().notesList.findWord("wren", true).getUpdatedAt());
        // robin has no note, so no notes entry is made for it.
        assertNull(WordListManager.getInstance().notesList.findWord("robin", true));
    }

    @Test
    public void keysAreEncodedAsDatabasePathSegments() {
        // Spaces, slashes, dots, # and $ are percent-encoded, since Firebase keys may not hold . #
        // $ [ ] or /. The é becomes its two UTF-8 bytes, %C3%A9, while @ stays.
        assertEquals("My%20List", FirebaseManager.encodeKey("My List"));
        assertEquals("and%2For", FirebaseManager.encodeKey("and/or"));
        assertEquals("ann@example%2Ecom", FirebaseManager.encodeKey("ann@example.com"));
        assertEquals("caf%C3%A9%23%24", FirebaseManager.encodeKey("café#$"));
    }
}
