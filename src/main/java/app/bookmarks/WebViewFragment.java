package app.bookmarks;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.R;

import util.JsEscaper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewFragment extends Fragment 
{
    WebView webView;
    String url;
    RelativeLayout loadingView;
    public String word = "";
    public boolean googleTranslate;
    boolean googleEventsRegistered = false;
    LayoutInflater inflater;
    
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        
        // get url from parameter
        url = getArguments().getString("url");
        word = getArguments().getString("word");
        
        // Only the presence of the google_translate key counts, not its value. Otherwise __WORD__
        // in the url is replaced by the encoded word, so the word ice cream gives ice%20cream.
        if (getArguments().containsKey("google_translate")) {
            googleTranslate = true;
        } else {
            googleTranslate = false;
            url = url.replace("__WORD__", Uri.encode(word));
        }
        
    }
    
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        // inflate a new layout and return it
        this.inflater = inflater;
        ViewGroup rootView = (ViewGroup)inflater.inflate(
            R.layout.webview_fragment, container, false);

       
		loadingView = rootView .findViewById(R.id.layout_loading);

		webView = rootView .findViewById(R.id.webview);

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new DictWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    
        return rootView;
    }
    
    
    @Override
    public void onDestroy() {
			
        super.onDestroy();
            
        // The view is paused before being destroyed. The field is then cleared so the client's
        // later callbacks see null and skip their WebView calls.
        pauseWebView();
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }
    

    /**
     * Calls WebView.onPause by reflection; any lookup or invocation error is only printed.
     */
    private void pauseWebView(){
        if (webView != null)
		{
			try{
				Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(webView, (Object[]) null);
			}catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

    }
    
    
    private class DictWebViewClient extends WebViewClient {
    
        
        @Override
        public void onPageFinished(WebView view, String url){
			super.onPageFinished(view,url);
			if (loadingView!=null) {
				loadingView.setVisibility(View.GONE);
			}
			Log.d("text", "loaded content:" + url);
			
			// The flag limits the injection to the first finished Google Translate page. The
			// script is added before registerGTEvents is called in the page.
			if (googleTranslate && url.contains("translate.google.com") && !googleEventsRegistered ) {
				triggerGoogleScript();
				
				if (webView != null) {
					webView.loadUrl("javascript:registerGTEvents();");
				}
				googleEventsRegistered = true;
			}
		}
      
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // dbevent://<method>&<param> calls a method of the fragment
            if (url.contains("dbevent://")) {
                String [] parts = url.replace("dbevent://", "").split("&");
                String methodName = parts[0];
                String param = null;
                if (parts.length>1) {
                    param = parts[1];
                }
                
                
                try {
                    
                    // getMethod finds only public methods of this class that take a WebView and a
                    // String. A missing method or a failure inside it is printed and swallowed,
                    // and the true return still keeps the WebView from loading the link.
                    Method method = WebViewFragment.class.getMethod(methodName, WebView.class, String.class);
                    method.invoke(WebViewFragment.this,view,param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view,url);
            }
                
        }
        
    }
    
    private void triggerGoogleScript() {
        // Builds a javascript: url that appends a script element holding the text of asset
        // js/google.js to the page head. JsEscaper makes that text fit inside the single-quoted
        // literal.
        String addJs = "javascript:(function() {" +
            "var script = document.createElement('script');" +
            "script.setAttribute('type', 'text/javascript');" + 
            String.format("script.appendChild(document.createTextNode('%s'));", JsEscaper.escape(AppUtils.readAsset("js/google.js"))) +
            "document.getElementsByTagName('head').item(0).appendChild(script);})()";

        if (webView != null) {
            webView.loadUrl(addJs);
        }
    }
}
