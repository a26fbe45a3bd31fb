/*
 * Lists the word lists a user can study as flash cards. A tap either opens the chosen list for
 * preview or, in select mode, returns it to the caller. onCreate reads the select flag and fetches
 * the user-made list entries. onResume then rebuilds the adapter, which puts four fixed lists
 * first, the user lists next and bundled pre lists last, and refreshes each word count from
 * WordListManager. A tap on an empty list shows a hint dialog instead of navigating.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.SortOption;

import java.util.ArrayList;
import java.util.List;

public class ListFlashCardActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	/**
	 * SortOption entries for the user's own lists, fetched once in onCreate; each adapter rebuild
	 * writes fresh word counts into these same objects.
	 */
	List wordLists;
	/**
	 * Set from the select_a_word_list extra; when true, a tap hands the list back through
	 * setResult instead of opening the preview.
	 */
	boolean selectMode = false;

	/**
	 * Called from onResume, so a new adapter rereads every list and count changes made on other
	 * screens appear on return.
	 */
	private void loadAdapter() {
		FlashCardListAdapter adapter = new FlashCardListAdapter();
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	private class FlashCardListAdapter extends BaseAdapter
	{

		protected List items = new ArrayList();
		protected LayoutInflater inflater;

		/**
		 * Must run after onCreate has filled wordLists, which holds because the adapter is only
		 * built from onResume. Types 4, 1, 8 and 6 tag the fixed lists and 10 tags the pre lists;
		 * the type later travels to the preview screen as wordlist_type.
		 */
		public FlashCardListAdapter() {

			int c = WordListManager.getInstance().getOrCreateList("History").getWordCount();
			items.add(new SortOption(getString(R.string.history), "History", 4, c));
			c = WordListManager.getInstance().getOrCreateList("Bookmarks").getWordCount();
			items.add(new SortOption(getString(R.string.favorite), "Bookmarks", 1, c));
			c = WordListManager.getInstance().getOrCreateList("Remembered").getWordCount();
			items.add(new SortOption(getString(R.string.remembered), "Remembered", 8, c));
			c = WordListManager.getInstance().getOrCreateList("Notes").getWordCount();
			items.add(new SortOption(getString(R.string.notes), "Notes", 6, c));

			// Counts are written into the shared SortOption objects, so wordLists itself carries
			// the fresh counts afterwards.
			for(int idx = 0; idx < wordLists.size(); idx++) {
				SortOption sortOption = (SortOption) wordLists.get(idx);
				sortOption.wordCount = WordListManager.getInstance().getOrCreateList(sortOption.listName).getWordCount();
			}
			items.addAll(wordLists);

			// pre lists
			List<String> preLists = WordListManager.getInstance().getPreListNames();
			// Each pre list name loses its JSON extension and gains the pre_lists/ prefix; that
			// key loads the list here and again on click.
			for (String f : preLists) {
				String fileNameSave = WordListManager.getInstance().stripJsonExtension(f);
				WordList pre_wordlist = WordListManager.getInstance().getOrCreateList("pre_lists/" + fileNameSave);
				int preListCount = pre_wordlist.getWordCount();
				items.add(new SortOption(pre_wordlist.name,
						"pre_lists/" + fileNameSave, 10,
						preListCount));
			}



			inflater = LayoutInflater.from(DictBoxApp.getInstance()
					.getApplicationContext());
		}



		private String formatLabel(String title, int count) {
			// A list titled Notes with 3 words gives Notes (3 words); the wording is fixed
			// English, not a string resource.
			return String.format("%s (%d words)", title, count);
		}


		@Override
		public int getCount() {
			if (items == null)
				return 0;
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Recycled rows are reused and only their text is replaced.
			if (view == null) {
				view = inflater.inflate(R.layout.activity_list_flash_card_item, viewGroup, false);
			}
			TextView textView = (TextView) view.findViewById(R.id.textSectionHeader);
			String textViewContent = formatLabel(((SortOption)items.get(i)).title, ((SortOption)items.get(i)).wordCount);
			textView.setText(textViewContent);
			return view;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_flash_card);
		Toolbar toolbar = findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			if(getIntent().getExtras() != null)
				selectMode = getIntent().getExtras().getBoolean("select_a_word_list", false);
		} catch (Exception e) {

		}


		listView = (ListView) findViewById(R.id.listView);


		wordLists = WordListManager.getInstance().getWordListInfo();

		listView.setOnItemClickListener(this);

	}



	@Override
	public void onItemClick(AdapterView av, View view, int i, long l) {
		SortOption sortOption = (SortOption) av.getItemAtPosition(i);
		DictBoxApp.logSelectContent("flashcardlist", sortOption.listName, "");
		WordList wordList;
		if (sortOption.type == 10) {
			wordList = WordListManager.getInstance().getOrCreateList(sortOption.listName);
		} else {
			wordList = WordListManager.getInstance().getOrCreateList(sortOption.listName);
		}
		// Only lists with at least one word can be chosen; the count is read fresh here, not taken
		// from the row's cached value.
		if (wordList.getWordCount() > 0) {
			if (selectMode) {
				// The caller receives the display title under word_title and the list key under
				// word_fileNameSave.
				Intent i2 = new Intent();
				i2.putExtra("word_title", sortOption.title);
				i2.putExtra("word_fileNameSave", sortOption.listName);
				setResult(RESULT_OK, i2);
				finish();
			} else {
				Intent intent = new Intent(ListFlashCardActivity.this,
						FlashCardWordListPreviewActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("wordlist", sortOption.listName);
				mBundle.putString("HEADER_TITLE", sortOption.title);
				mBundle.putInt("wordlist_type", sortOption.type);
				mBundle.putString("word_fileNameSave", sortOption.listName);
				// Only the Bookmarks list sets showBookMarkWordList to true.
				if (sortOption.listName.equals("Bookmarks")) {
					mBundle.putBoolean("showBookMarkWordList", true);
				} else {
					mBundle.putBoolean("showBookMarkWordList", false);
				}

				intent.putExtras(mBundle);
				startActivity(intent);
			}

		} else {
			// The same hint about bookmarking words shows for any empty list tapped; the OK button
			// only closes the dialog.
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getString(R.string.pls_bookmark_some_words));
			builder1.setCancelable(true);

			builder1.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert11 = builder1.create();
			alert11.show();
		}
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

	@Override
	protected void onResume() {
		super.onResume();
		loadAdapter();
	}
}
