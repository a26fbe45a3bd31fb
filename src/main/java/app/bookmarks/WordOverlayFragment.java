/*
 * Shows one random word from the word list selected in the overlay settings, with its plain
 * meaning hidden behind a toggle. Buttons bookmark the word, speak it, search it in the main app
 * or close the overlay. onCreateView wires the buttons and calls loadRandomWord, which sets the
 * shared word field that the button handlers read. Speaking stamps a request time. The fragment
 * listens on EventBus between onStart and onStop, and restores the speak icon only when an
 * ItemInfo event carries that same time.
 */
package app.bookmarks;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.OverlayActivity;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.ItemInfo;
import textutils.TextFormatter;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WordOverlayFragment extends Fragment {

	public static WordOverlayFragment newInstance() {
		WordOverlayFragment f = new WordOverlayFragment();
		return f;
	}

	TextView wordView;
	TextView definitionView;
	TextView toggleView;
	ImageButton favoriteButton;
	ImageButton searchButton;
	ImageView speakIcon;
	ProgressBar progressBar;
	/**
	 * Timestamp of the latest speak request, matched against ItemInfo.sortOrder to tell which
	 * completion to act on.
	 */
	long requestTime;
	/**
	 * Empty until a word is loaded; the bookmark icon is not updated while it stays empty.
	 */
	String word = "";

	private void toggleFavorite() {
		// Removes the word if it is bookmarked and otherwise adds or increments it; both branches
		// save the list and refresh the icon right away.
		if (WordListManager.getInstance().bookmarkList.containsWord(this.word)) {
			WordListManager.getInstance().bookmarkList.removeWord(this.word);
			WordListManager.getInstance().bookmarkList.saveToFile(true);
			updateFavoriteIcon();
		} else {
			WordListManager.getInstance().bookmarkList.addOrIncrementWord(word);
			WordListManager.getInstance().bookmarkList.saveToFile(true);
			updateFavoriteIcon();
		}
	}

	private void openMainActivity() {
		Activity activity = getActivity();
		if (activity != null) {
			try {
				Intent intent = new Intent(getActivity(), MainActivity.class);
				// SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				// The "word" extra is attached only when a word was loaded, so an empty overlay
				// opens the main screen without one.
				if (this.word != null && this.word.length() > 0) {
					Bundle b = new Bundle();
					b.putString("word", this.word);
					intent.putExtras(b);
				}
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void speakWord() {
		// swap the speak icon for a progress spinner while speaking
		if (this.speakIcon != null && this.progressBar != null) {
			this.speakIcon.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.VISIBLE);
		}
		// Each request gets a fresh millisecond timestamp, so after a second tap, completion
		// events for the earlier request no longer match and are ignored.
		this.requestTime = System.currentTimeMillis();
		SpeechPlayer.getInstance().speakWord(this.word, false, this.requestTime);
	}

	private void updateFavoriteIcon() {
		if (this.word.length() > 0) {
			if (WordListManager.getInstance().bookmarkList.containsWord(this.word)) {
				this.favoriteButton.setImageResource(R.drawable.ic_overlay_favorite_on);
			} else {
				this.favoriteButton.setImageResource(R.drawable.ic_overlay_favorite_off);
			}
		}
	}

	Random random;

	/**
	 * Random is created lazily on first use; max must be positive, which loadRandomWord ensures by
	 * checking the list size first.
	 */
	int randomIndex(int max) {
		if (this.random == null)
			this.random = new Random();
		return this.random.nextInt(max);
	}

	void loadRandomWord() {
		// Any exception while loading leaves the views as they were, with the favorite button
		// still disabled.
		try {
			WordList list = WordListManager.getInstance().getOrCreateList(WordOverlaySettingActivity.getSelectedWordList());
			int index = 0;
			// Example: five words give an index from 0 to 4; an empty list keeps index 0, the next
			// check skips loading, and the favorite button stays disabled.
			if (list.words.size() > 0) {
				index = randomIndex(list.words.size());
			}
			if (list.words.size() > index) {
				WordEntry entry = list.words.get(index);
				this.word = entry.getWord();
				this.wordView.setText(TextFormatter.format(entry.getWord()));
				// The meaning is written into definitionView even while it is hidden, so the
				// toggle only has to change visibility.
				String meaning = DictionaryLookup.getInstance().getPlainMeaning(entry.getWord());
				this.definitionView.setText(meaning);
				updateFavoriteIcon();
				if (this.favoriteButton != null) {
					this.favoriteButton.setEnabled(true);
				}
			}
		}catch (Exception e){}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_word_overlay, container, false);
		ImageView close_button = (ImageView) view.findViewById(R.id.overlay_close_button);
		close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the fragment is hosted by OverlayActivity.
                OverlayActivity activity = (OverlayActivity)getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
		wordView = (TextView) view.findViewById(R.id.overlay_word_label);
		definitionView = (TextView) view.findViewById(R.id.overlay_words_label);
		// Definitions start hidden, and the toggle label below shows or hides them.
		definitionView.setVisibility(View.GONE);
		toggleView = (TextView) view.findViewById(R.id.toggle_label);
		toggleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (definitionView != null) {
					// Hiding puts back the hint text; showing clears it so only the definition is
					// visible.
					if (definitionView.getVisibility() == View.VISIBLE) {
						definitionView.setVisibility(View.GONE);
						toggleView.setText("Tap to show definitions");
					} else {
						definitionView.setVisibility(View.VISIBLE);
						toggleView.setText("");
					}
				}
			}
		});
		favoriteButton = (ImageButton)view.findViewById(R.id.overlay_favorite_button);
		favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
		// Stays disabled until loadRandomWord finds a word, so an empty list cannot toggle a
		// bookmark for an empty word.
		favoriteButton.setEnabled(false);
		searchButton = (ImageButton)view.findViewById(R.id.overlay_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });
		speakIcon = view.findViewById(R.id.overlay_speak_icon);
		speakIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speakWord();
			}
		});
		this.progressBar = view.findViewById(R.id.overlaySpeakProgressBar);
		// Runs after every view is found, since it writes to wordView, definitionView and
		// favoriteButton.
		loadRandomWord();
		return view;
	}

	/**
	 * Delivered on the main thread, so view visibility can be changed here directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ItemInfo info) {
		// Only the completion of the latest request swaps the spinner back for the speak icon.
		if (this.requestTime == info.sortOrder) {
			if (this.speakIcon != null && this.progressBar != null) {
				this.speakIcon.setVisibility(View.VISIBLE);
				this.progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregister in onStop, so events arrive only while the fragment is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
}
