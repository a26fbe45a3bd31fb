/*
 * Shows the words of one list so the user can pick a flashcard to jump to. onCreate reads the list
 * name, type, optional randomIndex order and current position from the extras and loads a
 * WordHistoryAdapter. It reorders the adapter when an order is given, highlights the current
 * position and scrolls to it. A tap returns the chosen row to the caller as FLASHCARDINDEX.
 */
package com.dalvifen.dictbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.ui.WordHistoryAdapter;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.R;

public class FlashCardWordListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	String wordListName;
	int wordListType;
	int scrollPosition = 0;
	/**
	 * Optional; when present, it reorders the adapter so the rows follow the caller's shuffled
	 * order.
	 */
	int randomIndex[];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_list_acitivty);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(getIntent().getExtras()!=null){
			// getInt gives 0 when the key is missing, so the first row is highlighted.
			scrollPosition = getIntent().getExtras().getInt("SCROLLTOPOSITION");
			wordListName = getIntent().getExtras().getString("wordlist");
			wordListType = getIntent().getExtras().getInt("wordlist_type", 4);
			if(getIntent().getExtras().containsKey("randomIndex")==true){
				randomIndex = getIntent().getExtras().getIntArray("randomIndex");
			}
		}

		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);

		WordHistoryAdapter entries  = new WordHistoryAdapter();
		if(wordListName!=null){
			entries.load(wordListName, wordListType);
		}
		if(randomIndex!=null){
			entries.reorder(randomIndex);
		}
	
		setTitle(entries.getTitle());
		entries.selectedPosition = scrollPosition;
		listView.setAdapter(entries);
		entries.notifyDataSetChanged();
		
		// The scroll is posted so that setSelection runs after the ListView has taken its new
		// adapter.
		listView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollPosition>=0) {
                        listView.setSelection(scrollPosition);

                }
            }
        });
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// return the selected index to the caller activity
		if(scrollPosition>=0){
			// Only runs when scrollPosition is not negative; otherwise a tap leaves the screen
			// open. arg2 is the row as displayed, after any reordering.
			Intent intent = new Intent();
	        intent.putExtra("FLASHCARDINDEX", arg2);
	        setResult(Activity.RESULT_OK,intent);
	        finish();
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
}
