package com.dalvifen.dictbox.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.ProgressListener;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.Section;

import util.JsEscaper;

import java.lang.reflect.Method;
import java.util.List;

public class SentTranslatorMainActivityFragment extends Fragment implements TextWatcher {
    WebView webView;
    ProgressDialog progressDialog;
    EditText inputField;
    /**
     * Latest input text recorded by onTextChanged and compared by each delayed lookup.
     */
    String lastText;
    /**
     * Set true only when the translator asset page, loaded into this fragment's WebView, finishes
     * loading.
     */
    boolean pageLoaded = false;
    public SentTranslatorMainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs before inflation; the listener it attaches lives on a task held by DictBoxApp, not
        // by this fragment.
        setupDownloadListener();
        View view = (ViewGroup) inflater.inflate(
                R.layout.layout_sent_translator_main, container, false);
        inputField = (EditText)view.findViewById(R.id.inputField);
        // Cleared before the watcher is added, so this setText does not start a lookup.
        inputField.setText("");
        inputField.addTextChangedListener(this);

        webView = (WebView) view.findViewById(R.id.webview2);
        setupWebView();

        return view;
    }



    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change posts its own runnable on a new Handler tied to the calling thread's looper.
        // After 1000 ms the runnable compares lastText with the field's current text before
        // searching.
        lastText = s.toString();
        Handler handler = new Handler();
        // Look the text up only if it has not changed for a second
        handler.postDelayed(new Runnable() {
            public void run() {
                if(lastText.equals(inputField.getText().toString())) {
                    List<Section> results = DictionaryLookup.getInstance().search(inputField.getText().toString());
                    // An empty result list leaves whatever meaning the page already shows.
                    if(results.size()>0) {
                        showMeaning(results.get(0));
                    }
                }
            }
        }, 1000);

    }

    void setupDownloadListener()
    {
        // The task may still be null after this call, in which case no listener is attached and no
        // dialog appears.
        DictBoxApp.getInstance().startOfflineDictDownload();
        if(DictBoxApp.getInstance().offlineDictTask !=null) {
            DictBoxApp.getInstance().offlineDictTask.listener = new ProgressListener() {
                @Override
                public void onProgress(int percent) {
                    // The download outlives this screen: once it is gone, progress is not shown.
                    if (!isAdded())
                        return;
                    // Reuses a showing dialog and creates one if none exists or it was dismissed.
                    // For example, at 42 the title becomes the downloading string followed by "
                    // 42%".
                    if (progressDialog == null || !progressDialog.isShowing())
                        progressDialog = ProgressDialog.show(getContext(), getString(R.string.downloading), getString(R.string.downloading_offline_dict_message));
                    progressDialog.setTitle(getString(R.string.downloading) + " " + percent + "%");
                    progressDialog.setMessage(getString(R.string.downloading_offline_dict_message));

                }

                @Override
                public void onFinished() {
                    // State is cleared before reloading so that lookups pick up the newly
                    // downloaded dictionary.
                    DictionaryLookup.getInstance().clearDictState();
                    DictionaryLookup.getInstance().reloadDicts();
                    DictBoxApp.savePreferences();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Dropping the app-wide reference lets a later startOfflineDictDownload begin
                    // a new task.
                    DictBoxApp.getInstance().offlineDictTask = null;
                }

                @Override
                public void onStarted() {
                    progressDialog = ProgressDialog.show(getContext(), getString(R.string.downloading), getString(R.string.downloading_offline_dict_message));

                }
            };
        }
    }

    public String getTranslatorUrl() {
        // onPageFinished compares loaded URLs against this exact string.
        return "file:///android_asset/js/translator.html";
    }

    void setupWebView() {
        final Handler handler = new Handler();
        // The WebView is set up 100 ms after the post, on the looper of the thread that called
        // this method.
        handler.postDelayed(new Runnable() {
            public void run() {
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(final WebView view, final String url) {
                        super.onPageFinished(view, url);
                        if (view == webView && url.equals(getTranslatorUrl()) ) {
                            pageLoaded = true;
                        }
                    }

                    public boolean shouldOverrideUrlLoading(
                            WebView view, String url) {
                        int index = url.indexOf("bword://");
                        if (index >= 0) {
                            String bWord = Uri.decode(url.replace("bword://", ""));
                            String[] puncs = {".", ",", "?", "'", "\"", ";", ":", "!", "|", "/"};
                            for (String p : puncs) {
                                bWord = bWord.replace(p, "");
                            }
                            inputField.setText(bWord);
                            return true;
                        } else if (url.contains("dbevent://")) {
                            // Event links name a MainActivity method and an optional parameter
                            String evtData = url.replace("dbevent://", "");
                            String[] chuncks = evtData.split("&");
                            String method = chuncks[0];
                            String param = null;
                            if (chuncks.length > 1)
                                param = chuncks[1];
                            try {
                                // The name must match a public MainActivity method taking
                                // (WebView, String). Lookup or invocation failures are caught and
                                // printed, and the link is still consumed.
                                Method m = MainActivity.class.getMethod(method,
                                        new Class[]{WebView.class, String.class});
                                m.invoke(SentTranslatorMainActivityFragment.this,
                                        new Object[]{view, param});

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else if (url.contains("http://")
                                || url.contains("https://")) {

                            // Returning true keeps the WebView from navigating away from the
                            // translator page.
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
                webView.loadUrl(getTranslatorUrl());
            }
        }, 100);
    }
    @Override
    public void afterTextChanged(Editable s) {

    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }


    void showMeaning(Section section)
    {
        // JsEscaper.escape prepares the body to sit inside the single-quoted JavaScript string.
        // evaluateJavascript passes the script's return value to the callback as a JSON string,
        // which is logged under tag "DBX".
        String js = String.format("setDictionaryMeaning('%s');", JsEscaper.escape(section.body));
        webView.evaluateJavascript(js, new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String s) {
                logResult(s);
            }

            public void logResult(String s)
            {
                Log.e("DBX", s);
            }
        });

    }

}
