/*
 * Builds a "Jump to" menu of fixed actions and dictionary sections, and turns a tapped row into
 * the matching listener callback. onCreateView assembles navItems from canShowFullAds, the
 * optional native ad and the Section list passed to setItems. It then hands navItems to
 * MixedItemAdapter. onItemClick switches on the tapped row's type. Every dismissal is reported
 * through onDismissed.
 */
package app.bookmarks;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ui.MixedItemAdapter;

import com.google.android.gms.ads.nativead.NativeAd;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictbox.model.ListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuickNavigationDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public interface NavigationListener {
        void onManageDictionaries();

        void onWebDictionaries();

        void onDismissed(String tag);

        void onDictionarySelected(String name);

        void onUpgradeSelected();
    }

    NavigationListener listener;
    List items;
    /**
     * Rebuilt on every view creation; ListView positions index this list.
     */
    List navItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Jump to");
        final TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
        if (tv != null) {
            tv.setPadding(15, 15, 15, 15);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        View view = inflater.inflate(R.layout.dialog_single_listview, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // create new items
        this.navItems = new ArrayList();

        // The upgrade row (type 6) is added only when canShowFullAds returns false.
        if (!DictBoxApp.canShowFullAds()) {
            ListItem item = new ListItem(6, "Upgrade to Premium");
            this.navItems.add(item);
        }

        ListItem item2 = new ListItem(5, "Manage Dictionaries");
        this.navItems.add(item2);

        // An ad row (type 7) with empty text sits between the Manage and Web rows when a native ad
        // exists.
        if (this.nativeAd != null) {
            ListItem item4 = new ListItem(7, "");
            this.navItems.add(item4);
        }

        ListItem item5 = new ListItem(4, "Web Dictionaries");
        this.navItems.add(item5);
        // The "Dictionaries" header (type 1) appears only when at least one Section is given; each
        // section becomes a type 3 row built from its source's title and id.
        if (this.items != null && this.items.size() > 0) {
            ListItem listItem2 = new ListItem(1, "Dictionaries");
            this.navItems.add(listItem2);
            Iterator iterator = this.items.iterator();

            while(iterator.hasNext()) {
                // Each element of items must be a Section, or this cast fails.
                Section section = (Section)iterator.next();
                ListItem item3 = new ListItem(3, section.source.getTitle(), section.source.getId());
                this.navItems.add(item3);
            }
        }

        // Example: with canShowFullAds false, no ad and two sections, the rows are Upgrade,
        // Manage, Web, Dictionaries and then the two sections, at positions 0 to 5.
        MixedItemAdapter adapter = new MixedItemAdapter(this.navItems);
        // The adapter receives the ad only when one exists, matching the type 7 row added above.
        if (this.nativeAd != null) {
            adapter.setNativeAd(this.nativeAd);
        }
        listView.setAdapter(adapter);
        return view;
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d("text","QuickNavigationDialog_dismiss");
        if (this.listener != null) {
            this.listener.onDismissed("QuickNavigationDialog");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem item = (ListItem)navItems.get(position);
        // Types 1 (header) and 7 (ad) have no case, so tapping them neither calls the listener nor
        // closes the dialog.
        switch (item.type){
            case 6:
                if (this.listener != null) {
                    this.listener.onUpgradeSelected();
                }
                dismiss();
                break;
            case 5:
                if (this.listener != null) {
                    this.listener.onManageDictionaries();
                }
                dismiss();
                break;
            case 4:
                if (this.listener != null) {
                    this.listener.onWebDictionaries();
                }
                dismiss();
                break;
            case 3:
                if (this.listener != null) {
                    // Passes the dictionary id stored with the row, which is the id of its section in the page.
                    this.listener.onDictionarySelected(item.title);
                }
                dismiss();
                break;
        }
    }

    public void onResume() {
        Window window = getDialog().getWindow();
        float width = AppUtils.dp(400);
        if (AppUtils.deviceType == 0) {
            // On deviceType 0 the window spans the full width (MATCH_PARENT, -1 after the int
            // cast); otherwise it is 400 dp wide.
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // -2 is WRAP_CONTENT for the height, and 17 centers the window.
        window.setLayout((int) width, -2);
        window.setGravity(17);
        super.onResume();
    }

    /**
     * Expects Section objects; the list is read only when the view is built.
     */
    public void setItems(List items) {
        this.items = items;
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    /**
     * While this is null, neither the ad row nor the adapter's ad is set up.
     */
    private NativeAd nativeAd;
}
