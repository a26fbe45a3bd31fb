/*
 * Fetches the downloadable dictionary packs for the app language from the server, lists them with
 * a download button each, and reloads dictionaries after a download. onCreate starts
 * PackFetchTask. Its background step parses the JSON into SearchResult entries, and onPostExecute
 * hands them to showPacks. showPacks builds the list adapter and registers the activity with
 * DictBoxApp as a download listener. Progress and finish callbacks are matched to packs by URL.
 * The back key is blocked until dictsAvailable is true, which happens only when a download reports
 * success.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictDownloadTask;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SearchResult;

import org.json.JSONArray;
import org.json.JSONObject;


public class DownloadDictsPackActivity extends BaseActivity implements
        DictDownloadTask.DownloadListener {

    ListView listView;
    PackListAdapter adapter;
    /**
     * Set only by onDownloadFinished. While true, rows without a download request show the added
     * label and a disabled button.
     */
    boolean dictsAvailable;
    /**
     * Null until showPacks runs. The listener is registered there after this is assigned, so
     * onDownloadProgress never iterates a null array.
     */
    SearchResult[] packs;

    private class PackFetchTask extends AsyncTask<String, Void, String> {

        String lang;
        ProgressDialog progressDialog;
        /**
         * Filled on the background thread and handed to showPacks on the UI thread in
         * showFetchResult.
         */
        SearchResult[] packs;

        /**
         * Returns "success", or "fail" when "packs" is absent or empty. It returns null on any
         * exception from fetching, decoding or parsing. showFetchResult treats fail and null the
         * same way.
         */
        protected String fetchPacks(String... paramLang) {

            String fetchUrl;


            lang = paramLang[0];

            fetchUrl = String.format("/dictboxapp/dict_packs.json?&lang=%s", lang);

            String jsonStr = AppUtils.fetchFromServer(fetchUrl);


            try {
                jsonStr = AppUtils.decodeResponse(jsonStr);
                JSONObject object = new JSONObject(jsonStr);
                String arrayStr = object.optString("packs");
                Log.d("text","get Package :"+jsonStr);
                if (arrayStr != null && !arrayStr.equals("")) {

                    JSONArray jarray = new JSONArray(arrayStr);


                    // Sized to the JSON array. Every entry must have string "title" and "url", or
                    // getString throws and the whole fetch yields null.
                    packs = new SearchResult[ jarray.length()];

                    for (int i = 0; i < jarray.length(); i++) {

                        SearchResult result = new SearchResult();

                        JSONObject obj = jarray.getJSONObject(i);
                        // body holds the display title and title holds the download URL. The
                        // adapter, downloadPack and the progress matching all rely on this
                        // mapping.
                        result.body = obj.getString("title");
                        result.title =obj.getString("url");

                        packs[i] = result;


                    }


                    return "success";
                } else {
                    return "fail";
                }

            } catch (Exception e) {
                return null;
            }
        }

        protected void showFetchResult(String result) {
            // The progress dialog is dismissed on success and failure alike.
            progressDialog.dismiss();
            if (result != null && result.equals("success")) {
                showPacks(packs, true);
            } else if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        DownloadDictsPackActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Can't connect to server. It requires internet connection to download dictionaries.");
                builder.setCancelable(true);
                builder.setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                retryLoad(DownloadDictsPackActivity.this);
                            }
                        });
                // Overrides the earlier setCancelable(true), so the dialog can only be closed
                // through Try Again, which starts a new fetch.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchPacks(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showFetchResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(
                    DownloadDictsPackActivity.this, "Loading...", "Please wait...");
            // Cancelling the dialog does not cancel the task; onPostExecute still runs and shows
            // the result.
            progressDialog.setCancelable(true);
            super.onPreExecute();
        }

    }


    static void retryLoad(DownloadDictsPackActivity activity) {
        activity.startLoadPacks();
    }

    /**
     * Uses the app language as the "lang" query value. Called from onCreate and from the retry
     * button.
     */
    private void startLoadPacks() {
        String lang = DictBoxApp.getInstance().getAppLanguage();


        PackFetchTask task = new PackFetchTask();
        AppUtils.executeParallel(task, new String[]{lang});
    }

    @Override
    public void onDownloadProgress(DictDownloadTask request, int progress) {
        for (SearchResult pack : packs) {
            // The first pack whose URL equals the request URL gets its row refreshed.
            if (pack.title.equals(request.url)) {

                AppUtils.refreshPackRow(listView, pack);
                break;
            }
        }
    }

    @Override
    public void onDownloadFinished(DictDownloadTask request, boolean ok) {
        dictsAvailable = ok;
        // Runs before the branch so every row re-renders with the latest request status.
        adapter.notifyDataSetChanged();
        if (ok) {
            // The dictionary state is cleared before the extra dictionaries directory is loaded
            // again. The activity then closes.
            DictionaryLookup.getInstance().clearDictState();
            String extraDictsDir = DictionaryLookup.getExtraDictsPath();
            DictionaryLookup.getInstance().loadDictsDir(extraDictsDir, true);
            finish();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("Downloading failed. Check your internet connection.");
            builder.setCancelable(true);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    public void showPacks(SearchResult[] listPacks, boolean showOnlineTip) {
        packs = listPacks;
        // Each row reads from the array passed in here.
        adapter = new PackListAdapter(this, R.layout.list_pack_item, packs);
        listView.setAdapter(adapter);

        // Only after this call does the activity receive progress and finish callbacks; onDestroy
        // removes it.
        DictBoxApp.getInstance().addListener(this);
    }

    public void downloadPack(SearchResult pack) {
        // The pack's title field holds the URL, which is also what findRequestByUrl and the
        // progress match use.
        DictBoxApp.getInstance().loadDictionaryDownload(pack.title, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_download_dicts_pack);

        listView = (ListView) findViewById(R.id.listView);
        dictsAvailable = false;

        startLoadPacks();
    }

    @Override
    protected void onDestroy() {
        DictBoxApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed with a toast until a download has succeeded.
            if (!dictsAvailable) {
                Toast.makeText(
                        this,
                        "No dictionaries available. Download the package first.",
                        Toast.LENGTH_LONG).show();
                return true;
            }

        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public class PackListAdapter extends ArrayAdapter {
        Context context;
        int layoutResourceId;
        protected LayoutInflater inflater;
        SearchResult[] packs;

        public PackListAdapter(Context context, int layoutResourceId,
                               SearchResult[] objects) {
            super(context, layoutResourceId, objects);
            this.packs = objects;
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are recycled, so the button's text, enabled state and tag are reset on every
            // call.
            if (row == null) {
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            SearchResult pack = packs[position];
            String title = pack.body;

            TextView titleTextView = (TextView) row.findViewById(R.id.pack_title);

            titleTextView.setText(title);
            titleTextView.setTag(pack);



            // With a request for this URL, a status below 1 shows its progress, for example status
            // 0 and progress 42 gives "42%". Any other status shows downloaded. The button is
            // disabled in both cases.
            DictDownloadTask r = DictBoxApp.getInstance().findRequestByUrl(pack.title);

            Button btnDownload = (Button) row.findViewById(R.id.btn_install);
            btnDownload.setText(getString(R.string.btn_download_title));
            btnDownload.setEnabled(true);
            if (r != null) {
                if (r.status < 1) {
                    btnDownload.setText(r.progress + "%");
                } else {
                    btnDownload.setText(getString(R.string.downloaded_title));
                }

                btnDownload.setEnabled(false);
            } else {
                if (dictsAvailable) {
                    btnDownload.setText(getString(R.string.added_title));
                    btnDownload.setEnabled(false);
                }
            }
            // The position is stored on the button so the click handler can find its pack in a
            // recycled row.
            btnDownload.setTag(position);

            btnDownload.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Button button = (Button) v;
                    // The first tap on an added pack only relabels the button to redownload. A
                    // second tap falls through and starts the download.
                    if (button.getText().equals(getString(R.string.added_title))) {
                        button.setText(getString(R.string.redownload_title));
                        return;
                    }
                    // Disabled at once so a quick second tap cannot queue the same pack twice.
                    v.setEnabled(false);

                    int position = (Integer) v.getTag();

                    SearchResult packInfo = packs[position];
                    Log.v("", "di: " + packInfo.title);

                    downloadPack(packInfo);


                    button.setText(getString(R.string.downloading_title));
                }
            });

            return row;
        }

    }
}
