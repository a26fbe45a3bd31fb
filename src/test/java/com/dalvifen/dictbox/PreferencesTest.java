/*
 * Checks that DictBoxApp preferences written with savePreferences to preferences.json come back
 * when onCreate runs again on the same instance, which stands in for a restart. A value only put
 * in memory after the save is gone afterwards. A file that is not valid JSON leaves the defaults,
 * with the language back to en.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** The restarts below come after the first start's install, which rewrites the dictionary folder. */
    @Before
    public void waitForFirstStartInstall() throws Exception {
        // get() blocks until the install task ends, so onCreate below does not run while the task
        // is still writing files.
        DictBoxApp.getInstance().offlineDictTask.get();
    }

    /** A restarted app sees what was saved, not what was only put afterwards. */
    @Test
    public void savedPreferencesSurviveRestart() {
        DictBoxApp.putPreference(AppConstants.THEME_PREF_KEY, 2);
        DictBoxApp.putPreference(AppConstants.PREF_APP_LANGUAGE, "vi");
        DictBoxApp.savePreferences();
        // Put after the save, so the reload must not see it.
        DictBoxApp.putPreference("unsaved", true);

        DictBoxApp.getInstance().onCreate();

        assertEquals(2, AppSettings.getThemeMode(DictBoxApp.getInstance()));
        assertEquals("vi", DictBoxApp.getInstance().getAppLanguage());
        assertFalse(DictBoxApp.getPreferencesJson().has("unsaved"));
    }

    @Test
    public void unreadablePreferencesFallBackToDefaults() throws Exception {
        DictBoxApp.putPreference(AppConstants.PREF_APP_LANGUAGE, "vi");
        DictBoxApp.savePreferences();
        // Overwrites the saved file with text that is not valid JSON, after a real save has
        // created it.
        FileWriter writer = new FileWriter(new File(DictBoxApp.getFilesDirPath(), "preferences.json"));
        writer.write("{not json");
        writer.close();

        DictBoxApp.getInstance().onCreate();

        assertEquals("en", DictBoxApp.getInstance().getAppLanguage());
    }
}
