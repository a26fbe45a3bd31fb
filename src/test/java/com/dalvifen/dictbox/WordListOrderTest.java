package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordListOrderTest {

    /** Another test may leave its manager behind: start from the lists on disk. */
    @Before
    @After
    public void forgetManager() {
        WordListManager.instance = null;
    }

    /** The list names in their stored order. */
    private static List<String> names() throws Exception {
        JSONArray stored = DictBoxApp.getPreferencesJson().getJSONArray("wordlist-info");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            names.add(stored.getJSONObject(i).getString("name"));
        }
        return names;
    }

    /** Dropping a list at a new place stores the new order, which the bookmark screen then reloads. */
    @Test
    public void draggedListOrderIsStored() throws Exception {
        WordListManager.getInstance().getOrCreateList("Trip");
        WordListManager.getInstance().getOrCreateList("Work");
        WordListOrderActivity activity = Robolectric.buildActivity(WordListOrderActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        int trip = names().indexOf("Trip");
        ((DragSortListView) root.getChildAt(1)).moveItem(trip, trip + 1);

        assertEquals(trip, names().indexOf("Work"));
        assertEquals(trip + 1, names().indexOf("Trip"));
        assertTrue(DictBoxApp.getInstance().wordListsChanged);
    }
}
