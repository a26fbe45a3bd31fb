package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dictionaries manager: the installed list, and the catalogue that asks for a language first. */
@RunWith(RobolectricTestRunner.class)
public class DictsManagerTest {

    private static Fragment shown(DictsManagerActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void opensOnTheInstalledDictionaries() {
        DictsManagerActivity activity = Robolectric.buildActivity(DictsManagerActivity.class).setup().get();

        assertTrue(shown(activity) instanceof DictListFragment);
        assertEquals(R.menu.dicts, activity.menuResId);
    }

    @Test
    public void catalogueAsksForALanguageThenListsItsDictionaries() {
        Intent intent = new Intent(DictBoxApp.getInstance(), DictsManagerActivity.class)
                .putExtra("SHOW_AS", 2).putExtra("hide_ads", true);
        DictsManagerActivity activity = Robolectric.buildActivity(DictsManagerActivity.class, intent).setup().get();

        assertTrue(shown(activity) instanceof LanguagesFragment);

        activity.onLanguageSelected("de");
        activity.getSupportFragmentManager().popBackStack();

        assertTrue(shown(activity) instanceof DictsOfLangsFragment);
        assertEquals("de", ((DictsOfLangsFragment) shown(activity)).langCode);
    }
}
