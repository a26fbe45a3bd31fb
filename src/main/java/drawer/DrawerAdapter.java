/*
 * Builds every drawer row in code on each getView call, choosing either a thin strip or an
 * icon-and-title row from the item's type. View types group the header (0), the dividers (3 and 4)
 * and all other rows. Rows with a negative id are reported disabled, so they can't be clicked.
 * convertView is not reused: a fresh view is made on every call.
 */
package drawer;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvifen.dictbox.AppUtils;

import java.util.List;

/**
 * Rows of the navigation drawer: header, entries with icon and title, promoted apps and dividers.
 * `mode` 1 draws light text for a dark drawer. Each row view carries its DrawerMenuItem as tag.
 */
public class DrawerAdapter extends BaseAdapter {
    private final Context context;
    private final List<DrawerMenuItem> items;
    private final int mode;

    public DrawerAdapter(Context context, List<DrawerMenuItem> items, int mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DrawerMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // A negative id, such as the -1 of rows without an action, makes the row unclickable.
        // Because areAllItemsEnabled returns false, the list asks this for each row.
        return items.get(position).id >= 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int type = items.get(position).type;
        // Maps item type onto the three slots declared by getViewTypeCount. Type 0 gives 0, types
        // 3 and 4 give 1, and types 1, 2 and any other value give 2.
        return type == 0 ? 0 : (type == 3 || type == 4) ? 1 : 2;
    }

    private int dp(int value) {
        return (int) AppUtils.dpToPx(value);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerMenuItem item = items.get(position);
        int textColor = mode == 1 ? Color.WHITE : Color.BLACK;
        View view;
        if (item.type == 3 || item.type == 4) {
            view = new View(context);
            // A divider is a full-width view 1dp high whose background is iconRes, so for divider
            // items iconRes names the strip's drawable or color.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            view.setBackgroundResource(item.iconRes);
        } else {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Header rows get 24dp of vertical padding and 20sp text; all other rows get 12dp and
            // 15sp.
            row.setPadding(dp(16), dp(item.type == 0 ? 24 : 12), dp(16), dp(item.type == 0 ? 24 : 12));
            ImageView icon = new ImageView(context);
            icon.setImageResource(item.iconRes);
            row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView title = new TextView(context);
            title.setTextColor(textColor);
            title.setPadding(dp(24), 0, 0, 0);
            String text = item.title;
            // Only the header shows accountId, on a second line, and only when it is non-null and
            // non-empty.
            if (item.type == 0 && item.accountId != null && item.accountId.length() > 0) {
                text = text + "\n" + item.accountId;
            }
            title.setText(text);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.type == 0 ? 20 : 15);
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            view = row;
        }
        view.setTag(item);
        return view;
    }
}
