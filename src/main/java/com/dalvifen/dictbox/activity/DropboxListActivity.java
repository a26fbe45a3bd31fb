/*
 * Lists one Dropbox folder and lets the user import or restore a chosen file into the app's word
 * lists. onCreate reads the RESTORE_WORDLIST extra into restoreMode and starts Dropbox OAuth when
 * no account is linked. onResume saves any token returned by that flow, initialises DropboxClient
 * and, once linked, runs ListFolderTask to fill the ListView from "/autobackup/" in restore mode
 * or "/exports/" otherwise. Tapping a file opens a confirmation dialog, then RestoreTask merges a
 * JSON backup or ImportTask turns tab-separated lines into a list. Each task downloads in
 * doInBackground and applies the result on the UI thread behind a progress dialog that cannot be
 * cancelled.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.DefaultLists;
import com.dalvifen.dictbox.model.DropboxClient;
import com.dalvifen.dictbox.model.SortOption;
import dropbox.DropboxAuth;
import app.ui.DropboxEntryAdapter;
import util.ExtractionLogger;
import util.FileNameUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;

public class DropboxListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Shows the entries of the listed folder; ListFolderTask sets its adapter after each
	 * successful listing.
	 */
	ListView listView;
	/**
	 * Set once in onCreate and read by every later step: it picks the folder to list, the dialog
	 * wording and which task runs.
	 */
	boolean restoreMode;

	private void startFolderListing() {
		// Called from onResume whenever the account is linked, so the listing is fetched again on
		// every resume.
		AppUtils.executeTask(new ListFolderTask(), new Void[0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_list_acitivty);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(getIntent()!=null){
			// A missing extra gives false, which means import mode.
			restoreMode = getIntent().getBooleanExtra("RESTORE_WORDLIST", false); 
		}

		if(restoreMode){
			setTitle(getString(R.string.restore_wordlist));
		}
		
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		// The user leaves for the OAuth flow here, and the token it returns is read in onResume
		// when they come back.
		if (!DropboxAuth.getInstance().isLinked()) {
			Auth.startOAuth2Authentication(this, DropboxAuth.getInstance().getAppKey());
		}
	}

	@Override
	public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
		// The adapter may hold folder entries as well as files; anything that is not FileMetadata
		// is ignored, so tapping a folder does nothing.
		final Metadata metadata = (Metadata) arg0.getItemAtPosition(arg2);
		if (!(metadata instanceof FileMetadata)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if(restoreMode){
			builder.setMessage("Restore File :" + FileNameUtils.getFileName(metadata.getPathDisplay()));
		}else{
			builder.setMessage("Import File :" + FileNameUtils.getFileName(metadata.getPathDisplay()));
		}
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.label_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(restoreMode){
							// The metadata is captured as a final local so the dialog listener can
							// pass it to the task after onItemClick returns.
							new RestoreTask().execute((FileMetadata) metadata);
						}else{
							new ImportTask().execute((FileMetadata) metadata);
						}
					}
				});
		builder.setNegativeButton(getString(R.string.label_Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.show();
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
		// Whenever a non-empty token is present it is written to the preferences under
		// DROPBOX_TOKEN_V2 and used to build the client, on every resume.
		if (Auth.getOAuth2Token() != null && Auth.getOAuth2Token().length() > 0) {
			String tokenV2 = Auth.getOAuth2Token();
			try {
				DictBoxApp.getPreferencesJson().put("DROPBOX_TOKEN_V2", tokenV2);
				DictBoxApp.savePreferences();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			DropboxClient.init(tokenV2);
		}
		// With no linked account nothing is listed and the list stays empty.
		if (DropboxAuth.getInstance().isLinked()) {
			startFolderListing();
		}
	}

	private class RestoreTask extends AsyncTask<FileMetadata, Void, Boolean> {
		ProgressDialog progressDialog;
		String fileName;
		String json;
		@Override
		protected Boolean doInBackground(FileMetadata... params) {
			FileMetadata metadata = params[0];
			fileName = FileNameUtils.getBaseName(metadata.getPathDisplay());
			DbxClientV2Base client = DropboxClient.getClient();
			if (client != null) {
				InputStream inputStream;
				try {
					// The file is downloaded by its lower-case path together with its revision, so
					// the listed revision is fetched.
					inputStream = client.files()
							.download(metadata.getPathLower(), metadata.getRev()).getInputStream();
					json = ExtractionLogger.readStream(inputStream, "UTF-8");
					return true;
				} catch (DbxException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			// A null client or any download error gives false, and then onPostExecute shows
			// the "Restore Failed!" toast.
			return false;
		}

		/**
		 * Entries are matched on listName alone; the other SortOption fields are not compared.
		 */
		boolean containsEntry(List<SortOption> entries, SortOption currentEntry){
			for(int i=0; i<entries.size(); i++){
				SortOption entry = entries.get(i);
				if(entry.listName.equals(currentEntry.listName)){
					return true;
				}
			}
			return false;
		}

		protected void applyRestore(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The "Restore Failed!" toast is shown for a failed download and for errors during
			// parsing or merging.
			if (result && this.json!=null) {
				try {
					// Because of excludeFieldsWithoutExposeAnnotation, Gson fills only the fields
					// marked with Expose.
					DefaultLists defaultLists = (DefaultLists) new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, DefaultLists.class);
					List<WordList> favLists =defaultLists.lists;

					List<SortOption> wordListArray = WordListManager.getInstance().getWordListInfo();
					if (favLists != null) {
						for (int i = 0; i < favLists.size(); i++) {
							WordList favList = favLists.get(i);

							// A list that already exists is fetched and merged into rather than
							// replaced.
							WordList list = WordListManager.getInstance().getOrCreateList(favList.fileName);
							// The four built-in lists are skipped here; any other list gets a
							// type-2 entry in the word-list info, unless an entry with the same
							// listName already exists.
							if (!(favList.fileName.equals("History") || favList.fileName
									.equals("Bookmarks")
									|| favList.fileName.equals("Notes") || favList.fileName
										.equals("Remembered"))) {
								SortOption entry = new SortOption(favList.name, favList.fileName,
										2);

								if(containsEntry(wordListArray, entry)==false){
									wordListArray.add(entry);
								}
							}

							// notes
							if (favList.fileName.equals("Notes")) {
								// The Notes list keeps each word's updatedAt value through
								// addWordWithNotes; the other lists use addWordIfAbsent.
								for (int j = 0; j < favList.words.size(); j++) {
									list.addWordWithNotes(favList.words.get(j).getWord(), favList.words.get(j)
											.getUpdatedAt());
								}
							} else {
								for (int j = 0; j < favList.words.size(); j++) {
									list.addWordIfAbsent(favList.words.get(j).getWord());
								}
							}
							// Each merged list is saved under its file name before the next one is
							// processed.
							WordListManager.getInstance().saveListAs(favList.fileName, list);
						}
					}
					// The word-list info is stored once, after all the lists, and the app-wide
					// flag is raised.
					WordListManager.getInstance().storeWordListInfo(wordListArray);
					DictBoxApp.getInstance().wordListsChanged = true;
					Toast.makeText(DropboxListActivity.this, "Restore Succeeded", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(DropboxListActivity.this, "Restore Failed!", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(DropboxListActivity.this, "Restore Failed!", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DropboxListActivity.this, "Restoring",
					getString(R.string.label_waiting_message));
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

		protected void onPostExecute(Boolean result) {
			applyRestore(result);
		}
	}

	private class ImportTask extends AsyncTask<FileMetadata, Void, Boolean> {
		ProgressDialog progressDialog;
		String fileName;
		String contents;
		FileMetadata metadata;

		@Override
		protected Boolean doInBackground(FileMetadata... params) {
			metadata = params[0];
			// The base name of the file becomes both the name of the new list and the text in the
			// success toast.
			fileName = FileNameUtils.getBaseName(metadata.getPathDisplay());
			DbxClientV2Base client = DropboxClient.getClient();
			if (client != null) {
				InputStream inputStream;
				try {
					inputStream = client.files()
							.download(metadata.getPathLower(), metadata.getRev()).getInputStream();
					contents = ExtractionLogger.readStream(inputStream, "UTF-8");
					return true;
				} catch (DbxException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			return false;
		}

		protected void importWords(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			if (result && contents != null) {
				// Each line is split on a tab: "apple\tfruit" gives word "apple" with notes
				// "fruit", "apple" gives empty notes, and a line with three or more fields gives
				// an empty word and is skipped.
				String[] lines = contents.split("\n");
				SortOption  entry = new SortOption(fileName, fileName, 2);
				WordList list = WordListManager.getInstance().getOrCreateList(entry.listName);
				WordList noteList = WordListManager.getInstance().notesList;
				boolean isSaveNotes = false;
				// Lines are processed from the last one to the first.
				for (int j = lines.length - 1; j >= 0; j--) {
					String line = lines[j];
					String word;
					String notes;
					String[] wordNotePair = line.split("\t");
					if (wordNotePair.length == 1) {
						word = wordNotePair[0];
						notes = "";
					} else if (wordNotePair.length == 2) {
						word = wordNotePair[0];
						notes = wordNotePair[1];
					} else {
						word = "";
						notes = "";
					}
					if (word != null && !word.equals("")) {
						list.addWordWithNotes(word, notes);

						// save notes
						if (notes != null && notes.length() > 0  && !noteList.containsWord(word)) {
							noteList.addWordWithNotes(word, notes);
							isSaveNotes = true;
						}
					}
				}
				// The imported list is always saved, while the notes list is saved only when the
				// loop changed it.
				list.saveToFile(true);
				if (isSaveNotes) {
					noteList.saveToFile(true);
				}
				// The word-list info is reloaded so the newly saved list is included, and the flag
				// marks the lists as changed.
				WordListManager.getInstance().reloadWordListInfo();
				DictBoxApp.getInstance().wordListsChanged = true;

				Toast.makeText(DropboxListActivity.this, "Imported as " + fileName,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(DropboxListActivity.this, "Import Failed!", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DropboxListActivity.this,
					getString(R.string.label_importing),
					getString(R.string.label_waiting_message));
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

		protected void onPostExecute(Boolean result) {
			importWords(result);
		}
	}

	private class ListFolderTask extends AsyncTask<Void, Void, Boolean> {

		ListFolderResult folderResult;
		ProgressDialog progressDialog;

		/**
		 * Only DbxException is caught; in that case the method returns false and showEntries shows
		 * the failure toast.
		 */
		protected Boolean listFolder(Void... params) {
			try {
				if (restoreMode) {
					folderResult = DropboxClient.getClient().files().listFolder("/autobackup/");	
				}else{
					folderResult = DropboxClient.getClient().files().listFolder("/exports/");	
				}
				return true;
			} catch (DbxException e) {
				e.printStackTrace();
				return false;
			}
		}

		protected void showEntries(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result && folderResult!=null) {
				List<com.dropbox.core.v2.files.Metadata> entries = folderResult.getEntries();
				// The adapter receives the entries of this single listFolder call, folders
				// included.
				DropboxEntryAdapter adapter = new DropboxEntryAdapter(DropboxListActivity.this, entries);
				listView.setAdapter(adapter);
			} else {
				Toast.makeText(DropboxListActivity.this, "Listing Failed!", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DropboxListActivity.this, getString(R.string.label_please_wait),
					getString(R.string.label_waiting_message));
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

		protected void onPostExecute(Boolean result) {
			showEntries(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return listFolder(params);
		}
	}

}
