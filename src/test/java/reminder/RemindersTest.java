/*
 * Checks word reminders from their screens through to what they cause: the reminder settings
 * screen and the reminder dialog on the word lists screen store their choices and arm or cancel an
 * alarm through ReminderManager. A fired alarm posts a notification for a word from the chosen
 * list, and tapping it opens the reminder dialog on the main screen. Settings live in DictBoxApp's
 * preference JSON and in AppUtils' start and end times, and nextReminderTime computes each alarm
 * time from them. The shadows of the alarm and notification managers are taken again for each
 * test, so their contents can be inspected. A last test turns the quick-translate notification on
 * and off from the settings list.
 */
package reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ui.SettingsAdapter;
import app.ui.WordListAdapter;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.WordReminderActivity;
import com.dalvifen.dictbox.model.MenuItem2;
import com.dalvifen.dictbox.model.SortOption;
import com.dalvifen.dictbox.service.ServiceFloating;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Word reminders (settings screen, alarm, notification, reminder dialog) and the quick-translate entry. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Fresh shadows each test give access to the alarms and notifications this test produced.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reminder screen as the main screen opens it. */
    private WordReminderActivity openReminderScreen() {
        // The "show_notification_list" extra makes the main screen start the reminder screen.
        Intent start = new Intent(context, MainActivity.class).putExtra("show_notification_list", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Skips other activities the main screen starts until the reminder screen's intent comes
        // up.
        while (!WordReminderActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        // Built from that same intent, so the reminder screen sees the extras the main screen gave
        // it.
        return Robolectric.buildActivity(WordReminderActivity.class, next).setup().get();
    }

    /** Reminders on, for the Bookmarks list (holding the given words), 3 a day from 9:00 to 17:00. */
    private WordReminderActivity turnOnForBookmarks(String... words) {
        for (String word : words) {
            // Looking the words up puts them in the bookmark list, so the reminders have words to
            // pick from.
            WordListManager.getInstance().bookmarkList.recordLookup(word);
        }
        WordReminderActivity screen = openReminderScreen();
        ((CompoundButton) screen.findViewById(R.id.switch1)).setChecked(true);
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Sets 9:00 to 17:00 directly through the callback the time picker would call.
        screen.onTimeSet(null, 9, 0, 17, 0);
        return screen;
    }

    private void fireNextAlarm() {
        // Fires the earliest scheduled alarm; idling lets the posted work run, such as posting the
        // notification and arming the next alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
    }

    private static long at(int day, int hour, int minute) {
        // Builds a fixed local time, moved by whole days. Seconds and milliseconds are zeroed so
        // it compares exactly with the computed times.
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.JUNE, 10 + day, hour, minute, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    @Test
    public void turningRemindersOnSchedulesWordsOfTheChosenList() {
        WordListManager.getInstance().bookmarkList.recordLookup("alpha");
        WordListManager.getInstance().bookmarkList.recordLookup("beta");
        WordReminderActivity screen = openReminderScreen();
        ((CompoundButton) screen.findViewById(R.id.switch1)).setChecked(true);
        // One press of increase makes the per-day count the 4 asserted below.
        screen.findViewById(R.id.increaseButton).performClick();
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // The hours are stored before the picker opens, so its OK button confirms 9 to 17.
        AppUtils.setStartHour(9);
        AppUtils.setEndHour(17);
        screen.findViewById(R.id.button2).performClick();
        idle();
        // The picker is a platform DialogFragment, so it is found through getFragmentManager
        // rather than the support fragment manager.
        android.app.DialogFragment picker = (android.app.DialogFragment) screen.getFragmentManager()
                .findFragmentByTag("TimePickerDialog");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(DictBoxApp.getPreferencesJson().optBoolean("NOTIFICATION_ENABLED"));
        assertEquals("Bookmarks", DictBoxApp.getPreferencesJson().optString(AppConstants.REMINDER_WORDLIST));
        assertEquals(4, DictBoxApp.getPreferencesJson().optInt("NUMBERNOTIFYWORDPERDAY"));
        assertEquals(9, AppUtils.getStartHour());
        assertEquals(17, AppUtils.getEndHour());
        assertTrue(ReminderManager.getInstance().isScheduled());
        // The armed alarm must fire exactly at the next reminder time counted from now.
        assertEquals(ReminderManager.nextReminderTime(System.currentTimeMillis()),
                alarms.peekNextScheduledAlarm().triggerAtTime);
        // The first row is the chosen list with the number of its words, and it is ticked.
        ListView lists = screen.findViewById(R.id.listView);
        WordListAdapter adapter = (WordListAdapter) lists.getAdapter();
        assertEquals("Bookmarks (" + WordListManager.getInstance().bookmarkList.getWordCount() + " words)",
                ((SortOption) adapter.getItem(0)).title);
        assertEquals("Bookmarks", adapter.selectedListName);
    }

    @Test
    public void dueReminderPostsAWordWhoseTapOpensTheReminderDialog() throws Exception {
        turnOnForBookmarks("gamma");
        // Every other bookmarked word is removed, so the reminder can only pick "gamma".
        WordListManager.getInstance().bookmarkList.words.removeIf(w -> !w.word.equals("gamma"));
        fireNextAlarm();

        Notification note = notifications.getAllNotifications().get(0);
        assertEquals("gamma", note.extras.getString(Notification.EXTRA_TITLE));
        // Firing an alarm arms the next one.
        assertTrue("the next reminder is set", ReminderManager.getInstance().isScheduled());

        // The notification's tap intent, replayed on the main screen, must open the reminder
        // dialog for that word.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(note.contentIntent).getSavedIntent()).setup().get();
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("WordReminderAlertDialog");
        assertEquals("gamma", ((TextView) dialog.getView().findViewById(R.id.reminder_word)).getText().toString());
        dialog.getView().findViewById(R.id.remind_button).performClick();
        // The remind button files the word into the remembered list.
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("gamma"));

        // The list is exhausted (its only word is learned): the next reminder posts nothing.
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        fireNextAlarm();
        assertTrue(notifications.getAllNotifications().isEmpty());
        // Even when there is nothing left to post, the following reminder is still armed.
        assertTrue(ReminderManager.getInstance().isScheduled());
    }

    @Test
    public void turningRemindersOffLeavesNothingScheduled() {
        WordReminderActivity screen = turnOnForBookmarks("delta");
        ((CompoundButton) screen.findViewById(R.id.switch1)).setChecked(false);
        // Switching off both clears ReminderManager's state and removes the alarm from the alarm
        // manager.
        assertFalse(ReminderManager.getInstance().isScheduled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Choosing a list or a time range while off does not schedule them again.
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // While reminders are off, changing the list or the time range must not arm a new alarm.
        screen.onTimeSet(null, 8, 0, 20, 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderSettingsFromTheWordListsScreenTurnRemindersOnAndOff() {
        BookmarkActivity wordLists = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        // The reminder menu item opens the reminder settings as a dialog fragment tagged
        // "NotificationDialog".
        shadowOf(wordLists).clickMenuItem(R.id.menu_reminder);
        idle();
        View dialog = ((DialogFragment) wordLists.getSupportFragmentManager()
                .findFragmentByTag("NotificationDialog")).getView();
        CompoundButton toggle = dialog.findViewById(R.id.switch1);

        toggle.setChecked(true);
        ((ListView) dialog.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        // Row 1 in the dialog's list is the History list.
        assertEquals("History", DictBoxApp.getPreferencesJson().optString(AppConstants.REMINDER_WORDLIST));
        assertEquals(ReminderManager.nextReminderTime(System.currentTimeMillis()),
                alarms.peekNextScheduledAlarm().triggerAtTime);
        toggle.setChecked(false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        dialog.findViewById(R.id.increaseButton).performClick();
        String perDay = ((TextView) dialog.findViewById(R.id.count_text)).getText().toString();
        // Running onCreate again acts as the next start of the app; the count shown before must be
        // read back from the stored preference.
        DictBoxApp.getInstance().onCreate(); // the next start
        assertEquals(perDay, String.valueOf(DictBoxApp.getPreferencesJson().optInt("NUMBERNOTIFYWORDPERDAY")));
    }

    @Test
    public void quickTranslateSwitchPostsAndRemovesTheLookupEntry() throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.listView);
        SettingsAdapter adapter = (SettingsAdapter) list.getAdapter();
        int row = 0;
        // Walks the settings rows until it reaches the quick-translate notification switch.
        while (((MenuItem2) adapter.getItem(row)).adapterType != SettingsAdapter.SettingType.QUICK_TRANSLATE_NOTIFICATION) {
            row++;
        }
        CompoundButton toggle = adapter.getView(row, null, list).findViewById(R.id.switchView);

        toggle.setChecked(true);
        Notification note = notifications.getAllNotifications().get(0);
        // The quick-translate notification is ongoing. Its tap starts ServiceFloating as a
        // service, with OPEN_POPUP set.
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertTrue(shadowOf(note.contentIntent).isServiceIntent());
        assertEquals(ServiceFloating.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(AppConstants.OPEN_POPUP, false));

        toggle.setChecked(false);
        // Switching off removes the notification again.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void remindersAreSpreadEvenlyOverTheTimeRange() {
        AppUtils.setStartHour(9);
        AppUtils.setStartMinute(0);
        AppUtils.setEndHour(17);
        AppUtils.setEndMinute(0);
        DictBoxApp.putPreference("NUMBERNOTIFYWORDPERDAY", 4);
        // 9:00 to 17:00 with 4 a day gives slots at 9:00, 11:00, 13:00 and 15:00, spaced 8 h / 4 =
        // 2 h apart. Before the range (7:30) the first slot is expected. A time on a slot, such as
        // 13:00, gives the following slot, and 15:00 moves on to the next day's 9:00.
        assertEquals(at(0, 9, 0), ReminderManager.nextReminderTime(at(0, 7, 30)));
        assertEquals(at(0, 11, 0), ReminderManager.nextReminderTime(at(0, 10, 0)));
        assertEquals(at(0, 15, 0), ReminderManager.nextReminderTime(at(0, 13, 0)));
        assertEquals("after the last one, tomorrow's first", at(1, 9, 0), ReminderManager.nextReminderTime(at(0, 15, 0)));

        DictBoxApp.putPreference("NUMBERNOTIFYWORDPERDAY", 1000);
        // A stored count above the limit is capped at MAX_WORDS_PER_DAY.
        assertEquals(AppConstants.MAX_WORDS_PER_DAY, ReminderManager.wordsPerDay());
    }

    @Test
    public void timeRangeEndingBeforeOrWithinHalfAnHourOfItsStartIsRefused() {
        // Built without an intent; onTimeSet is called directly for three ranges.
        WordReminderActivity screen = Robolectric.buildActivity(WordReminderActivity.class).setup().get();
        screen.onTimeSet(null, 10, 0, 18, 30);
        screen.onTimeSet(null, 22, 0, 1, 0);
        screen.onTimeSet(null, 9, 0, 9, 20);
        assertEquals(10, AppUtils.getStartHour());
        assertEquals(18, AppUtils.getEndHour());
        // 10:00 to 18:30 is kept. 22:00 to 1:00 ends before it starts and 9:00 to 9:20 spans only
        // 20 minutes, so both are refused and the stored times stay 10, 18 and 30.
        assertEquals(30, AppUtils.getEndMinute());
    }
}
