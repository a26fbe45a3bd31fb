/*
 * Drives the settings screen, the main screen, the upgrade screen, the related-apps screen and the
 * in-house popup under Robolectric, then checks what each action leaves in saved preferences, in
 * the DictBoxApp singleton and in the views. The billing store cannot be made paid through the
 * app, so setPaid flips its private purchased field by reflection, and the @After hook sets it
 * back to unpaid. startMain builds MainActivity and polls while the app's offlineDictTask is still
 * set. Several tests first wait on that task's future and then call DictBoxApp.onCreate again, so
 * the app reads back what was saved. Drawer entries are identified by their DrawerMenuItem ids,
 * read from the drawer's last child list.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import app.ui.SettingsAdapter;
import billing.PurchaseStore;
import com.dalvifen.dictbox.activity.InHouseAdsActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.RelatedAppActivity;
import com.dalvifen.dictbox.model.MenuItem2;
import com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity;
import com.google.android.play.core.review.testing.FakeReviewManager;

import drawer.DrawerMenuItem;
import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/** Settings, the premium path, ads/consent/review stand-ins and the promotion screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPremiumTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards; the promoted-apps test serves
     * its config file and picture from it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Test code only: the billing stand-in has no path that makes it paid. */
    static void setPaid(boolean paid) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, so the test fails
        // instead of quietly staying unpaid; setAccessible is needed because the field is private.
        java.lang.reflect.Field f = PurchaseStore.class.getDeclaredField("purchased");
        f.setAccessible(true);
        // The flag is set on the singleton returned by getInstance, so every later
        // DictBoxApp.isPremium check in the same run sees it.
        f.set(PurchaseStore.getInstance(), paid);
    }

    @After
    public void unpaid() throws Exception {
        // Runs after every test, including failed ones, so a test that called setPaid(true) does
        // not leave the next test paid.
        setPaid(false);
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper; work posted with a delay further in
        // the future stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Allows at most 200 rounds of 20 ms, about four seconds, while offlineDictTask is set.
        // Each round idles the main looper so work the task posts back can run. If the task is
        // still set after the last round, the method goes on without failing.
        for (int i = 0; i < 200 && DictBoxApp.getInstance().offlineDictTask != null; i++) {
            Thread.sleep(20);
            idle();
        }
        // A final idle runs anything the last round queued before the activity is returned.
        idle();
        return activity;
    }

    /**
     * Returns a newly built view for the first row whose MenuItem2 has the given adapterType, made
     * by getView with no convertView; an absent type fails with AssertionError naming it.
     */
    static View settingRow(PreferenceActivity settings, SettingsAdapter.SettingType type) {
        ListView rows = settings.findViewById(R.id.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Clicks on the returned view go to the same adapter that backs the list, so they
            // change the real settings.
            if (((MenuItem2) rows.getAdapter().getItem(i)).adapterType == type) return rows.getAdapter().getView(i, null, rows);
        }
        throw new AssertionError(type + " row missing");
    }

    /**
     * The menu list is taken as the drawer's last child; ids come back in adapter order, so tests
     * can check membership and count repeated ids.
     */
    private static List<Integer> drawerIds(MainActivity activity) {
        GoogleNavigationDrawer drawer = activity.findViewById(R.id.google_navigation_drawer);
        // A cast failure here means the drawer's last child is no longer the menu ListView.
        ListAdapter menu = ((ListView) drawer.getChildAt(drawer.getChildCount() - 1)).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) ids.add(((DrawerMenuItem) menu.getItem(i)).id);
        return ids;
    }

    @Test
    public void settingsRowsShowAndTheirChangesTakeEffectAndAreKept() throws Exception {
        org.robolectric.android.controller.ActivityController<PreferenceActivity> screen = Robolectric.buildActivity(PreferenceActivity.class).setup();
        PreferenceActivity settings = screen.get();
        ListView rows = settings.findViewById(R.id.listView);
        // The list must hold exactly 19 rows, and every row must build a non-null view.
        assertEquals(19, rows.getAdapter().getCount());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) assertTrue(rows.getAdapter().getView(i, null, rows) != null);
        // Each pair holds an adapterType name and the short class name of the screen its click
        // starts; a short name begins with a dot because it is relative to the app package.
        String[][] opens = {{"WORD_OVERLAY", ".activity.WordOverlaySettingActivity"}, {"MANAGEWEBDICTS", ".activity.ReOrderActivity"},
                {"OFFLINE_TRANSLATOR", ".activity.OfflineTranslationActivity"}};
        for (String[] row : opens) {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                // Clicks every row whose type name matches; after the scan, the next started
                // activity is compared with the expected screen.
                if (((MenuItem2) rows.getAdapter().getItem(i)).adapterType.name().equals(row[0])) rows.performItemClick(null, i, i);
            }
            assertEquals(row[1], shadowOf(settings).getNextStartedActivity().getComponent().getShortClassName());
        }

        // auto clipboard lookup asks first; allowing it turns it on
        ((SwitchCompat) settingRow(settings, SettingsAdapter.SettingType.AUTO_CLIPBOARD_LOOKUP).findViewById(R.id.switchView)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((SwitchCompat) settingRow(settings, SettingsAdapter.SettingType.WORDSUGGESTION).findViewById(R.id.switchView)).performClick();
        // The adapter itself is the seek bar listener. Reporting progress 4 as a user change is
        // expected to store a font size of 140, checked after the restart.
        SeekBar font = settingRow(settings, SettingsAdapter.SettingType.FONTSIZE).findViewById(R.id.listitem_seekbar);
        ((SeekBar.OnSeekBarChangeListener) rows.getAdapter()).onProgressChanged(font, 4, true);
        screen.pause().stop(); // leaving settings saves them

        // The task's future must be done before onCreate runs again, or a second start could
        // overlap the first.
        DictBoxApp.getInstance().offlineDictTask.get(); // the first start's install is over
        DictBoxApp.getInstance().onCreate(); // restart: what was chosen is kept
        assertTrue(((SwitchCompat) settingRow(Robolectric.buildActivity(PreferenceActivity.class).setup().get(),
                SettingsAdapter.SettingType.AUTO_CLIPBOARD_LOOKUP).findViewById(R.id.switchView)).isChecked());
        // Turning word suggestions off is stored as the presence of PREF_SUGGESTIONS_OFF, so has()
        // is checked rather than a value.
        assertTrue(DictBoxApp.getPreferencesJson().has(AppConstants.PREF_SUGGESTIONS_OFF));
        assertEquals(140, DictBoxApp.getPreferencesJson().getInt(AppConstants.PREF_FONT_SIZE));

        // takes effect: the main screen looks up the word on the clipboard
        ((ClipboardManager) DictBoxApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("w", "happy"));
        MainActivity main = startMain();
        // Advancing the main looper two seconds runs the delayed work that reads the clipboard
        // word into currentWord.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("happy", main.currentWord);
        // With integer arithmetic, 14 * 140 = 1960 and 1960 / 100 = 19, so the WebView's default
        // font size must be 19.
        assertEquals(14 * 140 / 100, main.mainWebView.getSettings().getDefaultFontSize()); // the default size at 140%
        assertEquals(1, WordListManager.getInstance().historyList.findWordByWord("happy").count); // one lookup, counted once
    }

    /**
     * Choosing a theme saves it and restarts the app, which ends the process with System.exit: here
     * a security manager turns that exit into an exception, so the test sees the restart.
     */
    @Test
    @SuppressWarnings("removal")
    public void themeChoiceIsSavedAppliedAndRestartsTheApp() throws Exception {
        // A fresh settings screen is used, so no state carries over from other tests' screens.
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((MenuItem2) rows.getAdapter().getItem(i)).adapterType == SettingsAdapter.SettingType.THEMES) rows.performItemClick(null, i, i);
        }
        // The row click only queues the chooser fragment's transaction; idling commits it so the
        // fragment can be found by its tag.
        idle();
        // The theme chooser is a DialogFragment tagged ListPopup; its list lives in the fragment's
        // dialog, not in the activity's views.
        ListView themes = ((androidx.fragment.app.DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("ListPopup")).getDialog().findViewById(R.id.list_view);
        // The replacement manager allows every permission check, so code outside exit still runs.
        // Only checkExit throws, which turns System.exit into a SecurityException that carries the
        // status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            themes.performItemClick(null, 2, 2); // Dark
            // Reached only if picking a theme returned without calling exit.
            throw new AssertionError("the app was not restarted");
        } catch (SecurityException exit) {
            // The process must end with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Clearing the manager in finally lets later tests and the JVM's own shutdown exit
            // normally, even when an assertion fails.
            System.setSecurityManager(null);
        }
        Intent restart = shadowOf(settings).getNextStartedActivity();
        // The restart intent must carry exactly NEW_TASK | CLEAR_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // Picking row 2 must already have set AppCompat's process-wide default night mode to
        // MODE_NIGHT_YES before exit was called.
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
        DictBoxApp.getInstance().offlineDictTask.get(); // the first start's install is over
        DictBoxApp.getInstance().onCreate(); // the new process reads the saved choice
        // getThemeMode returns the stored index 2, the row clicked above.
        assertEquals(2, AppSettings.getThemeMode(DictBoxApp.getInstance()));
        AppUtils.setTheme(DictBoxApp.getInstance(), 0); // later tests start with the system theme
    }

    @Test
    public void unpaidSeesAdsAndTheStoreRefusesThePurchaseOnlyATestMakesItPaid() throws Exception {
        MainActivity main = startMain();
        LinearLayout ads = main.findViewById(R.id.ad_container);
        // While unpaid, the ad container is shown with exactly one child, and the drawer offers
        // item 20.
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        assertTrue(drawerIds(main).contains(20));

        UpgradedToPremiumActivity upgrade = Robolectric.buildActivity(UpgradedToPremiumActivity.class).setup().get();
        // findButton returns the first Button in depth-first order under the content view; the
        // same button is clicked twice below.
        Button buy = findButton((android.view.ViewGroup) upgrade.findViewById(android.R.id.content));
        // Unpaid, the click leaves the upgrade screen open and isPremium false, because the store
        // refuses the purchase.
        buy.performClick();
        assertFalse(upgrade.isFinishing());
        assertFalse(DictBoxApp.isPremium());

        // With purchased set, the same click ends the upgrade screen; idling runs the posted work
        // that reaches the open main screen.
        setPaid(true);
        buy.performClick();
        idle();
        assertTrue(upgrade.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility()); // REMOVE_ADS reached the open main screen
        MainActivity paid = startMain();
        assertEquals(0, ((LinearLayout) paid.findViewById(R.id.ad_container)).getChildCount()); // no banner
        // A paid user no longer sees item 20 in the drawer.
        assertFalse(drawerIds(paid).contains(20));
    }

    /**
     * Depth-first search that returns the first Button it meets and null when the tree holds none.
     * A child group whose subtree has a Button is searched a second time to return the result.
     */
    private static Button findButton(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button) return (Button) v;
            if (v instanceof android.view.ViewGroup && findButton((android.view.ViewGroup) v) != null) return findButton((android.view.ViewGroup) v);
        }
        return null;
    }

    @Test
    public void consentIsObtainedAtStartPrivacyOptionsOpenFromTheDrawerAndReviewIsAsked() throws Exception {
        // The counter is stored before startMain so that start is counted as the next one.
        DictBoxApp.putSetting("start-count", 4); // the 5th start asks for a review
        MainActivity main = startMain();
        // The ads setup flag must be on once the main screen has started.
        assertTrue(DictBoxApp.getInstance().adsInitialized);
        List<Integer> ids = drawerIds(main);
        // The drawer must list item 27, whose position is used to select it below.
        assertTrue(ids.contains(27));
        // Calls the drawer listener as a click would, with the item's position and id and a null
        // drawer argument.
        new NavigationItemListener(main).onSectionSelected(null, ids.indexOf(27), 27);

        // One second of looper time, then an idle, lets the delayed rating request and its logging
        // run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idle();
        // The rating request must go through FakeReviewManager, so no real store dialog is
        // involved.
        assertTrue(main.reviewManager instanceof FakeReviewManager);
        // Robolectric's ShadowLog captures log lines by tag; at least one FirebaseAnalytics line
        // must start with the rating request's event name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("rateapp_request_started")));
    }

    /**
     * Takes the application's recorded started intents one at a time and returns the first whose
     * component is the given class. Intents it passes over are consumed and cannot be read again.
     * Returns null when the queue runs out without a match.
     */
    private static Intent nextStarted(Class<?> screen) {
        for (Intent next; (next = shadowOf(DictBoxApp.getInstance()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return next;
        }
        return null;
    }

    /**
     * The remote config fetched at the app's start holds the promoted apps: the drawer shows three of
     * them and a row to all of them (the related-apps screen), and the full ad is the in-house popup.
     */
    @Test
    public void promotedAppsReachTheDrawerTheRelatedAppsScreenAndTheInHousePopup() throws Exception {
        // The served folder holds the remote config, the more-apps list and a picture, all written
        // below.
        File root = folder.newFolder("served");
        // Serves files from root over HTTP; server.url() is its base address, and the app is
        // pointed at it below.
        StandInServer server = new StandInServer(root, 0);
        try {
            // A 4x4 RGB PNG gives the fourth app a picture for the popup to load.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(root, "promo.png"));
            JSONArray apps = new JSONArray();
            // Four apps, App 1 to App 4, with bundle ids org.example.app1 to org.example.app4.
            for (int i = 1; i <= 4; i++) apps.put(new JSONObject().put("title", "App " + i).put("bundleid", "org.example.app" + i));
            // Index 3 is the fourth app; only it gets a targeturl and an imgurl, the imgurl
            // pointing at the served picture.
            apps.getJSONObject(3).put("targeturl", "https://example.org/app4").put("imgurl", server.url() + "/promo.png");
            new File(root, "dictboxapp").mkdirs();
            // The config is served at dictboxapp/appconfig_3.json under the server URL; it holds
            // the config version and the app list under db-more-apps.
            Files.write(new File(root, "dictboxapp/appconfig_3.json").toPath(),
                    new JSONObject().put("config-version", "1").put("db-more-apps", apps).toString().getBytes(StandardCharsets.UTF_8));
            // The server URL is saved to disk as well, so the onCreate below reads it.
            DictBoxApp.putPreference(AppSettings.SERVER_URL_KEY, server.url());
            DictBoxApp.savePreferences();
            // The earlier start's task must be finished before its field is cleared and onCreate
            // is run again.
            DictBoxApp.getInstance().offlineDictTask.get(); // the first start's install is over
            idle();
            DictBoxApp.getInstance().offlineDictTask = null; // as in the new process
            DictBoxApp.getInstance().onCreate(); // the app starts and fetches its remote config
            // Polls up to about four seconds for the fetched config to contain db-more-apps.
            for (int i = 0; i < 200 && !DictBoxApp.getRemoteConfig().has("db-more-apps"); i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(4, DictBoxApp.getRemoteConfig().getJSONArray("db-more-apps").length());

            MainActivity main = startMain();
            // Waits until the drawer shows item 11, the row that leads to all the apps.
            for (int i = 0; i < 200 && !drawerIds(main).contains(11); i++) {
                Thread.sleep(20);
                idle();
            }
            List<Integer> ids = drawerIds(main);
            // Three drawer rows share id 8, one per promoted app shown, out of the four apps in
            // the config.
            assertEquals(3, ids.stream().filter(id -> id == 8).count());
            GoogleNavigationDrawer drawer = main.findViewById(R.id.google_navigation_drawer);
            ListView menu = (ListView) drawer.getChildAt(drawer.getChildCount() - 1);
            int promo = ids.indexOf(8);
            menu.performItemClick(menu.getAdapter().getView(promo, null, menu), promo, 8);
            assertEquals("market://details?id=org.example.app1", shadowOf(main).getNextStartedActivity().getDataString());

            menu.performItemClick(null, ids.indexOf(11), 11);
            // The related-apps screen is built from the intent the drawer click started, so it
            // gets the apps passed in.
            RelatedAppActivity related = Robolectric.buildActivity(RelatedAppActivity.class, nextStarted(RelatedAppActivity.class)).setup().get();
            ListView list = related.findViewById(R.id.listView);
            assertEquals(4, list.getAdapter().getCount());
            // Row 3 is App 4, so its targeturl opens instead of a store link.
            list.performItemClick(null, 3, 3);
            assertEquals("https://example.org/app4", shadowOf(related).getNextStartedActivity().getDataString());

            // five lookups bring the full ad: the popup of the app with a picture
            main.currentWord = "happy";
            // The same word is looked up five times to reach the full-ad count.
            for (int i = 0; i < 5; i++) main.loadWord(false, false);
            Intent popupIntent = null;
            // Polls up to about four seconds for the popup's start; nextStarted throws away any
            // other intents it passes.
            for (int i = 0; i < 200 && popupIntent == null; i++) {
                Thread.sleep(20);
                idle();
                popupIntent = nextStarted(InHouseAdsActivity.class);
            }
            InHouseAdsActivity popup = Robolectric.buildActivity(InHouseAdsActivity.class, popupIntent).setup().get();
            // The served picture must have been loaded into the popup's image view.
            assertTrue(((android.widget.ImageView) popup.findViewById(R.id.imageView)).getDrawable() != null);
            popup.findViewById(R.id.imageView).performClick();
            assertEquals("https://example.org/app4", shadowOf(popup).getNextStartedActivity().getDataString());
            // Tapping the picture opens App 4's targeturl and closes the popup.
            assertTrue(popup.isFinishing());

            // without the apps passed in, the related-apps screen asks the server
            Files.write(new File(root, "dictboxapp/more_apps.json").toPath(), apps.toString().getBytes(StandardCharsets.UTF_8));
            // Built with no intent, the screen fetches dictboxapp/more_apps.json from the server,
            // and its adapter stays null until the answer arrives.
            list = Robolectric.buildActivity(RelatedAppActivity.class).setup().get().findViewById(R.id.listView);
            for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(4, list.getAdapter().getCount());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void aFullAdComesEveryFifthActionForUnpaidAndNeverForPaid() throws Exception {
        DictBoxApp app = DictBoxApp.getInstance();
        app.showFullAd(true); // a forced ad starts the count again
        // The count after the forced ad is the baseline for both checks below.
        int shown = app.fullAdsShown;
        // After the forced ad restarts the count, nine actions, each followed by a show attempt,
        // give exactly one more ad: the fifth action shows it, and the ninth does not reach the
        // tenth.
        for (int i = 0; i < 9; i++) {
            DictBoxApp.incrementAdActionCount();
            app.showFullAdFromActivity(null);
        }
        assertEquals(shown + 1, app.fullAdsShown);
        // Once paid, ten actions with forced ads add nothing, so the total stays at the baseline
        // plus one.
        setPaid(true);
        for (int i = 0; i < 10; i++) {
            DictBoxApp.incrementAdActionCount();
            app.showFullAd(true);
        }
        assertEquals(shown + 1, app.fullAdsShown);
    }

    @Test
    public void reviewPeriodIsFifteenStartsUnpaidAndFortyFivePaid() throws Exception {
        DictBoxApp.putSetting("start-count", 19);
        // start-count is stored as 19, so this start counts as the 20th.
        MainActivity free = startMain(); // 20th start: (20 + 10) % 15 == 0
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A non-null reviewManager shows that the rating request was prepared on this start.
        assertTrue(free.reviewManager != null);

        setPaid(true);
        // The counter is set back to 19 because the unpaid start above raised it.
        DictBoxApp.putSetting("start-count", 19);
        MainActivity paid = startMain(); // 20th start is not a 45-period prompt
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The paid 20th start must leave reviewManager null.
        assertEquals(null, paid.reviewManager);
    }
}
