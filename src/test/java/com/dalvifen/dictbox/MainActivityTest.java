package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen: a word typed in the search box is looked up and recorded in the history. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void typedWordIsLookedUpAndRecorded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.searchInput2.setText("house");
        activity.searchInput2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("house", activity.currentWord);
        assertTrue(WordListManager.getInstance().historyList.containsWord("house"));
    }
}
