package reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry;

import java.util.Calendar;

/**
 * One run of the word reminder: shows a notification with a word and its meaning; tapping it opens
 * MainActivity on that word with the remind / later dialog.
 */
public class ReminderWorker extends Worker {
    static final String CHANNEL_ID = "word_reminder";

    public ReminderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Calendar now = Calendar.getInstance();
        if (!ReminderManager.inWindow(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))) {
            return Result.success();
        }
        WordEntry entry = ReminderManager.getInstance().pickWord();
        if (entry == null) {
            return Result.success();
        }
        Context context = getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Word reminder", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("word", entry.word);
        intent.putExtra("open_from_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(context, entry.word.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(CHANNEL_ID.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.i_reminder_bell)
                .setContentTitle(entry.word)
                .setContentText(entry.getDefinition())
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
        return Result.success();
    }
}
