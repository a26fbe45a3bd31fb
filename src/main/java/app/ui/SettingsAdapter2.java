/*
 * Builds a settings list with a switch row for real-time display and an info row that shows the
 * selected word overlay; getView also handles a seek bar row type for font size. The adapter
 * itself listens to every switch and seek bar it binds. Switch changes for setting 1 go to the
 * ToggleListener, and user drags on the seek bar write the chosen percentage into the preferences
 * JSON and update the label. Row state is read from the preferences JSON at bind time, and
 * setSettingValue refreshes the info row's value text.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.MenuOption;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter2 extends BaseAdapter implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Called with the new checked state of the setting 1 switch, but only when the change happens
     * while this adapter is the switch's listener.
     */
    public interface ToggleListener {
        void onToggled(boolean enabled);
    }

    public ToggleListener listener;
    /**
     * Shared across rows: it points at the label of the most recently inflated seek row, and
     * onProgressChanged writes the percentage to it.
     */
    TextView seekLabel;

    public void setListener(ToggleListener listener) {
        this.listener = listener;
    }

    List<MenuOption> items;
    LayoutInflater inflater;
    Context context;
    String logTag = "CustomGoogleNavigationAdapter";

    public SettingsAdapter2(Context ctx) {
        // The context must be an Activity, since its layout inflater is taken by a cast.
        inflater = ((Activity) ctx).getLayoutInflater();
        this.context = ctx;

        items = new ArrayList<>();
        // Setting 1 (real-time display) shown as a toggle row (view type 1)
        items.add(new MenuOption(
                1,
                1,
                getResString(R.string.setting_real_time_title),
                getResString(R.string.setting_real_time_detail)
        ));
        // Setting 2 (word overlay) shown as an info row (view type 3)
        items.add(new MenuOption(
                2,
                3,
                getResString(R.string.settings_word_overlay_title),
                getResString(R.string.settings_word_overlay_detail),
                WordOverlaySettingActivity.getSelectedWordTitle()
        ));
    }

    private String getResString(int resId) {
        return context.getString(resId);
    }

    /**
     * Only setting 2 can change here; any other id leaves the values as they were, though the list
     * is still redrawn. For example, setSettingValue(2, title) sets the info row's value text on
     * the next bind.
     */
    public void setSettingValue(int settingId, String value) {
        for (Object item : items) {
            MenuOption option = (MenuOption) item;
            if (option.settingId == settingId && option.settingId == 2) {
                option.value = value;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the MenuOption: 1 for a switch, 2 for a seek bar and 3 for an
        // info row.
        return items.get(position).viewType;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);

        switch (type) {
            case 1: {
                SwitchHolder holder;
                if (view == null || !(view.getTag() instanceof SwitchHolder)) {
                    view = inflater.inflate(R.layout.settings_item2, parent, false);
                    holder = new SwitchHolder();

                    holder.titleView = (TextView) view.findViewById(R.id.list_item_text_view1);
                    holder.subtitleView = (TextView) view.findViewById(R.id.list_item_text_view2);
                    view.setTag(R.layout.settings_item2, holder);

                    holder.switchView = (SwitchCompat) view.findViewById(R.id.toggle_view);
                } else {
                    holder = (SwitchHolder) view.getTag();
                }

                // The listener is cleared before setChecked below and set again after it, so that
                // restoring the saved state does not fire onToggled.
                holder.switchView.setOnCheckedChangeListener(null);

                if (items.get(position).settingId == 1) {
                    // The tag marks the switch as setting 1, so onCheckedChanged can tell which
                    // setting fired.
                    holder.switchView.setTag(1);

                    // A missing toggle key reads as false, so the switch starts off.
                    if (DictBoxApp.getPreferencesJson().optBoolean(AppConstants.TOGGLE_KEY, false)) {
                        holder.switchView.setChecked(true);
                    } else {
                        holder.switchView.setChecked(false);
                    }
                }
                holder.switchView.setOnCheckedChangeListener(this);

                holder.titleView.setText(items.get(position).title);
                holder.subtitleView.setText(items.get(position).subtitle);
                return  view;
            }
            case 2: {
                SeekHolder holder;
                if (view == null || !(view.getTag() instanceof SeekHolder)) {
                    view = inflater.inflate(R.layout.settings_item_seek, parent, false);
                    holder = new SeekHolder();
                    seekLabel = (TextView) view.findViewById(R.id.seek_title);
                    holder.labelView = seekLabel;
                    holder.seekBar = view.findViewById(R.id.seekBar);
                    holder.seekBar.setOnSeekBarChangeListener(this);
                    // Progress runs from 0 to 10, one step per 10%, which covers 100% to 200%.
                    holder.seekBar.setMax(10);
                } else {
                    holder = (SeekHolder) view.getTag();
                }

                try {
                    // Values below 100 fall back to 110; each progress step is 10%
                    int timeView = DictBoxApp.getPreferencesJson().getInt(AppConstants.TEXT_SIZE_KEY);

                    if (timeView < 100) timeView = 110;

                    // For example, a stored 150 gives progress 5 and a label of 150%. A stored 155
                    // also gives progress 5 by integer division, while the label shows 155%. A
                    // stored 80 becomes 110 and gives progress 1.
                    int multiply = (timeView - 100) / 10;

                    if (seekLabel != null) {
                        seekLabel.setText(getResString(R.string.title_font_size) + ": " + (timeView) + "%");
                    }
                    holder.seekBar.setProgress(multiply);
                } catch (Exception e) {
                    // A missing or non-numeric size key makes getInt throw, which leaves the label
                    // and progress unchanged.
                    e.printStackTrace();
                }

                view.setTag(R.layout.settings_item_seek, holder);
                return view;
            }
            case 3: {
                InfoHolder holder;
                if (view == null || !(view.getTag() instanceof InfoHolder)) {
                    view = inflater.inflate(R.layout.settings_info_item, parent, false);
                    holder = new InfoHolder();

                    holder.titleView = (TextView) view.findViewById(R.id.list_item_text_view1);
                    holder.subtitleView = (TextView) view.findViewById(R.id.list_item_text_view2);
                    holder.valueView = (TextView) view.findViewById(R.id.list_value_view);
                    view.setTag(R.layout.settings_info_item,holder);
                } else {
                    holder = (InfoHolder) view.getTag();
                }

                holder.titleView.setText(items.get(position).title);
                holder.subtitleView.setText(items.get(position).subtitle);
                // For setting 2, the value starts as the selected word title read at construction
                // and later follows setSettingValue.
                holder.valueView.setText(items.get(position).value);
                return view;
            }
            default:
                return view;
        }
    }

    // CompoundButton.OnCheckedChangeListener implementation
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Switches without a tag map to -1 and never reach the listener; the tag must be an
        // Integer for the cast.
        int settingId = buttonView.getTag() != null ? (Integer) buttonView.getTag() : -1;

        if (settingId == 1 && listener != null) {
            listener.onToggled(isChecked);
        }
    }

    // OnSeekBarChangeListener implementation
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
        // Only user drags are handled, so the setProgress call in getView does not write back into
        // preferences.
        if (isUser) {
            // Inverts the mapping in getView: progress 3 gives 130, which is stored and shown as
            // 130%.
            int timeView = progress * 10 + 100;

            if (seekLabel != null) {
                seekLabel.setText(getResString(R.string.title_font_size) + ": " + (timeView) + "%");
            }

            try {
                // Stores the percentage in the preferences JSON object returned by the app; a
                // failed put is dropped, and the label keeps the new value.
                DictBoxApp.getPreferencesJson().put(AppConstants.TEXT_SIZE_KEY, timeView);
            } catch (Exception e) {
                // Ignore persistence errors for seekbar UI
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * There is one holder class per row kind: switch rows, info rows and seek rows.
     */
    static class SwitchHolder {
        TextView titleView;
        TextView subtitleView;
        SwitchCompat switchView;
    }

    static class InfoHolder {
        TextView titleView;
        TextView subtitleView;
        TextView valueView;
    }

    static class SeekHolder {
        TextView labelView;
        SeekBar seekBar;
    }
}
