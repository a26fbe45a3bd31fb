package com.dalvifen.dictbox.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvifen.dictbox.DictionaryBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageSearchLoader {
    /**
     * onResultReady with a null url means an error or no usable image; onImagesFound is called
     * only when maxCount is not 1 and at least one URL was found.
     */
    public interface ImageSearchListener {
        void onSearchStarted();
        void onResultReady(String query, String url, DictionaryBase.DictionaryListener requestParams);
        void onImagesFound(String query, List<String> urls, DictionaryBase.DictionaryListener requestParams);
    }

    Context context;
    WebView webView;
    String baseUrl = "https://www.google.com";
    String scriptPath = "js/gimages.js";
    ImageSearchListener listener;
    DictionaryBase.DictionaryListener requestParams;
    boolean hasImage;
    String query = "";
    WebView scriptView;
    /**
     * Used as a once-per-load flag: it is cleared before each load and marked on the first
     * matching onPageFinished, so the script is injected once even when that callback fires
     * several times.
     */
    HashMap pendingParams = new HashMap();
    /**
     * Read once from the assets; after a failed read the empty string stays cached, so the read is
     * not retried.
     */
    String cachedScript;
    /**
     * Replaces the MAX_COUNT token in the script and also chooses between reporting a single image
     * and reporting a list.
     */
    int maxCount = 1;

    public ImageSearchLoader(Context context) {
        this.context = context;
        baseUrl = com.dalvifen.dictbox.AppSettings.getServerUrl();
        scriptPath = "js/gimages.js";
    }

    private void loadSearchPage(final String query) {
        try {
            // The WebView is created on first use, with JavaScript enabled, and reused for every
            // later search.
            if (webView == null){
                this.webView = new WebView(this.context);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebChromeClient(new WebChromeClient());

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Only pages under baseUrl trigger injection, so the about:blank loaded
                        // before each search never does.
                        if (url.startsWith(baseUrl)) {
                            if (pendingParams.isEmpty()) {
                                pendingParams.put("processed",1);
                                // The script is wrapped as javascript:(script)(), so the asset
                                // must be one function expression; loadScript joins its lines
                                // without line breaks.
                                String script = loadScript().replace("MAX_COUNT",""+ maxCount);
                                webView.loadUrl("javascript:(" + script + ")()");
                            }
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The payload is whatever follows the prefix and '&'; returning true keeps
                        // the WebView from navigating to the dbevent URL.
                        if (url.contains("dbevent://onLoaded")){
                            String result = url.replace("dbevent://onLoaded&", "");
                            handleResult(result, true);
                            return true;
                        }
                        if (url.contains("dbevent://onDivContentChange")){
                            String result = url.replace("dbevent://onDivContentChange&", "");
                            handleResult(result, false);
                            return true;
                        }
                        return super.shouldOverrideUrlLoading (view, url);
                    }





                    // The request-based and code-based error callbacks both report a null result.
                    // The request-based one is also called for failed subresources, not only the
                    // main page.
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        if(listener != null){
                            listener.onResultReady(ImageSearchLoader.this.query,null, requestParams);
                        }


                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if(listener != null){
                            listener.onResultReady(ImageSearchLoader.this.query,null, requestParams);
                        }

                    }
                });


            }
            String url = buildSearchUrl(query);
            Log.d("text", "google_url:" + url);
            if(listener != null){
                listener.onSearchStarted();
            }
            // Stops the current load and blanks the page, then clears the flag before loading the
            // new URL, so the new page gets the script injected.
            webView.stopLoading();
            webView.loadUrl("about:blank");
            pendingParams.clear();
            webView.loadUrl(url);




        }catch (Exception e){
            if(listener != null){
                listener.onResultReady(query, null, requestParams);
            }
        }
    }

    public void stop(){
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }

    public void search(final String query) {
        // The query is stored so that asynchronous callbacks can report which search they belong
        // to.
        this.query = query;
        loadSearchPage(query);

    }



    String loadScript(){

        if (cachedScript == null) {
            cachedScript = "";
            try {
                InputStream is = context.getAssets().open(scriptPath);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                String line;
                while ((line = reader.readLine()) != null) {

                    cachedScript += line;
                }
                is.close();
            } catch (Exception ex) {

            }
        }
        return cachedScript;

    }

    /**
     * Returns the longest candidate, and the first one wins a tie; with lengths 12, 40 and 40 the
     * result is the one at index 1. hasImage is only set here, never reset; handleResult resets it
     * before each call.
     */
    public String findLargestImage(List<String> candidates) {
        String source = "";
        for (int i = 0; i < candidates.size(); i++) {
            String character = candidates.get(i);

            if (character.contains("data:image")) {
                hasImage = true;
            }

            if (character.length() > source.length()) {
                source = character;
            }
        }
        return source;
    }



    public String buildSearchUrl(String term) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into '+', so "red apple" becomes q=red+apple.
        return String.format("%s/search?q=%s&tbm=isch&source=lnms&sa=X", baseUrl,
                URLEncoder.encode(term, "UTF-8"));
    }

    public void handleResult(String resultStr, boolean ended){
        hasImage = false;
        String largeImageURL = "";

        try {
            List<String> urls = new ArrayList<>();
            // The payload is URL-decoded and must be a JSON object with an "items" array of
            // strings. A missing array makes optJSONArray return null, which throws inside the try
            // and is reported as a null result.
            JSONObject jsonObject= new JSONObject(Uri.decode(resultStr));
            JSONArray jArray = jsonObject.optJSONArray("items");
            for (int i=0; i<jArray.length(); i++){
                String url = jArray.getString(i);
                urls.add(url);
            }

            if (listener != null) {
                if (urls.size() > 0) {
                    // In single mode an image is reported only if some candidate contains
                    // "data:image". The url sent is the longest candidate, whether or not it is
                    // that data URL.
                    if (maxCount == 1) {
                        largeImageURL = findLargestImage(urls);
                        if (hasImage){
                            listener.onResultReady(query,largeImageURL, requestParams);
                        } else {
                            listener.onResultReady(query,null, requestParams);
                        }

                    } else {
                        listener.onImagesFound(query, urls, requestParams);
                    }

                } else {
                    listener.onResultReady(query, null, requestParams);
                }
            }





        } catch (Exception e) {
            listener.onResultReady(query, null, requestParams);
        }

    }

    public void setRequestParams(DictionaryBase.DictionaryListener requestParams) {
        this.requestParams = requestParams;
    }

    public void setListener(ImageSearchListener listener) {
        this.listener = listener;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setScriptView(WebView webView) {
        this.scriptView = webView;
    }



}
