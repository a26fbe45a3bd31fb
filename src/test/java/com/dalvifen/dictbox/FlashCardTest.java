package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.FlashCardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashCardTest {

    /** Another test may leave its manager behind: start from the lists on disk. */
    @Before
    @After
    public void forgetManager() {
        WordListManager.instance = null;
    }

    /** Reviewing a list shows one card per word; a card's star puts its word into the remembered list and takes it out. */
    @Test
    public void oneCardPerWordAndStarTogglesRemembered() {
        WordList bookmarks = WordListManager.getInstance().bookmarkList;
        bookmarks.addWordIfAbsent("apple");
        bookmarks.addWordIfAbsent("pear");
        Intent intent = new Intent(DictBoxApp.getInstance(), FlashCardActivity.class)
                .putExtra("wordlist", "Bookmarks").putExtra("wordlist_type", 4);
        FlashCardActivity activity = Robolectric.buildActivity(FlashCardActivity.class, intent).setup().get();

        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        activity.onFavoriteClicked(0, "apple");
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("apple"));
        activity.onFavoriteClicked(0, "apple");
        assertFalse(WordListManager.getInstance().rememberedList.containsWord("apple"));
    }
}
