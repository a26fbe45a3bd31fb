/*
 * Fetches a JSON array of languages from the store server on a background task, turns each entry
 * into a LanguageInfo and lists them. Tapping a row opens WebDictsOfLangActivity for that
 * language. onCreate builds the URL and starts LangListLoader, and the loader's parse step hands
 * the finished array to showLangs, which replaces the list adapter. A progress dialog appears in
 * onPreExecute and is dismissed before parsing, so every load path clears it.
 */
package com.dalvifen.dictbox.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.ui.SpinnerEntryAdapter;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.LanguageInfo;
import com.dalvifen.dictbox.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDictsLangActivity extends BaseActivity {
	ListView langList;
	
	String langsUrl;
	SpinnerEntryAdapter langAdapter;
	/**
	 * A new adapter is built on every call, so passing an empty array clears the list instead of
	 * leaving old rows.
	 */
	public void showLangs(LanguageInfo[] langs){
		langAdapter = new SpinnerEntryAdapter(this, R.layout.card_spin_sort_item, langs);
		langList.setAdapter(langAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_dict_langs);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		langList = (ListView)findViewById(R.id.list);
		DictBoxApp.logEvent("web_dicts_langs_have_dicts", 1);
		langsUrl = AppUtils.buildStoreUrl("/dictboxapp/langs_have_dicts.json?");		
		AppUtils.executeAsync(new LangListLoader(), new Void[0]);

		langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView parent, View v, int position, long id) {
	        	// The extra carries LanguageInfo.name, which parseLangs fills from the JSON "id"
	        	// field.
	        	LanguageInfo itm = (LanguageInfo)parent.getItemAtPosition(position);
				Log.v("", "itm: " + itm.name);
				
				Intent intent = new Intent(WebDictsLangActivity.this, WebDictsOfLangActivity.class);
				Bundle b = new Bundle();
				b.putString("mLangCode", itm.name);
				intent.putExtras(b);
				startActivity(intent);
	        }
	    });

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
	
	private class LangListLoader extends AsyncTask<Void, Integer, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Void... params) {
			// If the fetch fails, s stays null, and building a JSONArray from it throws in
			// parseLangs, which leads to the alert branch.
			String s = null;
			try {
				s = AppUtils.fetchText(langsUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			parseLangs(result);
		}

		protected void parseLangs(String result) {
			super.onPostExecute(result);

			// The dialog is dismissed before parsing, so it closes on both success and failure.
			progressDialog.dismiss();
			try {
				JSONArray jsonArray = new JSONArray(result);
				LanguageInfo[] langs = new LanguageInfo[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = (JSONObject) jsonArray.get(i);
					LanguageInfo langInfo = new LanguageInfo();
					// The mapping is name from "id", code from "english-name" and label from
					// "native-name". getString throws when a key is missing, which discards the
					// whole list.
					langInfo.name = json.getString("id");
					langInfo.code = json.getString("english-name");
					langInfo.label = json.getString("native-name");
					langs[i] = langInfo;
				}				
				showLangs(langs);
			} catch (Exception e) {
				e.printStackTrace();
				showLangs(new LanguageInfo[] {});
				// No alert is shown once the activity is finishing.
				if (isFinishing() == false) {
					AppUtils.showAlert(WebDictsLangActivity.this, null,
							"Can't connect to server. Please check your network connection");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(WebDictsLangActivity.this,
					"Loading..", "Please wait...");
			// Cancelling only closes the dialog. The fetch keeps running, and its result still
			// fills the list.
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

	}
}
