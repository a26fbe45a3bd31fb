package reminder;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the word reminders: a periodic ReminderWorker shows one word of the chosen list
 * (AppConstants.REMINDER_WORDLIST, else the history) NUMBERNOTIFYWORDPERDAY times a day (at most
 * AppConstants.MAX_WORDS_PER_DAY), spread over the start-end window of the day. Words in the
 * Remembered list are skipped.
 */
public class ReminderManager {
    static final String WORK_NAME = "word_reminder";
    static final String KEY_SCHEDULED = "REMINDER_SCHEDULED";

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

    /** True when the time of day (minutes after midnight) lies in the start-end window. */
    static boolean inWindow(int minuteOfDay) {
        int start = AppUtils.getStartHour() * 60 + AppUtils.getStartMinute();
        int end = AppUtils.getEndHour() * 60 + AppUtils.getEndMinute();
        if (end <= start) {
            return true;
        }
        return minuteOfDay >= start && minuteOfDay <= end;
    }

    /**
     * Starts the periodic reminder; replace restarts it so a new list or rate takes effect now.
     * WorkManager runs periodic work at most every 15 minutes.
     */
    public void reschedule(boolean replace) {
        int perDay = Math.min(AppConstants.MAX_WORDS_PER_DAY,
                Math.max(1, DictBoxApp.getPreferencesJson().optInt("NUMBERNOTIFYWORDPERDAY", 1)));
        long minutes = Math.max(15, windowMinutes() / perDay);
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ReminderWorker.class, minutes, TimeUnit.MINUTES).build();
        WorkManager.getInstance(DictBoxApp.getInstance()).enqueueUniquePeriodicWork(WORK_NAME,
                replace ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, request);
        DictBoxApp.putPreference(KEY_SCHEDULED, Boolean.TRUE);
        DictBoxApp.savePreferences();
    }

    public boolean isScheduled() {
        return DictBoxApp.getPreferencesJson().optBoolean(KEY_SCHEDULED, false);
    }

    public void cancelScheduled() {
        WorkManager.getInstance(DictBoxApp.getInstance()).cancelUniqueWork(WORK_NAME);
        DictBoxApp.putPreference(KEY_SCHEDULED, Boolean.FALSE);
        DictBoxApp.savePreferences();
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
