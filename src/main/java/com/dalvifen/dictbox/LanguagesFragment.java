/*
 * Lists languages fetched as a JSON array from DictBoxApp.getLangsWithOfflineDictsUrl, hands the
 * chosen language's id to the hosting activity, then pops itself off the back stack. The host must
 * implement OnLanguageSelectedListener and be a DictsManagerActivity, as onCreateView casts it to
 * both. A LoadLanguagesTask downloads in the background behind a progress dialog, parses on the UI
 * thread and fills the list through showLanguages. The task is started once per fragment instance
 * and cancelled in onDestroy.
 */
package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.ui.SpinnerEntryAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguagesFragment extends Fragment {
    private SpinnerEntryAdapter adapter;
    private ListView listView;
    ProgressDialog progressDialog;
    LoadLanguagesTask loadTask;
    private OnLanguageSelectedListener listener;

    /**
     * Static accessor the anonymous click listener uses to reach the private field.
     */
    static OnLanguageSelectedListener getListener(
            LanguagesFragment fragment) {
        return fragment.listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.selectLanguage));
        setListener((OnLanguageSelectedListener) getActivity());
        View view = inflater.inflate(
                R.layout.fragment_languages, container, false);
        this.listView = ((ListView) view.findViewById(R.id.listView));
        DictsManagerActivity managerActivity = (DictsManagerActivity) getActivity();
        // menuResId is set before supportInvalidateOptionsMenu so the menu rebuild that call
        // triggers sees the new value.
        managerActivity.menuResId = R.menu.language_details;
        managerActivity.supportInvalidateOptionsMenu();
        // A recreated view keeps the existing task: a finished load reattaches the kept adapter,
        // and one still loading fills the new listView, since showLanguages reads the field when
        // it runs.
        if (this.loadTask == null) {
            this.loadTask = new LoadLanguagesTask();
            this.loadTask.execute(new Void[0]);
        } else if (this.adapter != null) {
            this.listView.setAdapter(this.adapter);
        }
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id) {
                LanguageInfo languageInfo = (LanguageInfo) parent.getItemAtPosition(position);
                Log.v("", "itm: " + languageInfo.name);
                if (LanguagesFragment.getListener(LanguagesFragment.this) != null) {
                    // The value passed is the JSON "id" field, stored in name; without a listener
                    // the click does nothing and the fragment stays.
                    LanguagesFragment.getListener(LanguagesFragment.this).onLanguageSelected(languageInfo.name);
                    LanguagesFragment.this.getFragmentManager().popBackStack();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.loadTask != null) {
            // cancel(true) also interrupts the background download; a cancelled AsyncTask skips
            // onPostExecute, so the dialog is dismissed here instead.
            this.loadTask.cancel(true);
        }
        if ((this.progressDialog != null)
                && (this.progressDialog.isShowing())) {
            this.progressDialog.dismiss();
        }
    }

    public void showLanguages(LanguageInfo[] lanuages) {
        // The task can finish after the fragment has left its activity, and building the adapter
        // then would have no context.
        if (getActivity() == null) {
            return;
        }
        this.adapter = new SpinnerEntryAdapter(getActivity(),
                R.layout.simple_list_item_1, lanuages);
        this.listView.setAdapter(this.adapter);
    }

    public void setListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    public static abstract interface OnLanguageSelectedListener {
        public abstract void onLanguageSelected(String languageId);
    }

    public class LoadLanguagesTask extends AsyncTask<Void, Void, String> {
        public LoadLanguagesTask() {
        }

        protected String fetchLanguages(Void... params) {
            String url = DictBoxApp.getLangsWithOfflineDictsUrl();
            String response;
            try {
                response = AppUtils.downloadText(url);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any download exception is printed and null is returned instead.
            return null;
        }

        protected void parseResult(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing so the dialog closes whether parsing succeeds or fails.
            progressDialog.dismiss();
            try {
                JSONArray array = new JSONArray(result);
                LanguageInfo[] locales = new LanguageInfo[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = (JSONObject) array.get(i);
                    LanguageInfo locale = new LanguageInfo();
                    // Each object needs "id", "english-name" and "native-name"; getString throws
                    // on a missing key, which drops the whole list and shows the cannot-connect
                    // message. {"id":"fr","english-name":"French","native-name":"Français"}
                    // becomes name "fr", code "French", label "Français".
                    locale.name = obj.getString("id");
                    locale.code = obj.getString("english-name");
                    locale.label = obj.getString("native-name");
                    locales[i] = locale;
                }
                showLanguages(locales);
            } catch (Exception e) {
                e.printStackTrace();
                showLanguages(new LanguageInfo[]{});
                AppUtils.showMessage(getActivity(), null, getString(R.string.cannotConnect));
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchLanguages(params);
        }

        @Override
        protected void onPostExecute(String result) {
            parseResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.wordList_MainPage), getString(R.string.pleaseWait));
            // Cancelling only closes the dialog; the task keeps running and its result is still
            // shown.
            progressDialog.setCancelable(true);
            super.onPreExecute();
        }
    }
}
