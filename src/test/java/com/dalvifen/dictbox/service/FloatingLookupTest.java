/*
 * Drives ServiceFloating under Robolectric through each way it is reached: the main screen's menu,
 * text selected in another app, copied text, start and stop extras, and the live translation
 * switch. Most helpers run the main looper, because the service and its lookups post their results
 * there. waitFor adds real sleeps for work done on background threads. The ServiceController is
 * kept in a field so @After can destroy the service and drop its clipboard listener, and start()
 * must be used for any service the test wants destroyed. Word lists and settings set here persist
 * between tests, which is why some tests first remove the word they expect to find.
 */
package com.dalvifen.dictbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordSettings;
import com.dalvifen.dictbox.activity.LiveTranslationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import server.StandInServer;

/** The floating lookup bubble: started from the main screen, tapped, fed by other apps; the live translation switch. */
@RunWith(RobolectricTestRunner.class)
public class FloatingLookupTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private DictBoxApp app;
    private ServiceController<ServiceFloating> service;

    @Before
    public void setUp() {
        app = DictBoxApp.getInstance();
        // Overlay drawing is allowed by default; the permission tests turn it off themselves.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy(); // the clipboard listener is kept in a static field until then
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while its clock moves on by the given time. */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper and its clock until the condition holds (background lookups post to it). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of 20 ms. Each real sleep lets background threads finish, and each
        // looper advance runs the callbacks they posted, so the wait is about two seconds at most.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            advance(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.call());
    }

    /** The main screen as a user starts it, once the first-start dictionary install has finished. */
    private MainActivity launch(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Blocks on the install future so that the dictionary is ready, and its posted results
        // exist, before the looper is drained.
        if (app.offlineDictTask != null) app.offlineDictTask.get();
        idle();
        return main;
    }

    /** Started from the main screen's menu (the ad stand-in lets it through). */
    private ServiceFloating startFromMenu(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_floating_translate);
        return start(nextService());
    }

    private Intent nextService() {
        // Each call removes entries from the started-service queue and skips other services, so a
        // later call only sees newer starts. It returns null when no ServiceFloating start is
        // queued.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (ServiceFloating.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private ServiceFloating start(Intent intent) {
        // Runs create and then onStartCommand with flags 0 and start id 1. The controller is
        // stored for @After.
        service = Robolectric.buildService(ServiceFloating.class, intent).create().startCommand(0, 1);
        idle();
        return service.get();
    }

    /** Accepts the permission question; returns the request code of the settings page it opened. */
    private static int acceptPermissionDialog(android.app.Activity activity) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The dialog's positive button must lead to the system page for the overlay permission,
        // opened for a result.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", asked.intent.getAction());
        return asked.requestCode;
    }

    /** The bubble: the service's clickable view in the window manager, or null. */
    private static View bubble(ServiceFloating service) {
        // The bubble is the view in the window manager whose context is this service and that has
        // a click listener. Once the service removes it, this returns null.
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.getContext() == service && v.hasOnClickListeners()) return v;
        }
        return null;
    }

    /** Text copied in any app. */
    private void copy(String text) {
        // Setting the primary clip fires any listener the service registered; idling delivers it.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
        idle();
    }

    private static void pageLoaded(ServiceFloating service) {
        WebView web = service.meaningWebView;
        // The page-finished callback is called by hand with the last loaded URL, so code that
        // waits for the page to load runs before meaningHtml is checked.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void menuStartsTheForegroundServiceWithItsBubbleAndWithoutPermissionAsksForIt() throws Exception {
        MainActivity main = launch(null);
        ServiceFloating service = startFromMenu(main);
        // The foreground service type declared for ServiceFloating in the package info must equal
        // this fixed value.
        assertEquals(0x40000000, app.getPackageManager().getServiceInfo(
                new ComponentName(app, ServiceFloating.class), 0).getForegroundServiceType());
        // The foreground notification uses id 1000, and its channel "db_service_floating" must
        // exist.
        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("db_service_floating"));
        assertNotNull(bubble(service));

        // The permission is withdrawn after the service started, so the next overlay request must
        // ask for it.
        ShadowSettings.setCanDrawOverlays(false);
        ListView list = main.findViewById(R.id.list_result);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            WordSettings row = (WordSettings) list.getAdapter().getItem(i);
            // Clicks each result row whose WordSettings has size 3 and id 4; with overlays
            // refused, this must bring up the permission dialog.
            if (row.getSize() == 3 && row.getId() == 4) list.performItemClick(null, i, i);
        }
        // The settings page is opened for a result with request code 106.
        assertEquals(106, acceptPermissionDialog(main));
    }

    @Test
    public void tappedBubbleLooksUpSuggestsStarsSpeaksOpensAndStops() throws Exception {
        // A text-to-speech engine package is registered and English is marked available, so the
        // speaker event later in the test has an engine and a language.
        PackageInfo tts = new PackageInfo();
        tts.packageName = "com.google.android.tts";
        shadowOf(app.getPackageManager()).installPackage(tts);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        final ServiceFloating service = startFromMenu(launch(null));
        // A down event comes before the click, as in a real tap on the bubble.
        bubble(service).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        bubble(service).performClick(); // a tap
        assertTrue(service.meaningDialog.isShowing());
        // While the dialog is open, the bubble is taken out of the window manager.
        assertNull(bubble(service));

        service.searchInput.setText("qqq");
        waitFor(() -> service.suggestionList.getVisibility() == View.VISIBLE);
        View row = service.suggestionList.getAdapter().getView(0, null, service.suggestionList);
        // A query with no matches still shows the list, with a single row that carries the
        // no_suggestions label.
        assertEquals(app.getString(R.string.no_suggestions), ((TextView) row.findViewById(R.id.label_word)).getText().toString());
        service.searchInput.setText("tre");
        // Suggestions arrive asynchronously; the test waits until "tree" is the first one for
        // "tre" before clicking it.
        waitFor(() -> "tree".equals(((WordSettings) service.suggestionList.getItemAtPosition(0)).getWord()));
        service.suggestionList.performItemClick(null, 0, 0);
        pageLoaded(service);
        assertTrue(service.meaningHtml.contains("A tall plant"));

        WordListManager.getInstance().bookmarkList.removeWord("tree"); // the lists outlive a test
        // The star button adds the word currently shown to the bookmark list.
        service.favoriteButton.performClick();
        assertTrue(WordListManager.getInstance().bookmarkList.containsWord("tree"));

        // The meaning page reports the speaker click through a dbevent URL; the service catches it
        // in shouldOverrideUrlLoading and speaks the current word.
        shadowOf(service.meaningWebView).getWebViewClient().shouldOverrideUrlLoading(service.meaningWebView, "dbevent://onDictSpeakerClicked&en_basic");
        waitFor(() -> "tree".equals(shadowOf(service.tts).getLastSpokenText()));

        service.menuButton.performClick();
        service.menuList.performItemClick(null, 0, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Menu item 0 opens the main screen with the current word in the "word" extra.
        assertEquals("tree", open.getStringExtra("word"));

        service.meaningDialog.show();
        service.menuButton.performClick();
        // Menu item 1 stops the service by itself; the dialog is shown again first so that its
        // menu button is on screen.
        service.menuList.performItemClick(null, 1, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void textSelectedInAnotherAppIsLookedUpInTheBubble() throws Exception {
        // ACTION_PROCESS_TEXT with plain text is what another app sends when the user picks this
        // app for selected text.
        Intent select = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "tree");
        File models = new File(temp.getRoot(), "translate/models");
        models.mkdirs();
        // A tab-separated line mapping "tree" to "arbre" is written under translate/models/fr.txt
        // in the temporary folder, from which the server is started.
        Files.write(new File(models, "fr.txt").toPath(), "tree\tarbre\n".getBytes(StandardCharsets.UTF_8));
        StandInServer server = new StandInServer(temp.getRoot(), 0);
        DictBoxApp.putPreference(AppSettings.SERVER_URL_KEY, server.url());
        // With the server URL stored and the app language set to fr, the lookup also fetches a
        // French translation from that server.
        DictBoxApp.putPreference(AppConstants.PREF_APP_LANGUAGE, "fr");
        try {
            MainActivity main = launch(select);
            // The main screen finishes at once and passes the selected text on to the floating
            // service.
            assertTrue(main.isFinishing());
            ServiceFloating service = start(nextService());
            assertTrue(service.meaningDialog.isShowing());
            assertEquals("tree", service.searchInput.getText().toString());
            pageLoaded(service);
            assertTrue(service.meaningHtml.contains("A tall plant"));
            // The translation arrives after the dictionary page, so the test waits until the
            // WebView's last loaded URL contains "arbre".
            waitFor(() -> shadowOf(service.meaningWebView).getLastLoadedUrl().contains("arbre")); // the translation
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void copiedTextIsLookedUpWhenClipboardSearchIsOn() throws Exception {
        // Clipboard search on, auto dismiss on, and no clipboard check on opening, so only the
        // copy below triggers a lookup.
        DictBoxApp.getSettings().put(AppConstants.CLIPBOARD_SEARCH, true).put(AppConstants.AUTO_DISMISS, true)
                .put(AppConstants.SEARCH_CLIPBOARD_ON_OPEN, false);
        ServiceFloating service = startFromMenu(launch(null));
        // Surrounding spaces and the trailing period are stripped, so the looked-up word is
        // "tree". With auto dismiss on, the dialog opens at once.
        copy(" tree. ");
        assertTrue(service.meaningDialog.isShowing());
        assertEquals("tree", service.currentWord);
        pageLoaded(service);
        assertTrue(service.meaningHtml.contains("A tall plant"));
    }

    @Test
    public void wordCopiedBeforeReturningToTheMainScreenIsLookedUp() throws Exception {
        // With pasting from the clipboard off, a copied word is looked up when the main screen
        // comes to the front.
        DictBoxApp.getSettings().put(AppConstants.KEY_PASTE_CLIPBOARD, false);
        copy("two words");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        if (app.offlineDictTask != null) app.offlineDictTask.get();
        advance(200);
        // Two words copied before the screen opened do not end up in the history.
        assertFalse(WordListManager.getInstance().historyList.containsWord("two words"));

        WordListManager.getInstance().historyList.removeWord("tree"); // the lists outlive a test
        copy("tree");
        // Pausing and resuming the screen makes it read the clipboard again; after 200 ms "tree"
        // must be in the history.
        main.pause().resume();
        advance(200);
        assertTrue(WordListManager.getInstance().historyList.containsWord("tree"));
    }

    @Test
    public void liveTranslationSwitchAsksForPermissionThenStartsAndStopsTheService() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<LiveTranslationActivity> screen = Robolectric.buildActivity(LiveTranslationActivity.class).setup();
        SwitchCompat toggle = screen.get().getSupportActionBar().getCustomView().findViewById(R.id.switchEnableForItem);
        // Turning the switch on first records the request, then asks for the overlay permission
        // because it is refused.
        toggle.setChecked(true);
        assertTrue(DictBoxApp.getPreferencesJson().optBoolean(AppConstants.LIVE_TRANSLATION_REQUESTED));
        assertEquals(106, acceptPermissionDialog(screen.get()));
        // No service starts while the permission is still missing.
        assertNull(nextService());

        ShadowSettings.setCanDrawOverlays(true); // granted in the system settings
        // Resuming after settings sees the permission, starts the service, and turns the request
        // into the enabled flag.
        screen.pause().resume();
        assertNotNull(nextService());
        assertTrue(DictBoxApp.getPreferencesJson().optBoolean(AppConstants.LIVE_TRANSLATION_ENABLED));
        toggle.setChecked(false);
        assertEquals(ServiceFloating.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Default true means the check only passes if the flag was actually stored as false, not
        // just missing.
        assertFalse(DictBoxApp.getPreferencesJson().optBoolean(AppConstants.LIVE_TRANSLATION_ENABLED, true));
    }

    @Test
    public void startExtraOpensTheDialogAtOnceAndStopExtraShowsNoBubble() {
        // With EXTRA_START_FLOATING the dialog opens immediately, and no bubble is added.
        ServiceFloating service = start(new Intent().putExtra(AppConstants.EXTRA_START_FLOATING, true));
        assertTrue(service.meaningDialog.isShowing());
        assertNull(bubble(service));
        service.meaningDialog.dismiss();
        // 100 ms on the looper lets the bubble be added back once the dialog is dismissed.
        advance(100);
        assertNotNull(bubble(service)); // back to the bubble once the dialog is closed
        // Destroyed here because start() below overwrites the field; @After then destroys only the
        // second service.
        this.service.destroy();

        // With STOP_FLOATING_SERVICE the service shows no bubble.
        ServiceFloating stopping = start(new Intent().putExtra(AppConstants.STOP_FLOATING_SERVICE, true));
        assertNull(bubble(stopping));
    }

    @Test
    public void copiedTextIsCheckedAndWithoutAutoDismissOnlyShowsTheBubbleForSixSeconds() throws Exception {
        ServiceFloating service = start(new Intent());
        // Started without extras, the bubble is gone once 6000 ms have passed.
        advance(6000);
        assertNull(bubble(service));
        copy("tree"); // clipboard search off
        assertNull(bubble(service));

        DictBoxApp.getSettings().put(AppConstants.CLIPBOARD_SEARCH, true);
        // A URL, digits with a space, and 600 characters of repeated words are each ignored even
        // with clipboard search on; the text is passed as the assertion message.
        for (String ignored : new String[]{"https://example.com/tree", "12 345", "tree ".repeat(120)}) {
            copy(ignored);
            assertNull(ignored, bubble(service));
        }
        copy("tree");
        assertNotNull(bubble(service));
        // Without auto dismiss a copied word only brings back the bubble. The dialog has not been
        // created, so the field is still null.
        assertNull(service.meaningDialog);
        advance(6000);
        // The bubble shown for the copy is removed again 6000 ms later.
        assertNull(bubble(service));
    }
}
