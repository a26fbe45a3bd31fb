package reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Schedules the word reminders: an alarm fires ReminderReceiver NUMBERNOTIFYWORDPERDAY times a day
 * (at most AppConstants.MAX_WORDS_PER_DAY), at times spread evenly over the start-end window of
 * the day, while NOTIFICATION_ENABLED is on. Each reminder shows one word of the chosen list
 * (AppConstants.REMINDER_WORDLIST, else the history); words in the Remembered list are skipped.
 */
public class ReminderManager {
    private static ReminderManager instance;
    private final Random random = new Random();
    private volatile boolean needsUpdate;

    public static synchronized ReminderManager getInstance() {
        if (instance == null) {
            instance = new ReminderManager();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            reschedule(false);
        } else {
            cancelScheduled();
        }
    }

    /** Schedules the reminder when active, else cancels it. */
    public void setActive(boolean active) {
        setEnabled(active);
    }

    public boolean isRunning() {
        return isScheduled();
    }

    public void stop() {
        cancelScheduled();
    }

    /** Minutes from the start to the end time of the reminder window (a whole day if not after it). */
    static int windowMinutes() {
        int minutes = (AppUtils.getEndHour() * 60 + AppUtils.getEndMinute())
                - (AppUtils.getStartHour() * 60 + AppUtils.getStartMinute());
        return minutes > 0 ? minutes : 24 * 60;
    }

    static int wordsPerDay() {
        return Math.min(AppConstants.MAX_WORDS_PER_DAY,
                Math.max(1, DictBoxApp.getPreferencesJson().optInt("NUMBERNOTIFYWORDPERDAY", 3)));
    }

    /**
     * The first reminder time after now: the day's reminders start at the start time and are
     * spread evenly over the window; when today's are all past, tomorrow's first one.
     */
    static long nextReminderTime(long now) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, AppUtils.getStartHour());
        day.set(Calendar.MINUTE, AppUtils.getStartMinute());
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int perDay = wordsPerDay();
        for (int i = 0; i < perDay; i++) {
            long time = day.getTimeInMillis() + (long) i * windowMinutes() / perDay * 60000L;
            if (time > now) {
                return time;
            }
        }
        day.add(Calendar.DAY_OF_MONTH, 1);
        return day.getTimeInMillis();
    }

    public boolean isEnabled() {
        return DictBoxApp.getPreferencesJson().optBoolean("NOTIFICATION_ENABLED", false);
    }

    private static PendingIntent reminderIntent(int flags) {
        Context context = DictBoxApp.getInstance();
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the alarm for the next reminder when reminders are on, else cancels it. The next time
     * is worked out from the current settings, so calling it again only moves the alarm when they
     * changed; replace is kept for the callers.
     */
    public void reschedule(boolean replace) {
        if (!isEnabled()) {
            cancelScheduled();
            return;
        }
        AlarmManager alarms = (AlarmManager) DictBoxApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, nextReminderTime(System.currentTimeMillis()),
                reminderIntent(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public boolean isScheduled() {
        return reminderIntent(PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void cancelScheduled() {
        PendingIntent intent = reminderIntent(PendingIntent.FLAG_NO_CREATE);
        if (intent != null) {
            ((AlarmManager) DictBoxApp.getInstance().getSystemService(Context.ALARM_SERVICE)).cancel(intent);
            intent.cancel();
        }
    }

    /** Marks the word lists as changed, so the next reminder reloads them first. */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /** A random word of the reminder list that is not remembered yet, or null when none is left. */
    WordEntry pickWord() {
        WordListManager manager = WordListManager.getInstance();
        if (needsUpdate) {
            needsUpdate = false;
            manager.reloadWordListInfo();
        }
        String name = DictBoxApp.getPreferencesJson().optString(AppConstants.REMINDER_WORDLIST, "");
        WordList list = name.length() > 0 ? manager.getOrCreateList(name) : manager.historyList;
        List<WordEntry> candidates = new ArrayList<>();
        for (WordEntry entry : list.words) {
            if (!manager.rememberedList.containsWord(entry.word)) {
                candidates.add(entry);
            }
        }
        return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
    }
}
