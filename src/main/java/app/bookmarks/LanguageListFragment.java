/*
 * Shows a list of languages with their offline translation packs and lets the user download or
 * remove each one. A background load task builds LanguageItem entries, then hands them to
 * showLanguages, which wraps them in a LanguageAdapter on the list view. Each row reads its state
 * from the OfflinePackManager singleton every time it is bound. The fragment therefore listens to
 * that manager between onStart and onStop and rebinds the rows through onRefresh. Downloads go to
 * the manager through queueDownload, and removal goes through a confirm dialog and startDownload,
 * which deletes the model with TaskClient.
 */
package app.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.OfflinePackManager;
import com.dalvifen.dictbox.R;

import java.util.ArrayList;
import java.util.List;

import models.TaskClient;
import translate.LanguageCatalog;
import translate.TranslateModel;

public class LanguageListFragment   extends Fragment  implements OfflinePackManager.PackListener  {
	ProgressDialog progressDialog;
	LanguageItem[] languages;
	ListView list;
	LanguageAdapter adapter;
	LanguageLoadTask loadTask;
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
 	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.language_list, container, false);
		list = (ListView) view.findViewById(R.id.listView1);
		// The load starts as soon as the view exists; the task is kept in a field so onDestroy can
		// cancel it.
		loadTask = new LanguageLoadTask();
		loadTask.execute();
        
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancelling the task and dismissing its dialog here keep neither from outliving the
		// fragment.
		if (loadTask != null)
			loadTask.cancel(true);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	
	/**
	 * One row: code is the language code and label its display name. version holds the
	 * OfflinePackManager index for the app language row and -1 for every other row.
	 */
	class LanguageItem {
		public LanguageItem(String code, String label, Integer version) {
			this.code = code;
			this.label = label;
			this.version = version;
		}
		public String code;
		public String label;
		public Integer version;
	}

	/**
	 * Builds the language list off the main thread while a cancelable progress dialog shows. It
	 * returns no result; the list itself travels in the languages field.
	 */
	public class LanguageLoadTask extends AsyncTask<String, Void, String> {
		List<LanguageItem> languages;
		@Override
		protected String doInBackground(String[] params)
		{
			languages = new ArrayList<LanguageItem>();
			
			boolean hasEnglish = DictBoxApp.getInstance().getAppLanguage().equals("en");
			int idx = OfflinePackManager.getInstance().getLanguageIndex(DictBoxApp.getInstance().getAppLanguage());
			// When the app language isn't English and the manager knows it, only English and that
			// language are offered; for example app language fr with index 3 gives en (-1) and fr
			// (3). An English app language, or one with index -1, falls back to every code in
			// LanguageCatalog.
			if (!hasEnglish && idx != -1) {
				String l = AppUtils.getLanguageName("en");
				LanguageItem l1 = new LanguageItem("en", l, -1);
				languages.add(l1);
				String lang = DictBoxApp.getInstance().getAppLanguage();
				String lang2 = AppUtils.getLanguageName(lang);
				l1 = new LanguageItem(lang, lang2, idx);
				languages.add(l1);
			} else {
				List<String> codes = LanguageCatalog.getLanguageCodes();
				for (String lang:codes) {
					String lang2 = AppUtils.getLanguageName(lang);
					LanguageItem l1 = new LanguageItem(lang, lang2, -1);
					languages.add(l1);
				}				
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Pass the result data back to the main activity
			applyLanguages(result);
			
		}
		
		/**
		 * Runs on the main thread after the load: closes the progress dialog, copies the list into
		 * an array and shows it.
		 */
		protected void applyLanguages(String s) {
			super.onPostExecute(s);
			progressDialog.dismiss();

			LanguageItem[] items = new LanguageItem[languages.size()];
			for (int i=0; i<languages.size(); i++) {
				items[i] = languages.get(i);
			}

			showLanguages(items, true);
		}

		@Override
		protected void onPreExecute() {
			// Needs an attached activity; applyLanguages later dismisses this same dialog.
			progressDialog = ProgressDialog.show(getActivity(), getString(R.string.offline_translation), getString(R.string.in_progress_ellipse));
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Registration lasts only while the fragment is started, so manager refreshes reach the
		// list only then.
		OfflinePackManager.getInstance().addListener(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		OfflinePackManager.getInstance().removeListener(this);
	}
	
	/**
	 * Returns without touching the list when the fragment is detached, because the adapter needs
	 * an activity context.
	 */
	public void showLanguages(final LanguageItem[] items, boolean force) {
		if (getActivity() == null) {
			return;
		}
		
		languages = items;
		adapter = new LanguageAdapter(getActivity(), R.layout.language_item, items);
        list.setAdapter(adapter);
		
	}
	public class LanguageAdapter extends ArrayAdapter {

		Context context;
		LanguageItem[] items;
		int layoutId;
		public LanguageAdapter(Context context, int layoutResourceId, LanguageItem[] data) {
            super(context, layoutResourceId, data);
			items=data;
			layoutId = layoutResourceId;
			this.context = context;
			
        }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so every control is reset to the download state below before the
			// pack state is applied.
			if (convertView == null) {
				final LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				convertView = inflater.inflate(layoutId, parent, false);
			}

			// Get the language that lies in this position in the list.
			final LanguageItem item = items[position];
			final String label = item.label;

			final TextView textView = (TextView) convertView.findViewById(R.id.textView1);
			textView.setText(label);
			textView.setTag(item);
			final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			final Button button = (Button) convertView.findViewById(R.id.btn_download);
			button.setText(getString(R.string.download));
			imageView.setImageResource(R.drawable.ic_action_download2);
			progressBar.setVisibility(View.GONE);
			button.setEnabled(true);
			imageView.setEnabled(true);
			// A pack the manager is handling shows as downloading, with the icon and button
			// disabled until a later bind. An installed pack shows as installed, and anything else
			// keeps the download state.
			if (OfflinePackManager.getInstance().hasPack(item.code)) {
				button.setText(getString(R.string.downloading));
				progressBar.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.ic_action_close2);
				
				button.setEnabled(false);
				imageView.setEnabled(false);
			} else if(OfflinePackManager.getInstance().isInstalled(item.code)) {
				button.setText(getString(R.string.installed));
				imageView.setImageResource(R.drawable.ic_action_accept2);
				
			}

			button.setTag(position);
			imageView.setTag(position);
			

			// The button text serves as the row state. Installed switches to an uninstall prompt,
			// uninstall asks for confirmation, and any other text starts a download.
			imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {						
						ImageView imgView = (ImageView) view;
						if (button.getText().equals(getString(R.string.installed))) {
							button.setText(getString(R.string.uninstall));
							imgView.setImageResource(R.drawable.bt_process_fail2);
						} else if (button.getText().equals(getString(R.string.uninstall))) {
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
										case DialogInterface.BUTTON_POSITIVE:
											//Yes button clicked
											startDownload(item.code);

											break;

										// Cancelling restores the installed label and rebinds the
										// list so the icon matches again.
										case DialogInterface.BUTTON_NEGATIVE:
											//No button clicked
											button.setText(getString(R.string.installed));
											adapter.notifyDataSetChanged();
										
											break;
									}
								}
							};

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage("Are you sure to uninstall '" + item.label + "'?").setPositiveButton(getString(R.string.remove), dialogClickListener)
								.setNegativeButton(getString(R.string.cancel), dialogClickListener).setCancelable(false).show();



						
						} else {
							if (!AppUtils.isNetworkAvailable()) {
								Toast.makeText(getActivity(), "Download data requires an internet connection", Toast.LENGTH_SHORT).show();
								return;
							}
							view.setEnabled(false);
							// The position comes from the tag set during binding, so it names the
							// same row as the captured item.
							int p = (Integer) view.getTag();
							LanguageItem item = items[p];
							queueDownload(item);
							button.setText(getString(R.string.downloading_ellipse));
							imgView.setImageResource(R.drawable.ic_action_close2);
							progressBar.setVisibility(View.VISIBLE);
						}

					}

				});


			return convertView;
		}
		
		
    }

	/**
	 * Removes the installed model for code behind a modal progress dialog. On success the manager
	 * forgets the pack and the list rebinds, showing the row as downloadable. On failure the list
	 * rebinds to its earlier state and a toast reports it.
	 */
	private void startDownload(String code) {
        ProgressDialog progress = ProgressDialog.show(getActivity(), getString(R.string.uninstalling), getString(R.string.in_progress_ellipse));

        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog

        TranslateModel baseModel = new TranslateModel.Builder(code).build();
        TaskClient.getInstance().deleteModel(baseModel).addOnSuccessListener((result) -> {
																	OfflinePackManager.getInstance().removeInstalledPack(code);
																	adapter.notifyDataSetChanged();
																	progress.dismiss();

																}).addOnFailureListener((error) -> {
																	adapter.notifyDataSetChanged();
																	Toast.makeText(progress.getContext(), "Uninstall failed", Toast.LENGTH_SHORT).show();
		
																	progress.dismiss();
																});																
    }
	
	/**
	 * Only hands the code to the manager; the row's look is set by the click handler and later by
	 * onRefresh.
	 */
	public void queueDownload(LanguageItem item) {
		OfflinePackManager.getInstance().downloadPack(item.code);	
	}

	@Override
	public void onPackDownloaded(String code) {
	}

	@Override
	public void onPackFailed(String code) {
	}

	/**
	 * Called by OfflinePackManager while the fragment is registered; rebinding rereads each row's
	 * pack state.
	 */
	@Override
	public void onRefresh() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	

}
