/*
 * Wraps `FragmentPagerAdapter` so that a `NullPointerException` thrown by `finishUpdate` is
 * printed and swallowed instead of propagating.
 */
package app.bookmarks;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class SafePagerAdapter extends FragmentPagerAdapter {

    public SafePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void finishUpdate(ViewGroup view) {
        try {
            super.finishUpdate(view);
        } catch(NullPointerException e) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }


}
