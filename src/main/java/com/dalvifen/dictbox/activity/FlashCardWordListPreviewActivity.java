/*
 * Previews a word list and launches the flashcard screen for it. Every field defaults to the
 * History list, and incoming extras override those defaults. onCreate adds a WordListFragment in
 * preview mode to content_frame. The start button passes the list name, title, type and a bookmark
 * flag to FlashCardActivity, and it first loads the list named by fileNameSave into a shared
 * DictBoxApp field.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.bookmarks.WordListFragment;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordListManager;

public class FlashCardWordListPreviewActivity extends BaseActivity {

	boolean showBookmarks = false;
	int wordListType = 4;
	String wordListName = "History";
	String headerTitle = "History";
	String fileNameSave = "History";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flashcard_wordlist_preview);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Without any extras the History defaults stay in place; when extras are present,
		// getString without a default gives null for an absent key and replaces the default.
		if (getIntent().getExtras() != null) {
			showBookmarks = getIntent().getExtras().getBoolean("showBookMarkWordList");
			wordListName = getIntent().getExtras().getString("wordlist");
			headerTitle = getIntent().getExtras().getString("HEADER_TITLE");
			wordListType = getIntent().getExtras().getInt("wordlist_type", 4);
			fileNameSave = getIntent().getExtras().getString("word_fileNameSave");
			String display_name = getIntent().getExtras().getString("HEADER_TITLE");
			if (display_name != null) {
				// The toolbar title is changed only when HEADER_TITLE is supplied.
				getSupportActionBar().setTitle(display_name);
			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AppCompatButton startSartButton = (AppCompatButton) findViewById(R.id.textView_start_flashcard);
		startSartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlashCardWordListPreviewActivity.this, FlashCardActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("wordlist", wordListName);
				bundle.putString("HEADER_TITLE", headerTitle);	
				bundle.putInt("wordlist_type", wordListType);
				// The bookmark flag is derived from the file name alone: it is true only for
				// "Bookmarks".
				if(fileNameSave.equals("Bookmarks")==true){
					bundle.putBoolean("showBookMarkWordList", true);	
				}else{
					bundle.putBoolean("showBookMarkWordList", false);	
				}
				intent.putExtras(bundle);

				// The list named by fileNameSave is loaded into the app-wide settingsHelper field
				// before the activity starts.
				DictBoxApp.getInstance().settingsHelper = WordListManager.getInstance().loadList(fileNameSave);
				startActivity(intent);
			}
		});

		FragmentTransaction ftran = getSupportFragmentManager().beginTransaction();

		WordListFragment fragment = new WordListFragment();
		// No bookmark activity is attached, and the FLASHCARD_PREVIEW_MODE argument marks the
		// fragment as a preview.
		fragment.bookmarkActivity = null;

		Bundle args = new Bundle();
		args.putString("wordlist", wordListName);
		args.putString("HEADER_TITLE", headerTitle);
		args.putBoolean("FLASHCARD_PREVIEW_MODE", true);

		fragment.setArguments(args);

		ftran.add(R.id.content_frame, fragment);
		ftran.commit();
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
