/*
 * Configures the word reminder: an enable switch, a words-per-day counter, a daily time window and
 * a list of word lists to pick the reminder source from. onCreate reads every value from the
 * preferences JSON and AppUtils, then builds reminderItems in a fixed order: Bookmarks, History,
 * the lists stored under "wordlist-info", then the bundled pre_lists. A row click stores the
 * chosen list under REMINDER_LIST_KEY and activates ReminderManager, while onItemClick2 opens the
 * list itself. The time window is checked and stored by applyTimeRange, which runs both at startup
 * and from onTimeSet.
 */
package com.dalvifen.dictbox.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import reminder.ReminderManager;
import app.ui.WordListAdapter;

import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.SortOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordReminderActivity extends BaseActivity implements ListView.OnItemClickListener ,WordListAdapter.ItemClickListener, TimePickerDialog.OnTimeSetListener {
    TextView wordsPerDayText;
    AppCompatImageButton increaseButton, decreaseButton;
    ListView reminderList;
    /**
     * Positions must line up with the adapter rows, because both click handlers index straight
     * into this list.
     */
    protected List reminderItems;
    /**
     * Kept between 1 and AppConstants.MAX_WORDS_PER_DAY by the two buttons.
     */
    int wordsPerDay = 1;
    TextView timeRangeText;

    /**
     * For example, a title of "Bookmarks" with 12 words gives "Bookmarks (12 words)".
     */
    private String formatListTitle(String title, int wordCount) {
        return String.format("%s (%d words)", title, wordCount);
    }

    private void stopNotifier() {
        if (ReminderManager.getInstance().isRunning()) {
            ReminderManager.getInstance().stop();
        }
    }

    private void showTimePicker() {
        // Builds the picker with the stored start and end hour and minute, and passes in this
        // activity, which implements TimePickerDialog.OnTimeSetListener.
        TimePickerDialog tpd = TimePickerDialog.newInstance(this, AppUtils.getStartHour(), AppUtils.getStartMinute(), false, AppUtils.getEndHour(), AppUtils.getEndMinute());
        tpd.setTabIndicators("START", "END");
        tpd.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
        tpd.show(getFragmentManager(), "TimePickerDialog");
    }

    static void launchTimePicker(WordReminderActivity activity){
        activity.showTimePicker();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_reminder);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SwitchCompat swit = (SwitchCompat) findViewById(R.id.switch1);
        swit.setChecked(isNotificationEnabled());

        // The listener is attached after setChecked, so restoring the stored state neither
        // re-saves it nor touches ReminderManager.
        swit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNotificationEnabled(isChecked);
            }
        });
        wordsPerDayText = (TextView) findViewById(R.id.wordsPerDayText);
        increaseButton = (AppCompatImageButton) findViewById(R.id.increaseButton);
        decreaseButton = (AppCompatImageButton) findViewById(R.id.decreaseButton);
        wordsPerDay = getWordsPerDay();
        wordsPerDayText.setText(wordsPerDay + "");
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lower bound is 1. The new value goes into memory and the preferences JSON, and
                // the label is refreshed.
                if (wordsPerDay > 1) {
                    wordsPerDay--;
                    saveWordsPerDay(wordsPerDay);
                    wordsPerDayText.setText(wordsPerDay + "");
                }
            }
        });
        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wordsPerDay < AppConstants.MAX_WORDS_PER_DAY) {
                    wordsPerDay++;
                    saveWordsPerDay(wordsPerDay);
                    wordsPerDayText.setText(wordsPerDay + "");
                }
            }
        });

        AppCompatButton timeRangeButton = (AppCompatButton) findViewById(R.id.button2);
        timeRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchTimePicker(WordReminderActivity.this);
            }
        });
        timeRangeText = (TextView) findViewById(R.id.text);

        reminderList = (ListView) findViewById(R.id.listView);
        reminderList.setOnItemClickListener(this);
        reminderItems = new ArrayList();
        int bookmarkWordCount = WordListManager.getInstance().getOrCreateList("Bookmarks").getWordCount();
        // Bookmarks and History are always the first two rows. Every reminder row built here uses
        // type 7.
        reminderItems.add(new SortOption(formatListTitle(getString(R.string.category_options_bookmarks), bookmarkWordCount), "Bookmarks", 7));
        int historyWordCount = WordListManager.getInstance().getOrCreateList("History").getWordCount();
        reminderItems.add(new SortOption(formatListTitle(getString(R.string.category_options_history), historyWordCount), "History", 7));

        // Stored lists go after the two fixed rows and before the bundled ones, each retitled with
        // its current word count.
        List savedWordlist = loadReminderLists();
        reminderItems.addAll(savedWordlist);
        for (String filePath : (List<String>) WordListManager.getInstance().getPreListNames()) {
            // The JSON extension is stripped from each file name, and the list is addressed as
            // "pre_lists/" plus that name. This row also receives the word count as a fourth
            // argument.
            String itmName = WordListManager.getInstance().stripJsonExtension(filePath);
            WordList wordLst = WordListManager.getInstance().getOrCreateList("pre_lists/" + itmName);
            int wordCount = wordLst.getWordCount();
            reminderItems.add(new SortOption(formatListTitle(wordLst.name, wordCount), "pre_lists/" + itmName, 7, wordCount));
        }
        WordListAdapter wordListAdapter = new WordListAdapter(reminderItems);
        reminderList.setAdapter(wordListAdapter);
        wordListAdapter.setOnItemClickListener(this);
        // Shows the stored window at startup. Because save is false, ReminderManager is not
        // activated, but the values are still written back and preferences saved. An invalid
        // stored range shows a toast and leaves the label unset.
        applyTimeRange(AppUtils.getStartHour(), AppUtils.getStartMinute(), AppUtils.getEndHour(), AppUtils.getEndMinute(), false);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDayStart, int minuteStart, int hourOfDayEnd, int minuteEnd) {
        // Runs a range through the same checks as startup, with save set to true so that an
        // accepted range also activates ReminderManager.
        applyTimeRange(hourOfDayStart, minuteStart, hourOfDayEnd, minuteEnd, true);
    }

    /**
     * Compares times within one day only. 9:30 to 9:30 passes, while 22:00 to 01:00 fails because
     * the end hour is lower.
     */
    boolean isValidTimeRange(int hourStart, int minuteStart, int hourEnd, int minuteEnd) {
        if (hourEnd > hourStart) {
            return true;
        } else if (hourEnd == hourStart) {
            if (minuteEnd >= minuteStart) {
                return true;
            }
        }
        return false;
    }

    private void applyTimeRange(int hourStart, int minuteStart, int hourEnd, int minuteEnd, boolean save) {
        // Single digits are padded, so 9:05 to 17:30 renders as "Start - 09h05 || End - 17h30".
        String sHourStart = hourStart < 10 ? "0" + hourStart : "" + hourStart;
        String sMinuteStart = minuteStart < 10 ? "0" + minuteStart : "" + minuteStart;
        String sHourEnd = hourEnd < 10 ? "0" + hourEnd : "" + hourEnd;
        String sMinuteEnd = minuteEnd < 10 ? "0" + minuteEnd : "" + minuteEnd;
        String timeRange = "Start - " + sHourStart + "h" + sMinuteStart + " || End - " + sHourEnd + "h"
                + sMinuteEnd;
        if (isValidTimeRange(hourStart, minuteStart, hourEnd, minuteEnd)) {
            // The window length in minutes. 9:00 to 9:20 gives 20 and is rejected, while 9:00 to
            // 9:30 gives 30 and is accepted.
            int duration = (hourEnd - hourStart) * 60 + (minuteEnd - minuteStart);
            if (duration < 30) {
                Toast.makeText(this, "End Time must greater than Start Time at least 30 minutes", Toast.LENGTH_LONG).show();
            } else {
                timeRangeText.setText(timeRange);
                AppUtils.setStartHour(hourStart);
                AppUtils.setStartMinute(minuteStart);
                AppUtils.setEndHour(hourEnd);
                AppUtils.setEndMinute(minuteEnd);
                try {
                    DictBoxApp.savePreferences();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the onTimeSet path activates the reminder here. The startup call just stores the
                // values.
                if (save) {
                    ReminderManager.getInstance().setActive(true);
                }

            }
        } else {
            Toast.makeText(this, "Your time selected is not valid. End Time must greater than Start Time",
                    Toast.LENGTH_LONG).show();
        }
    }

    public int getWordsPerDay(){
        // 3 is returned when the key is missing, because getInt throws before the assignment.
        int v = 3;
        try {
            v = DictBoxApp.getPreferencesJson().getInt("NUMBERNOTIFYWORDPERDAY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;

    }

    /**
     * Returns an empty array on any failure, so loadReminderLists never receives null.
     */
    public JSONArray getWordListInfo(){
        JSONArray d = null;
        try {
            d = DictBoxApp.getPreferencesJson().getJSONArray("wordlist-info");
        } catch (Exception e) {
            e.printStackTrace();
            d = new JSONArray();
        }
        return d;
    }

    public List loadReminderLists(){
        List items = new ArrayList<>();
        JSONArray jsonArray = getWordListInfo();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = (JSONObject) jsonArray.opt(i);
            // Each stored object becomes a SortOption that is forced to type 7 and retitled with
            // the word count of the list named by listName.
            SortOption itm = new SortOption(json);
            itm.type = 7;
            String listName = itm.listName;
            WordList wordLst = WordListManager.getInstance().getOrCreateList(listName);
            int wordCount = wordLst.getWordCount();
            itm.title = formatListTitle(itm.title, wordCount);
            items.add(itm);
        }
        return items;
    }

    public boolean isNotificationEnabled(){
        // Off when the key is missing.
        boolean v = false;
        try {
            v = DictBoxApp.getPreferencesJson().getBoolean("NOTIFICATION_ENABLED");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;
    }

    public void saveWordsPerDay(int v){
        try {
            DictBoxApp.getPreferencesJson().put("NUMBERNOTIFYWORDPERDAY", v);
            DictBoxApp.savePreferences();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public void setNotificationEnabled(boolean v){
        try {
            DictBoxApp.getPreferencesJson().put("NOTIFICATION_ENABLED", v);
            DictBoxApp.savePreferences();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        applyNotificationState(v);

    }
    public void applyNotificationState(boolean on) {
        if(!on){
            // Switching off deactivates ReminderManager.
            ReminderManager.getInstance().setActive(false);
        }else {
            ReminderManager.getInstance().setActive(true);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        SortOption option = (SortOption) reminderItems.get(position);
        DictBoxApp.logSelectContent("reminderlist", option.listName, "");
        try {
            // The list name is saved before ReminderManager is activated. refreshSelectedList and
            // notifyDataSetChanged then redraw the rows after the change.
            DictBoxApp.getPreferencesJson().put(AppConstants.REMINDER_LIST_KEY, option.listName);
            DictBoxApp.savePreferences();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ReminderManager.getInstance().setActive(true);
        WordListAdapter wdLst = (WordListAdapter) reminderList.getAdapter();
        if (wdLst != null) {
            wdLst.refreshSelectedList();
            wdLst.notifyDataSetChanged();
        }
    }

    public void openWordList(SortOption option){
        Intent msgIntent = new Intent(this, FlashCardWordListActivity.class);
        Bundle inte = new Bundle();
        // Sends SCROLLTOPOSITION as -1 along with the list name and its type, which is 7 for every
        // row built here.
        inte.putInt("SCROLLTOPOSITION", -1);
        inte.putString("wordlist", option.listName);
        inte.putInt("wordlist_type", option.type);
        msgIntent.putExtras(inte);
        startActivity(msgIntent);
    }

    @Override
    public void onItemClick2(int p) {
        // p indexes reminderItems directly, which works because the adapter was built from this
        // same list.
        SortOption option = (SortOption)reminderItems.get(p);
        openWordList(option);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
