/*
 * Shows flash card settings: a font-size slider plus night-mode and hide-word checkboxes. Initial
 * values come from `AppUtils` and the preferences JSON. Changes are reported to the
 * `SettingsListener` without being saved here, with option index 0 for night mode and 1 for hiding
 * the word.
 */
package app.bookmarks;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;

public class FlashCardSettingsDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener{
    SeekBar seekBar;
    /**
     * Inverse of the slider position: `16 - progress`.
     */
    int sizeLevel;
    public interface SettingsListener {
        void onOptionToggled(boolean enabled, int optionIndex);
        void onSizeChanged(int size);
    }

    SettingsListener listener;
    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    CheckBox nightCheck;
    CheckBox hideWordCheck;
    public boolean nightModeOn = false;
    public int hideWordSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        getDialog().getWindow().setTitle(getString(R.string.settings));

        View root = inflater.inflate(
                R.layout.popup_flash_card_settings, container, false);

        TextView title = (TextView) getDialog().findViewById(android.R.id.title);
        if (title != null) {

            int padding = 15;
            title.setPadding(padding, padding, padding, padding);
            title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        nightCheck = root.findViewById(R.id.night_mode);
        this.seekBar = root.findViewById(R.id.font_size_slider);
        // The slider runs from 0 to 14. A saved value of 6 gives progress 6 and `sizeLevel` 10. A
        // negative saved value falls back to progress 12, which matches `sizeLevel` 4 (16 − 12).
        this.seekBar.setMax(14);
        int savedSeekSize = AppUtils.getSavedFontSize();
        if (savedSeekSize >= 0) {
            this.seekBar.setProgress(savedSeekSize);
            this.sizeLevel = 16 - savedSeekSize;
        } else {
            this.seekBar.setProgress(4 + 8);
            this.sizeLevel = 4;
        }
        // Listeners are attached only after the initial values are set, so restoring saved values
        // does not notify the listener.
        this.seekBar.setOnSeekBarChangeListener(this);

        nightModeOn = AppUtils.isNightMode();

        nightCheck.setChecked(nightModeOn);
        nightCheck.setOnCheckedChangeListener(this);

        // A missing key reads as 0; any positive value checks the box.
        hideWordSetting = DictBoxApp.getPreferencesJson().optInt("HIDE_WORD_FLASHCARD", 0);

        this.hideWordCheck = root.findViewById(R.id.hide_word);
        if (hideWordSetting > 0) {
            hideWordCheck.setChecked(true);
        }
        hideWordCheck.setOnCheckedChangeListener(this);

        return root;
    }

    @Override
    public void onResume() {
        // Makes the dialog full width, as tall as its content and centered.
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int size, boolean fromUser) {
        this.sizeLevel = 16 - size;
        if (listener != null) {
            listener.onSizeChanged(size);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.night_mode) {
            if (listener != null) {
                listener.onOptionToggled(isChecked, 0);
            }
        } else {
            if (buttonView.getId() == R.id.hide_word) {
                if (listener != null) {
                    listener.onOptionToggled(isChecked, 1);
                }
            }
        }
    }
}
