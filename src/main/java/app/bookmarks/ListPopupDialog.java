/*
 * Shows `items` as a list of text rows in a dialog. `title`, `items` and the click listener must
 * be set before the view is created. A null title hides the title bar, and the width is 400 dp, or
 * 300 dp when `AppUtils.deviceType` is 0.
 */
package app.bookmarks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;

import java.util.List;

public class ListPopupDialog extends DialogFragment {


    /**
     * Each element is cast to `CharSequence` in `getView`, so it must be a string or other
     * `CharSequence`.
     */
    public List items;
    String tag = "ListPopup";
    AdapterView.OnItemClickListener itemClickListener;
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        if (title != null) {
            getDialog().getWindow().setTitle(title);
        } else {
            //hide title
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View root = inflater.inflate(
                R.layout.popup_list, container, false);
        ListView listView = root.findViewById(R.id.list_view);

        // A listener set after the view is created does not reach this list.
        if (this.itemClickListener != null) {
            listView.setOnItemClickListener(this.itemClickListener);
        }

        listView.setAdapter(new PopupAdapter(this.items));

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        float width = AppUtils.dpToPx(400);
        if (AppUtils.deviceType == 0)
            width = AppUtils.dpToPx(300);
        window.setLayout((int) width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    /**
     * A null list gives zero rows. Row ids are positions, and recycled rows are reused, with only
     * their text replaced.
     */
    public class PopupAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List data;


        public PopupAdapter(List dict) {
            this.data = dict;
            Context context = DictBoxApp.getInstance().getApplicationContext();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (this.data == null)
                return 0;
            return this.data.size();
        }

        @Override
        public Object getItem(int position) {
            return this.data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.list_item_popup, parent, false);
            }
            TextView title = v.findViewById(R.id.text);
            title.setText((CharSequence) data.get(position));

            return v;
        }
    }
}
