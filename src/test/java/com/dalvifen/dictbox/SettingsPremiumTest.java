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

/** Issue 14: settings, the premium path, ads/consent/review stand-ins and the promotion screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPremiumTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Test code only: the billing stand-in has no path that makes it paid. */
    private static void setPaid(boolean paid) throws Exception {
        java.lang.reflect.Field f = PurchaseStore.class.getDeclaredField("purchased");
        f.setAccessible(true);
        f.set(PurchaseStore.getInstance(), paid);
    }

    @After
    public void unpaid() throws Exception {
        setPaid(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 200 && DictBoxApp.getInstance().offlineDictTask != null; i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        return activity;
    }

    private static View settingRow(PreferenceActivity settings, SettingsAdapter.SettingType type) {
        ListView rows = settings.findViewById(R.id.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((MenuItem2) rows.getAdapter().getItem(i)).adapterType == type) return rows.getAdapter().getView(i, null, rows);
        }
        throw new AssertionError(type + " row missing");
    }

    private static List<Integer> drawerIds(MainActivity activity) {
        GoogleNavigationDrawer drawer = activity.findViewById(R.id.google_navigation_drawer);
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
        assertEquals(19, rows.getAdapter().getCount());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) assertTrue(rows.getAdapter().getView(i, null, rows) != null);
        String[][] opens = {{"WORD_OVERLAY", ".activity.WordOverlaySettingActivity"}, {"MANAGEWEBDICTS", ".activity.ReOrderActivity"},
                {"OFFLINE_TRANSLATOR", ".activity.OfflineTranslationActivity"}};
        for (String[] row : opens) {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                if (((MenuItem2) rows.getAdapter().getItem(i)).adapterType.name().equals(row[0])) rows.performItemClick(null, i, i);
            }
            assertEquals(row[1], shadowOf(settings).getNextStartedActivity().getComponent().getShortClassName());
        }

        // auto clipboard lookup asks first; allowing it turns it on
        ((SwitchCompat) settingRow(settings, SettingsAdapter.SettingType.AUTO_CLIPBOARD_LOOKUP).findViewById(R.id.switchView)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((SwitchCompat) settingRow(settings, SettingsAdapter.SettingType.WORDSUGGESTION).findViewById(R.id.switchView)).performClick();
        SeekBar font = settingRow(settings, SettingsAdapter.SettingType.FONTSIZE).findViewById(R.id.listitem_seekbar);
        ((SeekBar.OnSeekBarChangeListener) rows.getAdapter()).onProgressChanged(font, 4, true);
        screen.pause().stop(); // leaving settings saves them

        DictBoxApp.getInstance().onCreate(); // restart: what was chosen is kept
        assertTrue(((SwitchCompat) settingRow(Robolectric.buildActivity(PreferenceActivity.class).setup().get(),
                SettingsAdapter.SettingType.AUTO_CLIPBOARD_LOOKUP).findViewById(R.id.switchView)).isChecked());
        assertTrue(DictBoxApp.getPreferencesJson().has(AppConstants.PREF_SUGGESTIONS_OFF));
        assertEquals(140, DictBoxApp.getPreferencesJson().getInt(AppConstants.PREF_FONT_SIZE));

        // takes effect: the main screen looks up the word on the clipboard
        ((ClipboardManager) DictBoxApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("w", "happy"));
        MainActivity main = startMain();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("happy", main.currentWord);
    }

    /**
     * Choosing a theme saves it and restarts the app, which ends the process with System.exit: here
     * a security manager turns that exit into an exception, so the test sees the restart.
     */
    @Test
    @SuppressWarnings("removal")
    public void themeChoiceIsSavedAppliedAndRestartsTheApp() throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((MenuItem2) rows.getAdapter().getItem(i)).adapterType == SettingsAdapter.SettingType.THEMES) rows.performItemClick(null, i, i);
        }
        idle();
        ListView themes = ((androidx.fragment.app.DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("ListPopup")).getDialog().findViewById(R.id.list_view);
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
            throw new AssertionError("the app was not restarted");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
        DictBoxApp.getInstance().onCreate(); // the new process reads the saved choice
        assertEquals(2, AppSettings.getThemeMode(DictBoxApp.getInstance()));
        AppUtils.setTheme(DictBoxApp.getInstance(), 0); // later tests start with the system theme
    }

    @Test
    public void unpaidSeesAdsAndTheStoreRefusesThePurchaseOnlyATestMakesItPaid() throws Exception {
        MainActivity main = startMain();
        LinearLayout ads = main.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        assertTrue(drawerIds(main).contains(20));

        UpgradedToPremiumActivity upgrade = Robolectric.buildActivity(UpgradedToPremiumActivity.class).setup().get();
        Button buy = findButton((android.view.ViewGroup) upgrade.findViewById(android.R.id.content));
        buy.performClick();
        assertFalse(upgrade.isFinishing());
        assertFalse(DictBoxApp.isPremium());

        setPaid(true);
        buy.performClick();
        idle();
        assertTrue(upgrade.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility()); // REMOVE_ADS reached the open main screen
        MainActivity paid = startMain();
        assertEquals(0, ((LinearLayout) paid.findViewById(R.id.ad_container)).getChildCount()); // no banner
        assertFalse(drawerIds(paid).contains(20));
    }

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
        DictBoxApp.putSetting("start-count", 4); // the 5th start asks for a review
        MainActivity main = startMain();
        assertTrue(DictBoxApp.getInstance().adsInitialized);
        List<Integer> ids = drawerIds(main);
        assertTrue(ids.contains(27));
        new NavigationItemListener(main).onSectionSelected(null, ids.indexOf(27), 27);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idle();
        assertTrue(main.reviewManager instanceof FakeReviewManager);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("rateapp_request_started")));
    }

    @Test
    public void relatedAppsShowTheServedAppsAndOpenTheStore() throws Exception {
        File root = folder.newFolder("served");
        File apps = new File(root, "dictboxapp/more_apps.json");
        apps.getParentFile().mkdirs();
        Files.write(apps.toPath(), "[{\"title\":\"Notes\",\"bundleid\":\"org.example.notes\"}]".getBytes(StandardCharsets.UTF_8));
        StandInServer server = new StandInServer(root, 0);
        try {
            DictBoxApp.putPreference(AppSettings.SERVER_URL_KEY, server.url());
            RelatedAppActivity related = Robolectric.buildActivity(RelatedAppActivity.class).setup().get();
            ListView list = related.findViewById(R.id.listView);
            for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(1, list.getAdapter().getCount());
            list.performItemClick(null, 0, 0);
            assertEquals("market://details?id=org.example.notes", shadowOf(related).getNextStartedActivity().getDataString());

            // the in-house full-screen promo opens its target
            InHouseAdsActivity promo = Robolectric.buildActivity(InHouseAdsActivity.class, new Intent()
                    .putExtra("bundleid", "org.example.notes").putExtra("targeturl", "https://example.org/notes")).setup().get();
            promo.findViewById(R.id.imageView).performClick();
            assertEquals("https://example.org/notes", shadowOf(promo).getNextStartedActivity().getDataString());
            assertTrue(promo.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFullAdComesEveryFifthActionForUnpaidAndNeverForPaid() throws Exception {
        DictBoxApp app = DictBoxApp.getInstance();
        app.showFullAd(true); // a forced ad starts the count again
        int shown = app.fullAdsShown;
        for (int i = 0; i < 9; i++) {
            DictBoxApp.incrementAdActionCount();
            app.showFullAdFromActivity(null);
        }
        assertEquals(shown + 1, app.fullAdsShown);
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
        MainActivity free = startMain(); // 20th start: (20 + 10) % 15 == 0
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(free.reviewManager != null);

        setPaid(true);
        DictBoxApp.putSetting("start-count", 19);
        MainActivity paid = startMain(); // 20th start is not a 45-period prompt
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, paid.reviewManager);
    }
}
