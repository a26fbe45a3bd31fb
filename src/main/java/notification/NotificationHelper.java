/*
 * Posts and cancels two notifications through the system NotificationManager, each under a fixed
 * id, so a new post replaces the earlier one. Tapping the quick-translate entry starts
 * ServiceFloating with the OPEN_POPUP extra; tapping the reminder opens MainActivity with the
 * word. On Android 8 and later each notification needs its channel. showNotification creates its
 * channel only when it is missing, while showReminder creates its channel on every call.
 * isChannelBlocked lets callers tell whether the quick-translate entry can be seen at all.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.service.ServiceFloating;

/**
 * The quick-translate entry on the notification bar (an ongoing notification whose tap opens the
 * floating look-up popup) and the word reminder notification.
 */
public class NotificationHelper {
    static final String CHANNEL_ID = "quick_translate";
    /**
     * Posting again with NOTIFICATION_ID updates the single entry, and because REMINDER_ID never
     * changes, each new reminder replaces the one shown before.
     */
    static final int NOTIFICATION_ID = 2000;
    static final String REMINDER_CHANNEL_ID = "word_reminder";
    static final int REMINDER_ID = 2001;

    private static NotificationHelper instance;

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    private void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from Android 8 (API 26) on. This lookup avoids creating the channel
            // again on every post.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Quick translate",
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    /** Shows the entry; alert=false posts it silently. */
    public void showNotification(Context context, boolean alert) {
        ensureChannel(context);
        Intent intent = new Intent(context, ServiceFloating.class);
        intent.putExtra(AppConstants.OPEN_POPUP, true);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for the service, and its
        // extras are replaced by these on each post.
        PendingIntent open = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_launcher)
                .setContentTitle("Dict Box")
                .setContentText("Tap to look up a word")
                .setOngoing(true)
                .setSilent(!alert)
                .setContentIntent(open);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void removeNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    /** Shows a word to remember; its tap opens MainActivity on the word with the reminder dialog. */
    public void showReminder(Context context, String word, String meaning) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(REMINDER_CHANNEL_ID, "Word reminder",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("word", word);
        intent.putExtra("open_from_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The word's hash code is the request code, so reminders for different words get separate
        // PendingIntents, while FLAG_UPDATE_CURRENT refreshes the extras when the same word comes
        // again.
        PendingIntent open = PendingIntent.getActivity(context, word.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(REMINDER_ID, new NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
                .setSmallIcon(R.drawable.i_reminder_bell)
                .setContentTitle(word)
                .setContentText(meaning)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    /** Shows or removes the entry. */
    public void update(Context context, boolean show) {
        if (show) {
            // update always posts silently, so turning the entry on makes no sound.
            showNotification(context, false);
        } else {
            removeNotification(context);
        }
    }

    public boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** True when notifications are off for the app or the quick-translate channel is set to none. */
    public boolean isChannelBlocked(Context context) {
        if (!areNotificationsEnabled(context)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
            // A missing channel counts as not blocked, since showNotification creates it on the
            // first post.
            return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        }
        // Before Android 8 there are no channels, so only the app-wide switch checked above
        // decides.
        return false;
    }
}
