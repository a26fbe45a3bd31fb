/*
 * Settings dialog for the daily word reminder. A switch turns reminders on or off, and plus and
 * minus buttons set how many words arrive per day. A list picks the word list the reminders draw
 * from. Each change is written to the shared preferences JSON and saved at once. The list shows
 * Bookmarks, History, the user's own lists and then the bundled pre_lists, each with its word
 * count.
 */
package app.bookmarks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.SortOption;

import app.ui.WordListAdapter;
import reminder.ReminderManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderSettingsDialog extends BookmarkListDialog implements WordListAdapter.ItemClickListener {
	String dialogTag = "NotificationDialog";
	ListView listView;
	TextView countText;
	int wordsPerDay = 1;
	ImageButton increaseButton;
	ImageButton decreaseButton;
	ToggleListener listener2;
	/**
	 * Reads the per-day count from the preferences JSON; a missing or unreadable value gives 3.
	 */
	public int getWordsPerDay() {
		try {
			return DictBoxApp.getPreferencesJson().getInt("NUMBERNOTIFYWORDPERDAY");
		} catch (JSONException e) {
			e.printStackTrace();
			return 3;
		}
	}
	
	/**
	 * A missing or unreadable flag counts as off.
	 */
	public boolean isNotificationEnabled() {
		try {
			return DictBoxApp.getPreferencesJson().getBoolean("NOTIFICATION_ENABLED");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void setWordsPerDay(int wordsPerDay) {
		try {
			DictBoxApp.getPreferencesJson().put("NUMBERNOTIFYWORDPERDAY", wordsPerDay);
			DictBoxApp.savePreferences();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the flag, then passes it to ReminderManager and to listener2 if one is set. The
	 * manager and listener are told even when writing the flag throws.
	 */
	public void setNotificationEnabled(boolean enabled) {
		try {
			DictBoxApp.getPreferencesJson().put("NOTIFICATION_ENABLED", enabled);
			DictBoxApp.savePreferences();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
			
		ReminderManager.getInstance().setEnabled(enabled);
		if (listener2 != null) {
			listener2.onToggled(enabled);
		}
	}

	@Override
	public void onItemClick2(int position) {
		if (this.listener != null) {
			SortOption option = (SortOption) items.get(position);
			listener.onItemCopied(option);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle(getString(R.string.daily_word_reminder));
		View v = inflater.inflate(R.layout.daily_word_settings_dialog, container, false);
		SwitchCompat mSwitch = v.findViewById(R.id.switch1);
		mSwitch.setChecked(isNotificationEnabled());
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					setNotificationEnabled(b);
				}
			});
		
		countText = v.findViewById(R.id.count_text);
		increaseButton = v.findViewById(R.id.increaseButton);
		decreaseButton = v.findViewById(R.id.decreaseButton);
		
		// The field starts at 1 but is replaced by the stored value here. The buttons keep it
		// between 1 and AppConstants.MAX_WORDS_PER_DAY and save after every step.
		wordsPerDay = getWordsPerDay();
		countText.setText(wordsPerDay + "");
		
		decreaseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (wordsPerDay > 1 ) {
						wordsPerDay -= 1;
						setWordsPerDay(wordsPerDay);
						countText.setText(wordsPerDay + "");
					}
				}
			});
		
		increaseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (wordsPerDay < AppConstants.MAX_WORDS_PER_DAY ) {
						wordsPerDay += 1;
						setWordsPerDay(wordsPerDay);
						countText.setText(wordsPerDay + "");
					}
				}
			});
		
		listView = (ListView) v.findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		items = new ArrayList<>();
		WordList  bookmarkedList = WordListManager.getInstance().getOrCreateList("Bookmarks");
		int bookmarkCount = bookmarkedList.getWordCount();
		// Fixed lists come first, titled like name (12 words), and every entry uses type 7.
		items.add(new SortOption(formatCountLabel(getString(R.string.bookmarked), bookmarkCount), "Bookmarks", 7));
		
		WordList  historyList = WordListManager.getInstance().getOrCreateList("History");
		int historyCount = historyList.getWordCount();
		items.add(new SortOption(formatCountLabel(getString(R.string.history), historyCount), "History", 7));
		
		List<SortOption> pref_options = loadWordLists();
		items.addAll(pref_options);
		
		
		// Bundled lists are opened under the pre_lists/ prefix using the name from
		// stripJsonExtension. Their count goes to the four-argument SortOption rather than into
		// the title.
		List<String> preListNames = WordListManager.getInstance().getPreListNames();
		for (String txtfileName: preListNames) {
			String name = WordListManager.getInstance().stripJsonExtension(txtfileName);
			WordList l = WordListManager.getInstance().getOrCreateList("pre_lists/" + name);
			int wordCount = l.getWordCount();
			items.add(new SortOption(l.name, "pre_lists/" + name ,7, wordCount));
		}
		
		
		WordListAdapter adapter = new WordListAdapter(items);
		// The adapter's selected list comes from the inherited query field.
		adapter.selectedListName = query;
		listView.setAdapter(adapter);
		// The dialog listens to both the list view, through onItemClick, and the adapter.
		adapter.setOnItemClickListener(this);
		
		return v;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DictBoxApp.logSelectContent("reminderlist", ((SortOption) items.get(position)).listName,	"");
		DictBoxApp.putPreference(AppConstants.REMINDER_LIST_KEY, ((SortOption) items.get(position)).listName);
		DictBoxApp.savePreferences();
		if (listener != null) {
			listener.onItemSelected((SortOption) items.get(position));
			WordListAdapter adapter = (WordListAdapter) listView.getAdapter();
			if (adapter != null) {
				adapter.refreshSelectedList();
				adapter.notifyDataSetChanged();
			}

		}		
	}
	
	/**
	 * For example, name Bookmarked with count 12 gives Bookmarked (12 words).
	 */
	private String formatCountLabel(String name, int count) {
		return String.format("%s (%d words)", name,  count);
	}
	
	@Override
	public List  loadWordLists() {
		List<SortOption>  itms = new ArrayList<>();

		JSONArray a =	getWordListInfo();
		for (int i=0; i<a.length();i++) {
			JSONObject l = (JSONObject)a.opt(i);
			SortOption s = new SortOption(l);
			s.type = 7;
			
			WordList wordList = WordListManager.getInstance().getOrCreateList(s.listName);
			int wordCount = wordList.getWordCount();
			s.title = formatCountLabel(s.title, wordCount);
			itms.add(s);
		}
		
		return itms;
	}
	
	public interface ToggleListener {
		public void onToggled(boolean enabled);
	}
}
