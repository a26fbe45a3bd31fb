// Stand-in for GoogleNavigationDrawer of the GoogleNavigationDrawerMenu library (org.arasthel),
// which no registry serves: a DrawerLayout whose left drawer is a list of menu sections.
package org.arasthel.googlenavdrawermenu.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

public class GoogleNavigationDrawer extends DrawerLayout {

    /** Called with the tapped row, its position and its adapter id. */
    public interface OnNavigationSectionSelected {
        void onSectionSelected(View v, int i, long l);
    }

    private final ListView menuList;
    private OnNavigationSectionSelected sectionSelectedListener;

    public GoogleNavigationDrawer(Context context) {
        this(context, null);
    }

    public GoogleNavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuList = new ListView(context);
        menuList.setBackgroundColor(Color.WHITE);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeDrawerMenu();
                if (sectionSelectedListener != null) {
                    sectionSelectedListener.onSectionSelected(view, position, id);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // the menu goes after the content children so it is drawn above them
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        addView(menuList, new DrawerLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setCustomAdapter(ListAdapter adapter) {
        menuList.setAdapter(adapter);
    }

    public void setOnNavigationSectionSelected(OnNavigationSectionSelected listener) {
        sectionSelectedListener = listener;
    }

    public boolean isDrawerMenuOpen() {
        return isDrawerOpen(menuList);
    }

    public void openDrawerMenu() {
        openDrawer(menuList);
    }

    public void closeDrawerMenu() {
        closeDrawer(menuList);
    }
}
