/*
 * Lists the online dictionaries for one language, fetched as JSON on a background task, with a
 * switch on each row that marks whether the dictionary is kept. The language code comes from the
 * "mLangCode" extra, and without it no fetch starts. dictItems starts as the saved-dictionary
 * array from preferences. Each row's switch reads and writes its fromJson flag through indexOfUrl
 * and updateDict. onStop writes the entries still flagged back under SAVED_DICTS_KEY.
 */
package com.dalvifen.dictbox.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import util.JsEscaper;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SearchResult2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDictsOfLangActivity extends BaseActivity {
	ListView dictList;
	/**
	 * Holds the saved dictionaries plus any online entries toggled here. Entries are matched by
	 * URL, and fromJson marks whether an entry survives the save.
	 */
	List dictItems;
	
	String logTag = "WebDictsOfLangActivity";	
	String langCode;
    SearchResult2[] dicts;
    DictListAdapter dictAdapter;
    
	/**
	 * Returns an empty array when the key is missing or not an array, so callers never get null.
	 */
	private JSONArray getSavedDicts() {

		JSONArray d = null;
		try {
			d = DictBoxApp.getPreferencesJson().getJSONArray(
					AppConstants.SAVED_DICTS_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			d = new JSONArray();
		}
		return d;
	}

	/**
	 * Scans linearly, comparing the JsEscaper.escape forms of both URLs. It returns the first
	 * matching index, or -1.
	 */
	private int indexOfUrl(String url){
		for(int i=0; i< dictItems.size(); i++){
			SearchResult2 r = (SearchResult2)dictItems.get(i);
			if(JsEscaper.escape(r.url).equals(JsEscaper.escape(url))){
				return i;
			}
		}
		return -1;
	}
	
	public void showDicts(SearchResult2[] _dicts, boolean min) {
		dicts = _dicts;
		dictAdapter = new DictListAdapter(this, R.layout.search_result_item, dicts);
		dictList.setAdapter(dictAdapter);
	}

	/**
	 * Only entries with fromJson true are kept, each written as its stored json object, and the
	 * new array replaces the old value. Switched-off entries therefore drop out, and dictsChanged
	 * is set even when nothing differs.
	 */
	public void saveSelectedDicts() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < dictItems.size(); i++) {
			SearchResult2 info = (SearchResult2) dictItems.get(i);
			if (info.fromJson) {
				jsonArray.put(info.json);
			}
		}
		try {
			DictBoxApp.getPreferencesJson().put(AppConstants.SAVED_DICTS_KEY,
					jsonArray);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		DictBoxApp.getInstance().dictsChanged = true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent().getExtras() != null){
			langCode = getIntent().getExtras().getString("mLangCode");
		}
		DictBoxApp.logEvent("web_dicts_dicts_of_lang_activity_create",
				1);
		setContentView(R.layout.activity_web_dicts_of_lang);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        dictList = (ListView)findViewById(R.id.list);
        if(langCode != null){
        	AppUtils.executeAsync(new DictListLoader(), new String[]{langCode});
        }
        
		// Each saved JSON object becomes a SearchResult2 built from it.
		dictItems = new ArrayList();
		JSONArray dicts = getSavedDicts();
		for (int i = 0; i < dicts.length(); i++) {
			JSONObject json = (JSONObject) dicts.opt(i);
			dictItems.add(new SearchResult2(json));			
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

	private class DictListLoader extends AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the language code passed from onCreate.
			String url = DictBoxApp.getOnlineDictsUrl(params[0]);
			String s = null;
			try {
				s = AppUtils.fetchText(url);
			} catch (Exception e) {						
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			parseDicts(result);
		}

		protected void parseDicts(String result) {
			super.onPostExecute(result);
			
			// The dialog is dismissed first, so it closes whether parsing succeeds or fails.
			progressDialog.dismiss();
			try {
				JSONArray jsonArray = new JSONArray(result);	
				SearchResult2[] dicts = new SearchResult2[jsonArray.length()];
				for(int i=0; i<jsonArray.length(); i++){
					SearchResult2 dict = new SearchResult2();
					// getJSONObject and getString throw on a missing title or url, which discards
					// the whole list and shows the connection alert instead.
					JSONObject d = jsonArray.getJSONObject(i);
					dict.title = d.getString("title");
					dict.url = d.getString("url");					
					// The raw object is kept so that saveSelectedDicts can store exactly what the
					// server returned.
					dict.json = d;					
					dicts[i] = dict;
				}				
				showDicts(dicts, true);
			} catch (Exception e) {
				e.printStackTrace();
				showDicts(new SearchResult2[]{}, false);
				if (isFinishing() == false) {
					AppUtils.showAlert(WebDictsOfLangActivity.this, null,
							"Can't connect to server. Please check your network connection");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(WebDictsOfLangActivity.this,
					"Loading..", "Please wait...");
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

	}
	
	private class DictListAdapter extends  ArrayAdapter<SearchResult2>  {
		int layoutRes;
		SearchResult2[] items;
		Context context;
		public DictListAdapter(Context context, int textViewResourceId,	SearchResult2[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;		
			layoutRes = textViewResourceId;
			this.context = context;
		}
		
		@Override
		public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
			    LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			    rowView = inflater.inflate(layoutRes, parent, false);	
			}
			final SearchResult2 item = items[position];
			String text = item.title;
			
			TextView entry = (TextView) rowView.findViewById(R.id.entry);
			entry.setText(text);
			entry.setTag(item);
			
			SwitchCompat swit = (SwitchCompat)rowView.findViewById(R.id.switch1);
			// Rows are recycled, so the old listener must be cleared first. Otherwise the
			// setChecked calls below would fire the listener bound to a previous item and flip
			// that item's saved state.
			swit.setOnCheckedChangeListener(null);
			
			// The switch state comes from dictItems, not from the item. A matching entry with
			// fromJson true turns it on, every other case turns it off, and item.fromJson is
			// synced to match.
			int p = indexOfUrl(item.url);
			if(p>=0){
				SearchResult2 r = (SearchResult2)dictItems.get(p);
				if(r.fromJson){
					swit.setChecked(true);
					item.fromJson = true;
				}else{
					swit.setChecked(false);
					item.fromJson = false;
				}
			}else{
				swit.setChecked(false);
				item.fromJson = false;
			}
			
			swit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton paramCompoundButton,
						boolean checked) {
					item.fromJson = checked;					
					updateDict(item);					
				}
			});	
	
			return rowView;
		}
	}
	
	/**
	 * If an entry with the same URL exists, only its flag is copied. Otherwise the item itself
	 * goes in at index 0. A new item that is switched off is still inserted, but saveSelectedDicts
	 * leaves it out.
	 */
	public void updateDict(SearchResult2 item){
		int p = indexOfUrl(item.url);
		if (p >= 0) {
			SearchResult2 element = (SearchResult2) dictItems.get(p);
			element.fromJson = item.fromJson;
		} else {
			dictItems.add(0,item);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving in onStop records the toggles whenever the screen leaves the foreground,
		// including back navigation.
		saveSelectedDicts();
	}

	
}
