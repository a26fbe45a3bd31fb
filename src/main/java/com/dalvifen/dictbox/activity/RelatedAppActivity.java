/*
 * Lists related apps in a ListView, taken from the JSON array in the "MOREAPP" intent extra or,
 * when that extra is null or empty, fetched in a MoreAppsTask from a URL built by
 * AppUtils.toServerUrl for the app language. Each JSON object's title, bundleid, icon-url and
 * targeturl become one ImageItem, and the list is shown through ImageListAdapter2. The task shows
 * a progress dialog before fetching and fills its own list on the worker thread, which showResult
 * then shows on the UI thread. onDestroy cancels a running task and dismisses its dialog. Tapping
 * a row opens the item's targetUrl or, if it is empty, a market link for its bundle id.
 */
package com.dalvifen.dictbox.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.ImageItem;

import app.ui.ImageListAdapter2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelatedAppActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    ListView listView;
    String moreAppsJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_app);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The extra holds a JSON array text; a null or empty value selects the remote load below.
        moreAppsJson = getIntent().getStringExtra("MOREAPP");
        Log.d("text", "more_app" + moreAppsJson);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        listView =(ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        if(moreAppsJson== null || moreAppsJson.equals("")) {
            loadRemoteApps();
        }
        else {
            JSONArray jsArr;
            try {
                // If parsing fails at any element, the exception skips the setAdapter call, so the
                // list stays without an adapter.
                jsArr = new JSONArray(moreAppsJson);
                List<ImageItem> apps = new ArrayList<ImageItem>();
                for (int i = 0; i < jsArr.length(); i++) {
                    JSONObject json = jsArr.getJSONObject(i);
                    ImageItem app = new ImageItem();
                    // optString with "" as default turns a missing key into an empty string, which
                    // onItemClick relies on to fall back from targetUrl to the market link.
                    app.title = json.optString("title", "");
                    app.bundleId = json.optString("bundleid", "");
                    app.iconUrl = json.optString("icon-url", "");
                    app.targetUrl = json.optString("targeturl", "");
                    apps.add(app);
                }

                ImageListAdapter2 adapter = new ImageListAdapter2(apps);
                listView.setAdapter(adapter);
            }
            catch (Exception ex) {

            }
        }

    }


    /**
     * Kept in a field so onDestroy can cancel the running task and reach its dialog.
     */
    MoreAppsTask loadTask;
    private void loadRemoteApps() {
        String appLanguage = DictBoxApp.getInstance().getAppLanguage();
        String packageName = getApplicationContext().getPackageName();
        // Stays "1.0" if the package lookup throws.
        String version = "1.0";
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        loadTask = new MoreAppsTask();
        // fetchApps reads these three values by position: language, package name, then version.
        loadTask.execute(new String[]{appLanguage, packageName, version});
    }

    /**
     * Raw AsyncTask: doInBackground runs on a worker thread, while onPreExecute and onPostExecute
     * run on the UI thread.
     */
    private class MoreAppsTask extends AsyncTask {

        ProgressDialog progressDialog;

        /**
         * A non-null result means the fetch succeeded, so an empty response gives an empty list.
         * Null means an exception was thrown and an error dialog is shown. isFinishing guards
         * against touching views or showing a dialog on an activity that is closing.
         */
        protected void showResult(String result) {
            String jsonString = result;
            if(progressDialog!= null){
                progressDialog.dismiss();

            }

            if(jsonString !=null) {
                if(!RelatedAppActivity.this.isFinishing()) {
                    ImageListAdapter2 adapter = new ImageListAdapter2(apps);
                    listView.setAdapter(adapter);
                }
            }
            else {
                // show error
                if(!RelatedAppActivity.this.isFinishing())
                    AppUtils.showDialog(RelatedAppActivity.this, null, "Can't connect to server. Please check your network connection");
            }

        }
        /**
         * Written by fetchApps on the worker thread and read by showResult; AsyncTask runs
         * onPostExecute only after doInBackground has returned.
         */
        List apps =new ArrayList();
        String language;
        String packageName;
        String versionName;

        protected String fetchApps(String...urls) {

            language = urls[0];
            packageName = urls[1];
            versionName = urls[2];
            String urlString = AppUtils.toServerUrl(String.format("/dictboxapp/more_apps.json?&lang=%s", language));
            try {
                String jsonString = AppUtils.fetchString(urlString);
                // A null or empty response skips parsing and is returned unchanged, giving the
                // error dialog for null and an empty list for "".
                if (jsonString != null && jsonString.equals("") == false) {
                    JSONArray jsArr = new JSONArray(jsonString);
                    for(int i=0; i< jsArr.length(); i++) {
                        JSONObject json = jsArr.getJSONObject(i);
                        ImageItem app = new ImageItem();
                        app.title = json.optString("title", "");
                        app.bundleId = json.optString("bundleid", "");
                        app.iconUrl = json.optString("icon-url", "");
                        app.targetUrl = json.optString("targeturl", "");
                        apps.add(app);

                    }
                }
                // Only used by showResult as a success flag; the parsed items are already in apps.
                return jsonString;
            }
            catch (Exception ex) {
                // Any failure, including a JSONException part-way through the array, yields null.
                // Items added before the failure stay in apps but are not shown, because
                // showResult then takes the error branch.
                return null;
            }

        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Object result) {
            String jsonString = (String)result;
            showResult(jsonString);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given one String[], which Java passes as the varargs array itself, so
            // this cast holds.
            String[] data = (String[])params;
            return fetchApps(data);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(RelatedAppActivity.this, "Loading..",
                    "Please wait...");
            // Cancelable lets the user dismiss the dialog with Back; the task keeps running.
            progressDialog.setCancelable(true);
            super.onPreExecute();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After cancel, AsyncTask does not call onPostExecute, so showResult never runs. The
        // dialog is dismissed here because it belongs to this activity's window.
        if(loadTask !=null) {
            loadTask.cancel(true);
            if(loadTask.progressDialog != null && loadTask.progressDialog.isShowing()) {
                loadTask.progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageItem app = (ImageItem)parent.getItemAtPosition(position);
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            if( app.targetUrl != null && app.targetUrl.length()>0 )
                i.setData(Uri.parse( app.targetUrl ));
            else
            {
                i.setData(Uri.parse("market://details?id=" + app.bundleId));
            }
            // Throws if no installed app handles the URI; the catch block absorbs it.
            startActivity(i);
        }
        catch (Exception ex) {

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
