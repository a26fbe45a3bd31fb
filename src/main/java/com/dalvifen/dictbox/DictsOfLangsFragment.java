/*
 * Shows the dictionaries available for one language and lets the user download or remove each one.
 * onCreateView takes the language code from the host activity, titles the activity with the
 * language's English name and starts LoadDictsTask, which fetches a JSON list off the main thread.
 * parseDictList turns that list into SearchResult rows, and showDicts binds them to DictAdapter
 * and registers the fragment for download callbacks. Each row's label and icon come from its
 * running download task or from the loaded dictionaries. Clicks, EventBus requests and progress
 * callbacks all lead either to enqueueDownload or to a redraw of the list.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.dalvifen.dictbox.model.ItemInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class DictsOfLangsFragment extends Fragment implements DownloadListener
{
	/**
	 * Rows of the current list, set by showDicts. In each row, title holds the download URL, body
	 * the display name and items the dictionary ids.
	 */
	SearchResult[] dicts;
	DictAdapter adapter;
	/**
	 * Shown while LoadDictsTask runs, dismissed when parsing starts, and dismissed again in
	 * onDestroy if it is still showing.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Selected language code. An empty string means no language was selected, and onCreateView
	 * then leaves instead of loading.
	 */
	String langCode = "";
	ListView listView;
	public OnEmptyLanguageListener callback;
	/**
	 * Makes the empty-language callback fire at most once per fragment instance. A later empty
	 * view pops the back stack or finishes the activity instead.
	 */
	boolean callbackSent = false;
	/**
	 * Passed to the list URL builder, and restored from saved state in onActivityCreated.
	 */
	boolean hdOnly;
	
	public interface OnEmptyLanguageListener {
		public void onEmptyLanguage();
	}

	/**
	 * Sets the activity title to the language's English name. It makes the code the default locale
	 * just long enough to read its display name, then restores the previous default, so "fr"
	 * yields "French". Any exception, such as one from a detached fragment, is swallowed.
	 */
	private void applyLangTitle()
	{
		try {
	    	Locale currLocale = Locale.getDefault();
			
	    	Locale.setDefault(new Locale(langCode));
	    	String lang2 = Locale.getDefault().getDisplayName(Locale.US);
	    	
	    	getActivity().setTitle(lang2);
	    	Locale.setDefault(currLocale);
		} catch (Exception e)
		{
			
		}
	}
	
	
	/**
	 * Finds the first row whose download URL equals the task URL and redraws only that row's view,
	 * rather than rebuilding the whole list.
	 */
	@Override
	public void onDownloadProgress(DictDownloadTask task, int progress) {
		Log.v("", "url: " +task.url);
		Log.v("", "progress: " +progress);
		for (SearchResult di: dicts)
		{
			if (di.title.equals(task.url))
			{
				AppUtils.refreshItemView(listView, di);
				break;
			}
		}
		
	}


	/**
	 * Kept so that onDestroy can cancel the fetch.
	 */
	LoadDictsTask loadTask;
	
	/**
	 * Fetches the list text in the background and parses it on the main thread, with the progress
	 * dialog shown before the fetch.
	 */
	public class LoadDictsTask extends AsyncTask
	{

		@Override
		protected Object doInBackground(Object[] params) {
			return loadOfflineDicts((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			parseDictList((String)result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), ((Activity)getActivity()).getString(R.string.loading), ((Activity)getActivity()).getString(R.string.loading_lang_dict));
			progressDialog.setCancelable(true);
			
			super.onPreExecute();
		}
		
		/**
		 * Uses only the first language passed in, and returns null when the fetch throws.
		 */
		protected String loadOfflineDicts(String...langs)
		{
			String offlineurl = DictBoxApp.getOfflineDictsUrl(langs[0], hdOnly);
			Log.d("text", "offline dicts: "+offlineurl);
			
			try {
				String data = AppUtils.fetchText(offlineurl);
				return data;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the main thread. Every entry must carry id, title and download-url, or the whole
		 * list fails: the rows become empty and a network error alert is shown if the fragment is
		 * still attached. items starts as the single id and is replaced by dict-ids when that key
		 * is present, so {"id":"a","dict-ids":["a1","a2"]} yields items [a1, a2].
		 */
		protected void parseDictList(String data)
		{
			super.onPostExecute(data);
			// Dismissed before parsing, so the dialog closes on both success and failure.
			progressDialog.dismiss();
			
			try {
				JSONArray dictInfoArray = new JSONArray(data);
				// This local array shadows the field of the same name and reaches that field only
				// through showDicts.
				SearchResult[] dicts = new SearchResult[dictInfoArray.length()];
				for (int i=0;i<dictInfoArray.length();i++)
				{
					SearchResult di = new SearchResult();
					JSONObject dictInfo = dictInfoArray.getJSONObject(i);
					di.items = new ArrayList<String>();
					di.items.add(dictInfo.getString("id"));
					
					
					{
						di.body = dictInfo.getString("title");
						di.title = dictInfo.getString("download-url");
						if (dictInfo.has("dict-ids")) {
							di.items = AppUtils.parseStringArray(dictInfo.getJSONArray("dict-ids"));
						}
					}
					
					dicts[i] = di;
				}
				showDicts(dicts, true);
			} catch (Exception e) {
				e.printStackTrace();
				showDicts(new SearchResult[0], false);
				if (getActivity() != null)
				{
					AppUtils.showAlert(getActivity(), null, getString(R.string.network_error_try_again));
				}
			}
			
			
		}

		
	}

	/**
	 * Saved values replace the code read in onCreateView, because onCreateView runs before this
	 * callback.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v("", "DictsOfLangs" + langCode);
		if (savedInstanceState != null)
		{
			langCode = savedInstanceState.getString("mLangCode");
			hdOnly = savedInstanceState.getBoolean("hdonly");
		}
		
		super.onActivityCreated(savedInstanceState);
		
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DictBoxApp.logEvent("dicts_of_lang_fragment_create", 1.0);

		// The host must be a DictsManagerActivity, or this cast throws.
		DictsManagerActivity activity = (DictsManagerActivity) getActivity();
			// The menu resource is set before the options menu is invalidated, so the rebuilt menu
			// uses it.
			activity.menuResId = 2131623948;
		activity.supportInvalidateOptionsMenu();

		langCode = activity.getSelectedLangCode();
		if (langCode == null)
		{
			langCode = "";
		}
		
		applyLangTitle();
		
		View view = inflater
	              .inflate(R.layout.list_fragment, container, false);
		
		listView = (ListView)view.findViewById(R.id.listview);

		// With no language, the first view that has a callback notifies it. After that, or when
		// there is no callback, the fragment leaves by popping the back stack, or by finishing the
		// activity when the stack is empty. The empty view is still returned.
		if (langCode.equals(""))
		{
			if (callback != null && callbackSent == false)
			{
				callback.onEmptyLanguage();
				callbackSent = true;
			} else {
				FragmentManager fm = getFragmentManager();
			    if (fm.getBackStackEntryCount() > 0) {
			        fm.popBackStack();
			    } else {
			        activity.finish();
			    }
			}
		} else {
			// An AsyncTask can run only once, so a new task is made for each view creation.
			loadTask = new LoadDictsTask();
			loadTask.execute(new String[]{langCode});
		}
		
		
	    return view;
	  }


	
	/**
	 * Download entry point for EventBus requests. It does nothing once the activity is finishing
	 * or before the list has been shown. Otherwise it logs the row's first id, or "unknown" when
	 * the row has none, enqueues the download and refreshes the list so rows pick up the new task.
	 */
	public void startDownload(SearchResult si)
	{
		if (getActivity() == null || getActivity().isFinishing())
		{
			return;
		}
		if (adapter == null)
		{
			return;
		}
		
		String dictName = "unknown";
		if (si.items.size() > 0)
		{
			dictName = si.items.get(0);
		}
		DictBoxApp.logSelectContent("downloaddict", dictName, "");
		
		enqueueDownload(si);
		DictBoxApp.getInstance().unusedInt++;
		adapter.notifyDataSetChanged();
	    DictBoxApp.logEvent("download_dict", 1.0);
	}
	
	/**
	 * Rows are replaced only while the fragment is attached. Each call builds a new adapter and
	 * registers the fragment for download callbacks, which onDestroy removes.
	 */
	public void showDicts(SearchResult[] _dicts, boolean cached)
	{	 
	    if (getActivity() != null)
	    {
	    	this.dicts = _dicts;
	    	adapter = new DictAdapter(getActivity(), R.layout.action_bar_sherlock_compat, this.dicts);
	    	listView.setAdapter(adapter);
	    	DictBoxApp.getInstance().addListener(this);
	    }
        
	}

	
	/**
	 * Draws each row from the download state held by the app, so notifyDataSetChanged is enough to
	 * refresh labels after a download or a delete.
	 */
	public class DictAdapter extends ArrayAdapter {

	    SearchResult[] dicts;
	    int layoutRes;
	    Context context;

	    public DictAdapter(Context context, int layoutResourceId, SearchResult[] objects) {
	        super(context, layoutResourceId, objects);
	        this.dicts = objects;
	        this.layoutRes = layoutResourceId;
	        this.context = context;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        if(v == null){
	            // if it's not recycled, initialize some attributes

	            LayoutInflater inflater =
	                ((Activity)context).getLayoutInflater();
	            v = inflater.inflate(layoutRes, parent, false);
	        }
	        SearchResult di = dicts[position];
	        
	        String title = di.body;
	        
	        
	        {
	            TextView titleTv = (TextView)v.findViewById(R.id.title);
	            titleTv.setText(title);
	            titleTv.setTag(di);		
	        	
	        }

	        
	        
	        // Rows are matched to running tasks by download URL.
	        DictDownloadTask task = DictBoxApp.getInstance().findRequestByUrl(di.title);
	        
	        
	        CircularProgressIndicator progressBar = (CircularProgressIndicator) v.findViewById(R.id.circularprogressindicator);
	        ImageView downloadImageView = (ImageView)v.findViewById(R.id.iconbtn);
	        Button button = (Button)v.findViewById(R.id.btn);
	        
			// Every widget is reset to the download state first, because a recycled view may still
			// show another row's state.
			button.setText(getString(R.string.dict_download));
		    downloadImageView.setImageResource(R.drawable.ic_get_app_black_24dp);
		    
		    progressBar.setProgressCompat(0, false);
	        progressBar.setVisibility(View.GONE);
	        
		    button.setEnabled(true);
		    downloadImageView.setEnabled(true);
	        
		    
            //check whether dict has been loaded
            if (task == null)
            {
					boolean beLoadedAlready = false;
					// A row counts as installed when any one of its ids is loaded, and it then
					// offers delete.
					for (String dictId : di.items)
					{
						if (DictionaryLookup.getInstance().isDictLoaded(dictId))
			            {
							beLoadedAlready = true;
							break;
			            }
					}
					if (beLoadedAlready == true)
		            {
		            	//already loaded
		            	button.setText(getString(R.string.dict_delete));
		            	downloadImageView.setImageResource(R.drawable.ic_refresh_black_24dp);
		            	
		            }
            }
            else // have task
            {
            	{
            		// A status below 1 shows the percentage. Otherwise the download is shown as
            		// loading at 100%. In both cases both controls stay disabled while a task
            		// exists.
            		if (task.status < 1)
            		{
            			button.setText(task.progress+"%");
            			progressBar.setProgressCompat(task.progress, true);
            			progressBar.setVisibility(View.VISIBLE);
            			downloadImageView.setImageResource(R.drawable.ic_cancel_black_24dp);
            		} else {
            			button.setText(getString(R.string.dict_loading));
            			progressBar.setProgressCompat(100, false);
            			progressBar.setVisibility(View.VISIBLE);
            			downloadImageView.setImageResource(R.drawable.ic_cancel_black_24dp);
            		}
            		button.setEnabled(false);
            		downloadImageView.setEnabled(false);
                    
                }
            }
            
	        // The position tag lets the click listeners find this row in adapter.dicts.
	        button.setTag(position);
	        
	        button.setOnClickListener(new DownloadButtonClickListener(this, button, downloadImageView, di));
	        
	        downloadImageView.setTag(position);
	        
	        downloadImageView.setOnClickListener(new IconClickListener(this, button, di, progressBar));

	        return v;

	    }
		/**
		 * Icon taps follow the button's label: delete changes it to cancel, cancel asks for
		 * confirmation, and any other label starts a download. For example, a row labelled delete
		 * needs two taps and a confirmation to remove its dictionaries.
		 */
		class IconClickListener implements View.OnClickListener {
			final Button button;
			final SearchResult result;
			final DictAdapter adapter;
			final CircularProgressIndicator indicator;
			IconClickListener(DictAdapter adapter, Button button, SearchResult result, CircularProgressIndicator indicator)
			{
				this.adapter = adapter;
				this.button = button;
				this.result = result;
				this.indicator = indicator;
			}
			
			@Override
			public void onClick(View v) {
				ImageView downloadImageView = (ImageView)v;

				if (button.getText().equals(getString(R.string.dict_delete)))
		    	{
		    		button.setText(getString(R.string.dict_cancel));
		    		downloadImageView.setImageResource(2131231021);
		    	} else if (button.getText().equals(getString(R.string.dict_cancel)))
		    	{
		    		IconUninstallConfirmListener confirmListener = new IconUninstallConfirmListener(this);
		    		
		    		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity())
		    		
		            .setMessage("Are you sure to uninstall \'" + result.body + "\'?")
		            
		            .setPositiveButton(getString(R.string.dict_dialog_uninstall_now), confirmListener)
		        
		            .setNegativeButton(getString(R.string.cancel), confirmListener).setCancelable(false);
		    		
		    		Dialog dig = confirmDialog.show();
		    	
		    	} else {
		    		//try start download
		    		if (getActivity() == null)
					{
						return;
					}
					DictsManagerActivity activity = (DictsManagerActivity) getActivity();
					
					String dictName = "unknown";
					if (result.items.size() > 0)
					{
						dictName = result.items.get(0);
					}
					

					
					// Disabled at once, so a second tap cannot enqueue the same row again before
					// the list redraws.
					v.setEnabled(false);

					// getView set this tag to the row's position.
					int position = (Integer)v.getTag();
					
					SearchResult di = adapter.dicts[position];
					
					Log.v("", "di: " +di.title);
					enqueueDownload(di);
				    DictBoxApp.getInstance().unusedInt++;
					button.setText(getString(R.string.dict_downloading));
					downloadImageView.setImageResource(R.drawable.ic_cancel_black_24dp);
					indicator.setVisibility(View.VISIBLE);
					DictBoxApp.logEvent("download_dict", 1.0);

					DictBoxApp.getInstance().showFullAdInternal(true, false, null, null);
		    		
		    		
		    	}

			}
			
			/**
			 * Handles the uninstall dialog. Confirming deletes the row's dictionaries and sets the
			 * label back to download, while cancelling restores the delete label.
			 */
			class IconUninstallConfirmListener implements DialogInterface.OnClickListener {
                
				final IconClickListener iconListener;
				
				IconUninstallConfirmListener(IconClickListener iconListener)
				{
					this.iconListener = iconListener;
				}
				
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							
							// Deleting removes every id of the row, and "unknown" is used when the
							// row has no ids.
							String dictId = "unknown";
							if (iconListener.result.items.size() > 0)
							{
								dictId = iconListener.result.items.get(0);
							}

							DictionaryLookup.getInstance().deleteDict(dictId);
							for (int i = 1; i < iconListener.result.items.size(); i++)
							{
								DictionaryLookup.getInstance().deleteDict(iconListener.result.items.get(i));
							}
							
						    iconListener.button.setText(getString(R.string.dict_download));
						    DictsOfLangsFragment.this.adapter.notifyDataSetChanged();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							iconListener.button.setText(getString(R.string.dict_delete));
							DictsOfLangsFragment.this.adapter.notifyDataSetChanged();
							break;
					}
				}
			}

		}
		
		/**
		 * Follows the same label-driven steps as IconClickListener. It also logs the content
		 * selection and asks for the full ad through showFullAd rather than showFullAdInternal.
		 */
		class DownloadButtonClickListener implements View.OnClickListener {
			final Button button;
			final SearchResult result;
			final DictAdapter adapter;
			final ImageView imageView;
			
			DownloadButtonClickListener(DictAdapter adapter, Button button, ImageView imageView, SearchResult result)
			{
				this.adapter = adapter;
				this.button = button;
				this.imageView = imageView;
				this.result = result;
			}
			
			@Override
			public void onClick(View v) {
		    	if (button.getText().equals(getString(R.string.dict_delete)))
		    	{
		    		button.setText(getString(R.string.dict_cancel));
		    		imageView.setImageResource(2131231021);
		    	} else if (button.getText().equals(getString(R.string.dict_cancel)))
		    	{

		    		UninstallConfirmListener confirmListener = new UninstallConfirmListener(this);
		    		
		    		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity())
		    		
		            .setMessage(getString(R.string.dict_dialog_uninstall_msg) + result.body + "'?")
		            
		            .setPositiveButton(getString(R.string.dict_dialog_uninstall_now), confirmListener)
		        
		            .setNegativeButton(getString(R.string.cancel), confirmListener).setCancelable(false);
		    		
		    		Dialog dig = confirmDialog.show();
		    	
		    	
		    	} else {
		    		String dictName = "unknown";
					if (result.items.size() > 0)
					{
						dictName = result.items.get(0);
					}
					DictBoxApp.logSelectContent("downloaddict", dictName, "");

		    		v.setEnabled(false);

					int position = (Integer)v.getTag();
					
					SearchResult di = adapter.dicts[position];
					
					Log.v("", "di: " +di.title);
					enqueueDownload(di);
					button.setText(getString(R.string.dict_downloading));
					
					//try show full ad
					DictBoxApp.getInstance().showFullAd(true);
		    	}

			}
			
			/**
			 * Mirrors IconUninstallConfirmListener. Both refresh the whole list, so getView
			 * recomputes the row from the loaded dictionaries.
			 */
			class UninstallConfirmListener implements DialogInterface.OnClickListener {
                
				final DownloadButtonClickListener buttonListener;
				
				UninstallConfirmListener(DownloadButtonClickListener buttonListener)
				{
					this.buttonListener = buttonListener;
				}
				
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							
							String dictId = "unknown";
							if (buttonListener.result.items.size() > 0)
							{
								dictId = buttonListener.result.items.get(0);
							}

							DictionaryLookup.getInstance().deleteDict(dictId);
							for (int i = 1; i < buttonListener.result.items.size(); i++)
							{
								DictionaryLookup.getInstance().deleteDict(buttonListener.result.items.get(i));
							}
							
						    buttonListener.button.setText(getString(R.string.dict_download));
						    DictsOfLangsFragment.this.adapter.notifyDataSetChanged();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							buttonListener.button.setText(getString(R.string.dict_delete));
							DictsOfLangsFragment.this.adapter.notifyDataSetChanged();
							break;
					}
				}
			}

		}

	}
	
	
	
	
	@Override
	public void onDownloadFinished(DictDownloadTask task, boolean success) {
		// This can only be reached after showDicts has registered the listener, so the adapter is
		// set by then. A failed download is reported; the row offers the download again.
		adapter.notifyDataSetChanged();
		if (!success && getActivity() != null)
		{
			AppUtils.showAlert(getActivity(), null, getString(R.string.network_error_try_again));
		}
		
		
        
	}
	/**
	 * Queues the row by the same download URL that getView uses to look up its task.
	 */
	public void enqueueDownload(SearchResult res) {
		DictBoxApp.getInstance().loadDictionaryDownload(res.title, true);
	}

	/**
	 * Cancelling the AsyncTask means parseDictList does not run for a fetch still in flight, and
	 * the dialog is closed so it does not outlive the fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		DictBoxApp.getInstance().removeListener(this);
		Log.d("text", "fragment destroy");
		if (loadTask != null)
		{
			loadTask.cancel(true);
		}
		if ((progressDialog!=null)&&progressDialog.isShowing()){
		    progressDialog.dismiss();
		}
	}



	@Override
	public void onDetach() {
		super.onDetach();
		
		// Pairs with the registration made in onStart.
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Only DOWNLOAD_DICT events that carry a row start a download, and other events are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ItemInfo itemInfo) {
		if (itemInfo.title.equals("DOWNLOAD_DICT"))
		{
			if (itemInfo.site != null)
			{
				startDownload(itemInfo.site);
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onActivityCreated.
		outState.putString("mLangCode", langCode);
		outState.putBoolean("hdonly", hdOnly);
		
		Log.v("", "onSaveInstanceState" + langCode);
	}



	@Override
	public void onStart() {
		super.onStart();

		// Unregistering first keeps a repeated onStart from registering twice, which EventBus
		// rejects with an exception.
		EventBus.getDefault().unregister(this);
		EventBus.getDefault().register(this);

	}

	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * Must be set before the view is created for the empty-language notice to reach it.
	 */
	public void setCallback(OnEmptyLanguageListener callback) {
		this.callback = callback;
	}
}
