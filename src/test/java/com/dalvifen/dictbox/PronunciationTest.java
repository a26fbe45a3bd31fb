/*
 * Sets up a server with one sound file, audio/en-GB/cat.mp3, and an app config whose sound URL
 * template fills __LANG__ and __WORD__. It points the app at the server with a UK accent and speed
 * 8, then opens MainActivity. Setup waits until the config's sound entry reaches the preferences.
 * Tests pronounce words through the menu, settings rows and dialogs. They observe Robolectric's
 * TextToSpeech and SoundPool shadows, the cached files under sounds/<lang>/<word>, and the unique
 * sound download work. goOffline removes the active network so the offline path is taken.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.ui.SettingsAdapter;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.model.ItemInfo;
import com.dalvifen.dictbox.model.MenuItem2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import server.StandInServer;

/** Pronunciation from the main screen (TTS or downloaded audio), the language dialogs and voice search. */
@RunWith(RobolectricTestRunner.class)
public class PronunciationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private MainActivity activity;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    @Before
    public void startServerAndApp() throws Exception {
        DictBoxApp app = DictBoxApp.getInstance();
        // Waits for the first start's dictionary install before the app is set up for this test.
        app.offlineDictTask.get();
        // the preferred speech engine is installed, and it has British English
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.tts";
        shadowOf(app.getPackageManager()).installPackage(engine);
        // Only Locale.UK is marked available to the shadow TextToSpeech, so the UK accent can be
        // set as the speech language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        // Both player singletons are cleared so that each test builds new players, not ones
        // created during an earlier test.
        SoundPlayer.instance = null;
        ReflectionHelpers.setStaticField(SpeechPlayer.class, "instance", null);

        File root = folder.newFolder("served");
        write(new File(root, "audio/en-GB/cat.mp3"), "cat audio");
        server = new StandInServer(root, 0);
        // the app config served at the server names the sound URL template
        write(new File(root, "dictboxapp/appconfig_3.json"), new JSONObject().put("config-version", "1")
                .put("general-sound-url-and-langs", new JSONObject().put("url", server.url() + "/audio/__LANG__/__WORD__.mp3")).toString());
        // The server URL is how the app finds both the config and, through its template, the sound
        // files.
        DictBoxApp.putPreference(AppSettings.SERVER_URL_KEY, server.url());
        DictBoxApp.putPreference(AppConstants.ACCENT_PREF_KEY, AppConstants.ACCENT_UK);
        // Speed 8 is checked in the first test to reach TextToSpeech as a rate of 160.
        DictBoxApp.putPreference(AppConstants.PREF_SPEED_RATE, 8);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The config is fetched in the background, so setup polls until its sound entry is stored
        // before any test presses the speaker.
        await(() -> DictBoxApp.getPreferencesOrEmpty().has("general-sound-url-and-langs"));
    }

    @After
    public void stopServer() {
        // WorkManager outlives a test: a screen left alive would still observe the next test's sound work
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Creates missing parent folders first, so nested paths such as audio/en-GB/cat.mp3 can be
     * written directly.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        // Unlike MainActivityTest's await, this only runs queued main-looper tasks without
        // advancing the clock, then sleeps 20 ms for background threads, for up to 200 passes.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void search(String word) {
        activity.searchInput2.setText(word);
        activity.searchInput2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void goOffline() {
        // A null active network makes the app treat the device as offline, so the speaker uses
        // text-to-speech instead of downloading.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static String spoken() {
        // Reads the text the most recently created TextToSpeech shadow was last asked to speak.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private ListView dialogList(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The list sits in the fragment's dialog window, so it is found through getDialog() and
        // not through getView().
        return dialog.getDialog().findViewById(R.id.listView);
    }

    @Test
    public void offlineTheSpeakerSpeaksTheWordWithTheChosenAccentAndSpeed() {
        goOffline();
        search("cat");
        // clickMenuItem runs the activity's handler for the speaker action without a real menu.
        shadowOf(activity).clickMenuItem(R.id.action_sound);

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("cat", spoken());
        assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
        // speed 8 of 10, shown as 160% in Settings, is 1.6 times the normal rate
        assertEquals(160, ((android.os.Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt("rate"));
    }

    @Test
    public void autoPronounceSpeaksATypedWordOnlyOnceItIsSwitchedOnInSettings() {
        goOffline();
        search("cat");
        // With auto-pronounce off, a typed word speaks nothing.
        assertEquals(null, shadowOf(activity.tts).getLastSpokenText());

        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // Flips the auto-pronounce switch in a separate settings screen; the main activity picks
        // it up for the next search.
        SettingsPremiumTest.settingRow(settings, SettingsAdapter.SettingType.AUTOPRONOUNCIATION).findViewById(R.id.switchView).performClick();
        search("dog");
        assertEquals("dog", shadowOf(activity.tts).getLastSpokenText());
    }

    /** Presses the speaker for word and waits until its downloaded audio is played. */
    private File pronounceOnline(String word) throws Exception {
        search(word);
        shadowOf(activity).clickMenuItem(R.id.action_sound);
        // The downloaded file is cached under sounds/<lang>/<word> with no extension, e.g.
        // sounds/en-GB/cat.
        File cached = new File(DictBoxApp.getFilesDirPath(), "sounds/en-GB/" + word);
        String path = cached.getAbsolutePath();
        // A pass ends once the SoundPool shadow records a playback of the cached path. Until then,
        // notifyLoaded tells the shadow the path finished loading, and playback can follow on a
        // later pass.
        await(() -> !shadowOf(SoundPlayer.getInstance().soundPool).getPathPlaybacks(path).isEmpty() || notifyLoaded(SoundPlayer.getInstance().soundPool, path));
        return cached;
    }

    @Test
    public void onlineTheSpeakerDownloadsTheAudioAndPlaysIt() throws Exception {
        File cached = pronounceOnline("cat");
        // The cached file holds exactly the bytes the server sent.
        assertEquals("cat audio", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
    }

    private static boolean notifyLoaded(android.media.SoundPool pool, String path) {
        try {
            // An IllegalArgumentException from the shadow is ignored, and polling goes on to the
            // next pass.
            shadowOf(pool).notifyPathLoaded(path, true);
        } catch (IllegalArgumentException notLoadedYet) {
        }
        // Always false, so await only ends on a recorded playback.
        return false;
    }

    @Test
    public void anUnknownWordAsksForTheLanguageAndItsAudioIsFetchedInTheChoice() throws Exception {
        // Only an en file exists for this word, so playback proves the audio was fetched in the
        // language picked in the dialog, not the UK accent.
        write(new File(server.root, "audio/en/xqzt.mp3"), "xqzt audio");
        search("xqzt");
        // Pressing this button for the unknown word opens the dialog tagged PronunciationDialog.
        activity.findViewById(R.id.id_btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = dialogList("PronunciationDialog");
        list.performItemClick(null, 0, 0); // English
        // The cache path follows the chosen language, en, not the accent preference.
        String path = new File(DictBoxApp.getFilesDirPath(), "sounds/en/xqzt").getAbsolutePath();
        await(() -> !shadowOf(activity.soundPool).getPathPlaybacks(path).isEmpty() || notifyLoaded(activity.soundPool, path));
    }

    /** Taps the settings row of the given type. */
    private static void tapSetting(androidx.fragment.app.FragmentActivity settings, SettingsAdapter.SettingType type) {
        ListView rows = settings.findViewById(R.id.listView);
        int position = 0;
        // Walks the rows until one has the given type. If none does, getItem goes past the end and
        // throws.
        while (((MenuItem2) rows.getAdapter().getItem(position)).adapterType != type) {
            position++;
        }
        rows.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the settings screen's list popup. */
    private static void choose(androidx.fragment.app.FragmentActivity settings, int position) {
        // The settings screen shows its choices in a dialog fragment tagged ListPopup, whose list
        // has the id list_view.
        DialogFragment popup = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ListPopup");
        ((ListView) popup.getDialog().findViewById(R.id.list_view)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearingTheAudioCacheFromSettingsDeletesTheFiles() throws Exception {
        File cached = new File(DictBoxApp.getFilesDirPath(), "sounds/en-GB/cat");
        write(cached, "cat audio");
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        tapSetting(settings, SettingsAdapter.SettingType.CLEAR_AUDIO_CACHE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
    }

    @Test
    public void voiceSearchUsesTheChosenInputLanguageAndLooksUpTheResult() {
        DictBoxApp.putPreference(AppConstants.PREF_APP_LANGUAGE, "fr");
        // A long press on this button opens the voice language dialog, and row 1 is chosen.
        activity.findViewById(R.id.id_btn_copy).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialogList("VoiceLangDialog");
        list.performItemClick(null, 1, 1);

        shadowOf(activity).clickMenuItem(R.id.action_voice_search);
        // The voice search menu item starts the recognizer for a result; its language extra
        // carries the choice made above.
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        assertEquals("fr", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // The recognizer returns candidates in order, and the first, house, is looked up.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("house", "horse")));
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("house", activity.currentWord);

        activity.findViewById(R.id.id_btn_copy).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking row 0 also sets the app language, to en.
        dialogList("VoiceLangDialog").performItemClick(null, 0, 0);
        assertEquals("en", DictBoxApp.getInstance().getAppLanguage()); // the choice is the app language too
    }

    private static WorkInfo awaitSoundWork() throws Exception {
        WorkManager work = WorkManager.getInstance(DictBoxApp.getInstance());
        // Polls the unique work until its first info has finished. An exception from the future
        // counts as not finished, so a transient failure only delays the check.
        await(() -> {
            try {
                List<WorkInfo> infos = work.getWorkInfosForUniqueWork("DOWNLOAD_ONLINE_SOUND_WORK").get();
                return !infos.isEmpty() && infos.get(0).getState().isFinished();
            } catch (Exception e) {
                return false;
            }
        });
        return work.getWorkInfosForUniqueWork("DOWNLOAD_ONLINE_SOUND_WORK").get().get(0);
    }

    @Test
    public void cachedAudioIsNotFetchedAgainAndAWordCannotLeaveTheSoundsFolder() throws Exception {
        pronounceOnline("cat");
        // With the server file gone, the second press can only succeed from the cached file; the
        // output flag confirms the worker found it already there.
        new File(server.root, "audio/en-GB/cat.mp3").delete();
        // Pruning drops the first run's finished work info, so awaitSoundWork waits for the new
        // run and doesn't return the old one.
        WorkManager.getInstance(DictBoxApp.getInstance()).pruneWork().getResult().get();
        shadowOf(activity).clickMenuItem(R.id.action_sound);
        WorkInfo again = awaitSoundWork();
        assertTrue(again.getOutputData().getBoolean("SOUND_FILE_EXISTING_KEY", false));

        WorkManager.getInstance(DictBoxApp.getInstance()).pruneWork().getResult().get();
        // The word ../cat climbs out of the language folder, and the worker ends in FAILED instead
        // of completing.
        SoundPlayer.getInstance().downloadSound("../cat", "en-GB", "true", false,
                new ItemInfo("STOP_DOWNLOAD_ANIMATION", 1, "", false, "../cat", "en-GB", true), false);
        assertEquals(WorkInfo.State.FAILED, awaitSoundWork().getState());
    }

    @Test
    public void aWordWithoutAudioOnTheServerIsSpokenInstead() throws Exception {
        // The server has no dog file, so the download does not deliver one; the word is spoken and
        // nothing is cached.
        search("dog");
        shadowOf(activity).clickMenuItem(R.id.action_sound);
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null && "dog".equals(spoken()));
        assertFalse(new File(DictBoxApp.getFilesDirPath(), "sounds/en-GB/dog").exists());
    }

    /** List rows and flash cards pronounce through SpeechPlayer, which honours "Offline First" and the accent. */
    @Test
    public void offlineFirstSpeaksListWordsWithTheChosenAccent() {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        tapSetting(settings, SettingsAdapter.SettingType.VOICE_ACCENT);
        // Row 0 of the accent popup is American English and row 1 of the sound-source popup is
        // Offline First, matching the US locale asserted below.
        choose(settings, 0); // American English
        tapSetting(settings, SettingsAdapter.SettingType.ONLINE_OFFLINE_SOUND);
        choose(settings, 1); // Offline First
        SpeechPlayer.getInstance().speakWord("house", false, 0);
        assertEquals("house", spoken());
        assertEquals(Locale.US, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
    }
}
