/*
 * Shows a dialog for the periodic backup setting, with a switch that turns backup on or off and
 * plus and minus buttons for the interval in days. Every click on the interval buttons reads and
 * writes the shared JSON preferences held by DictBoxApp straight away. The switch state and the
 * confirm and cancel buttons are only reported to the BackupDialogListener, which must act on
 * them. The listener is optional, and every callback checks it for null first.
 */
package app.bookmarks;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;

import org.json.JSONException;

public class BackupDialog extends DialogFragment {
    String logTag = "BackupDialog";
    /**
     * Starts at 1 but is overwritten from preferences in onCreateView.
     */
    int dayCount = 1;
    TextView scheduleText;
    ImageButton increaseButton;
    ImageButton decreaseButton;
    /**
     * Set by the caller before the dialog is shown; when false it forces the switch off even if
     * the stored preference is on.
     */
    public boolean backupEnabled;
    BackupDialogListener listener;


    public interface BackupDialogListener {
        void onConfirm();
        void onCancel();
        void onBackupToggled(boolean enabled);
    }

    /**
     * Gets the number of days for the backup schedule from preferences.
     * @return The number of days for the backup schedule, or 3 if it can't be read.
     */
    public static int getBackupIntervalDays() {
        // getInt throws JSONException when the key is missing or not a number, so the interval
        // falls back to 3 days if no value was ever saved.
        try {
            return DictBoxApp.getPreferencesJson().getInt("NUMBER_DAY_BACKUP_SCHEDULE");
        } catch (JSONException e) {
            e.printStackTrace();
            return 3;
        }
    }

    /**
     * Checks if backup is enabled in the preferences.
     * @return true if backup is enabled, false otherwise.
     */
    public static boolean isBackupEnabled() {
        // optBoolean returns false when the key is absent, so backup counts as off until something
        // stores the flag.
        return  DictBoxApp.getPreferencesJson().optBoolean("BACKUP_ENABLED", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Backup With Dropbox");
        final View view = inflater.inflate(R.layout.copylist_dialog, container, false);

        backupSwitch = view.findViewById(R.id.backupSwitch);
        // The switch gets its starting state before the change listener is attached below, so
        // these setChecked calls never fire notifyBackupToggled.
        backupSwitch.setChecked(isBackupEnabled());

        if (!backupEnabled ) {
             backupSwitch.setChecked(false);
        }


        // Every toggle after this point is only forwarded to the listener; the dialog itself does
        // not save the switch state.
        backupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView , boolean isChecked) {
                // user is toggling switch.
                notifyBackupToggled(isChecked);
            }
        });


        scheduleText = view.findViewById(R.id.scheduleText);

        increaseButton = view.findViewById(R.id.incrButton );
        decreaseButton = view.findViewById(R.id.decrButton);

        dayCount = getBackupIntervalDays();

        scheduleText.setText((dayCount) + " " + getString( R.string.days));

        decreaseButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the interval at 1 day or more; e.g. at 1 the click does nothing, while at
                // 3 it saves and shows 2.
                if (dayCount > 1) {
                    dayCount = dayCount - 1;
                    saveScheduleDays(dayCount);
                    scheduleText.setText((dayCount) + " " + getString( R.string.days));
                }
            }
        });
        increaseButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper bound is AppConstants.MAX_SCHEDULE_DAYS. Each accepted click saves the
                // new value at once, before the user presses confirm.
                if (dayCount < AppConstants.MAX_SCHEDULE_DAYS  ) {
                    dayCount = dayCount + 1;
                    saveScheduleDays(dayCount);
                    scheduleText.setText((dayCount) + " " + getString( R.string.days));
                }
            }
        });


        confirmButton = view.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed whether or not a listener is set.
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });

        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });



        return view;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        // Sets the dialog width to 300dp or 400dp depending on AppUtils.deviceType and lets the
        // height wrap its content, before super.onResume runs.
        float margin =  (AppUtils.deviceType == 0) ? AppUtils.dpToPx(300) : AppUtils.dpToPx(400);
        window.setLayout((int) margin, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }


    public void setListener(BackupDialogListener listener) {
        this.listener = listener;
    }

    public void saveScheduleDays(int days) {
        // Updates the shared preference object, marks it changed and then saves it; a
        // JSONException is printed and swallowed, so callers never see a failure.
        try {
            DictBoxApp.getPreferencesJson().put("NUMBER_DAY_BACKUP_SCHEDULE", days);
            DictBoxApp.markPreferencesChanged();
            DictBoxApp.savePreferences();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void notifyBackupToggled(boolean enabled) {
        if (listener != null) {
            listener.onBackupToggled( enabled);
        }
    }
    
    Button confirmButton;
    Button cancelButton;
    SwitchCompat backupSwitch;
}
