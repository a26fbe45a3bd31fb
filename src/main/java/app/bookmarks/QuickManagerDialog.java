/*
 * Lists dictionary items under a caller-given title, and passes the tapped item to a listener
 * before closing. Callers supply the list and title through setItems and setTitle2 before showing
 * the dialog. onCreateView hides the window's own title bar and puts the title into the layout's
 * label instead.
 */
package app.bookmarks;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ui.SimpleTextAdapter;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.DictionaryItem;

import java.util.ArrayList;
import java.util.List;

public class QuickManagerDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public interface ManagerListener {
        void onItemSelected(DictionaryItem item);
    }

    ManagerListener listener;
    String title = "Quick Dict Manager";
    List items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(this.title);
        // 16 dp converted to pixels, so this padding scales with screen density.
        int pad = (int)AppUtils.dp(16);
        final TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
        if (tv != null) {
            tv.setPadding(pad, pad, pad, pad);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setTextColor(getResources().getColor(R.color.cardview_light_background));
            // The system title is styled and then hidden; the layout's title label below shows the
            // text.
            tv.setVisibility(View.GONE);
        }

        View view = inflater.inflate(R.layout.dialog_simple_managers, container, false);
        TextView titleLabel = (TextView)view.findViewById(R.id.title);
        titleLabel.setText(this.title);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // A missing list becomes an empty one, so the adapter and clicks still work.
        if (this.items == null) {
            this.items = new ArrayList();
        }
        listView.setAdapter(new SimpleTextAdapter(this.items));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every element must be a DictionaryItem, or this cast fails on click.
        DictionaryItem item = (DictionaryItem)this.items.get(position);
        if (this.listener != null) {
            this.listener.onItemSelected(item);
        }
        dismiss();
    }

    public void onResume() {
        Window window = getDialog().getWindow();
        float width = 400;
        if (AppUtils.deviceType == 0) {
            width = 300;
        }
        width = AppUtils.dp(width);
        float height = AppUtils.dp(400);
        // The window is 300 or 400 dp wide depending on deviceType, with wrap-content height, and
        // 17 centers it.
        window.setLayout((int) width, -2);
        window.setGravity(17);
        super.onResume();
    }

    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Only takes effect before the view is created, since onCreateView reads the title once.
     */
    public void setTitle2(String title) {
        this.title = title;
    }

    public void setListener(ManagerListener listener) {
        this.listener = listener;
    }
}
