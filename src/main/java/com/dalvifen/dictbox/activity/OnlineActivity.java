/*
 * Shows the search engines stored in preferences for the current word and opens the chosen one.
 * canShowFullAds picks one of two layouts. One is a list whose taps open the engine in an external
 * browser; the other is a tabbed ViewPager with one WebViewFragment per engine. Both adapters
 * build their engines from the SEARCH_ENGINES preference array, and onResume rebuilds them each
 * time the screen returns, for instance from ReOrderActivity. currentIndex tracks the chosen
 * engine: it starts from the index extra and is written to SEARCH_ENGINE_INDEX on a click and in
 * onStop.
 */
package com.dalvifen.dictbox.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bookmarks.WebViewFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SearchResult2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineActivity extends BaseActivity implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

	/**
	 * The word being searched; in list mode it fills the __WORD__ placeholder, and in pager mode
	 * it is passed to each page.
	 */
	String searchWord = "";

	/**
	 * Fixed in onCreate; list mode sets up only listView, pager mode only viewPager and tabStrip,
	 * and the others stay null.
	 */
	boolean useViewPager;

	ListView listView;
	ViewPager viewPager;

	PagerSlidingTabStrip tabStrip;


	int currentIndex = 0;


	private String buildFaviconUrl(String website) {

		try {
			URL url = null;
			url = new URL(website);

			String urlFav = url.getProtocol() + "://" + url.getHost()
					+ "/favicon.ico";
			return urlFav;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return "";


	}

	private class SearchEngineListAdapter extends BaseAdapter
	{

		List engines;

		LayoutInflater inflater;

		public SearchEngineListAdapter(Context context) {
			engines = loadSearchEngines();
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (engines == null)
				return 0;
			return engines.size();
		}

		@Override
		public Object getItem(int i) {
			return engines.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = inflater.inflate(R.layout.activity_online_item, viewGroup, false);
			}
			TextView textView = (TextView) view.findViewById(R.id.textWord);
			textView.setText(((SearchResult2) engines.get(i)).name);
			final ImageView icon = (ImageView) view.findViewById(R.id.phonetic_logo);
			String faviconUrl = buildFaviconUrl(((SearchResult2) engines.get(i)).url);

			// The icon loads asynchronously; only the failure callback acts, switching the row to
			// the stars drawable.
			ImageLoader.getInstance().displayImage(faviconUrl, icon, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String s, View view) {

				}

				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {

				}

				@Override
				public void onLoadingFailed(String s, View view, FailReason failReason) {
					icon.setImageResource(R.drawable.stars);
				}

				@Override
				public void onLoadingStarted(String s, View view) {

				}
			});

			return view;
		}
	}


	public class SearchEnginePagerAdapter extends FragmentStatePagerAdapter {

		List engines;

		public SearchEnginePagerAdapter(FragmentManager fm) {
			super(fm);
			engines = loadSearchEngines();
		}

		@Override
		public int getCount() {
			return engines.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return ((SearchResult2)engines.get(position)).name;
		}

		/**
		 * Each page gets the raw engine URL and the word as arguments; WebViewFragment combines
		 * them.
		 */
		@Override
		public Fragment getItem(int position) {
			WebViewFragment wf = new WebViewFragment();
			Bundle bundle = new Bundle();
			bundle.putString("url", ((SearchResult2)engines.get(position)).url);
			bundle.putString("word", searchWord);
			wf.setArguments(bundle);
			return wf;
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent().getExtras() != null) {
			currentIndex = getIntent().getExtras().getInt("index");
			searchWord = getIntent().getExtras().getString("word");
		}

		// Decided once per creation, so the layout only changes when the activity is created
		// again.
		useViewPager =DictBoxApp.canShowFullAds();

		if (!useViewPager) {
			setContentView(R.layout.activity_online);
			Toolbar toolbar = findViewById(R.id.main_toolbar);
			setSupportActionBar(toolbar);
			listView = (ListView) findViewById(R.id.listView);
			// The selection is posted because the list has no adapter until onResume sets one; the
			// post runs later on the main thread.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(currentIndex);
				}
			});

			listView.setOnItemClickListener(this);
		} else {
			setContentView(R.layout.activity_online2);
			Toolbar toolbar = findViewById(R.id.main_toolbar);
			setSupportActionBar(toolbar);
			tabStrip = findViewById(R.id.tabstrip);
			tabStrip.setIndicatorColor(0xFF33B5E6);
			tabStrip.setTextColor(ContextCompat.getColor(OnlineActivity.this, R.color.menu_color));

		    viewPager = findViewById(R.id.viewPager);
			// The tab strip relays page changes to onPageSelected, which keeps currentIndex in
			// step with the visible tab.
			tabStrip.setOnPageChangeListener(this);

			SearchEnginePagerAdapter adapter =new SearchEnginePagerAdapter(getSupportFragmentManager());
			// An empty engine array leaves the pager without an adapter. The saved index is
			// applied only when in range: with 3 engines, an index of 3 or more stays on the first
			// page.
			if (adapter.getCount() > 0) {
				viewPager.setAdapter(adapter);
				tabStrip.setViewPager(viewPager);
			}
			if (adapter.getCount() > currentIndex)
				viewPager.setCurrentItem(currentIndex, true);

		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The title reads as the word, a dash, then the online tab label.
		setTitle(searchWord+" - "+getString(R.string.online_home_tab));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_online,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView av, View view, int i, long l) {
		SearchResult2 engine = ((SearchResult2) av.getItemAtPosition(i));


		// The index is put into the in-memory preferences here; onStop writes it again and saves
		// to disk only when preferencesChanged is set.
		currentIndex = i;
		try {
			DictBoxApp.getPreferencesJson().put(AppConstants.SEARCH_ENGINE_INDEX, currentIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		// Any failure while opening, such as no app able to handle the URL, is caught and only
		// logged.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// "__WORD__" in the engine URL is the placeholder for the searched word. The word is
			// URL encoded before it is inserted.
			intent.setData(Uri.parse(engine.url.replace("__WORD__",
					Uri.encode(searchWord))));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_reorder) {
			Intent intent = new Intent(this,ReOrderActivity.class);
			startActivity(intent);

			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Adapters are rebuilt on every resume so the screen reflects the current SEARCH_ENGINES
		// array.
		if (!useViewPager) {
			SearchEngineListAdapter adapter = new SearchEngineListAdapter(getApplicationContext());

			listView.setAdapter(adapter);
		} else {
			SearchEnginePagerAdapter adapter =new SearchEnginePagerAdapter(getSupportFragmentManager());
			if (adapter.getCount() > 0) {
				viewPager.setAdapter(adapter);
				tabStrip.setViewPager(viewPager);
			}
			if (adapter.getCount() > currentIndex)
				viewPager.setCurrentItem(currentIndex, true);

			// The page listener is set again after tabStrip.setViewPager has run.
			tabStrip.setOnPageChangeListener(this);


		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop so the last row or page chosen is kept. The save to disk is skipped
		// unless preferencesChanged is set, and a save error is only logged.
		try {
			DictBoxApp.getPreferencesJson().put(AppConstants.SEARCH_ENGINE_INDEX, currentIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (DictBoxApp.getInstance().preferencesChanged) {
			try {
				DictBoxApp.savePreferences();
			} catch (Exception ignored) {
				Log.e("", "err");
			}
		}
	}



	// support viewpager


	  @Override
	public void onPageScrollStateChanged(int arg0) {
	    
	  }

	   @Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	    
	  }

	   @Override
	public void onPageSelected(int arg0) {
	    // Swiping or tapping a tab updates the index that onStop stores.
	    currentIndex = arg0;
	    Log.d("text","on Page Selected");
	    
	  }


	private List loadSearchEngines() {
		return buildSearchEngineList();
	}

	/**
	 * Each array element is cast to JSONObject and wrapped in a SearchResult2, keeping the array
	 * order.
	 */
	private List buildSearchEngineList() {
		List dictList = new ArrayList<>();

		JSONArray array = getSearchEnginesJson();
		for(int i=0;i<array.length();i++){
			JSONObject dict = (JSONObject) array.opt(i);
			dictList.add(new SearchResult2(dict));
		}

		return dictList;
	}

	public JSONArray getSearchEnginesJson() {

		// A missing SEARCH_ENGINES key, or a value that is not an array, makes getJSONArray throw;
		// the empty array returned then gives both adapters zero items.
		try {
			JSONArray engineList = DictBoxApp.getPreferencesJson()
					.getJSONArray(AppConstants.SEARCH_ENGINES);
			return engineList;
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}

}
