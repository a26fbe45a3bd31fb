package reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvifen.dictbox.WordEntry;

import notification.NotificationHelper;

/** A due word reminder: shows a word of the reminder list, then sets the alarm for the next one. */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderManager manager = ReminderManager.getInstance();
        if (manager.isEnabled()) {
            WordEntry entry = manager.pickWord();
            if (entry != null) {
                NotificationHelper.getInstance().showReminder(context, entry.word, entry.getDefinition());
            }
        }
        manager.reschedule(false);
    }
}
