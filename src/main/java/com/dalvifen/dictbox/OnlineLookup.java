/*
 * Runs online lookups of a word through one Volley request queue and reports each outcome through
 * DictionaryBase.DictionaryListener.onLookupResult. Each lookup method builds a URL with
 * AppUtils.toServerUrl, cancels any pending request with its own tag, then queues a new string
 * request under that tag. As a result, only the latest request of each kind can still deliver,
 * while the three kinds run independently. Response handlers turn the body into text or HTML and
 * report success as true. Empty bodies, parse errors and network errors all report a null result
 * and false, and a null listener simply drops results.
 */
package com.dalvifen.dictbox;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineLookup {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	protected static OnlineLookup instance;

	public static OnlineLookup getInstance() {
		if (instance == null) {
			instance = new OnlineLookup();
		}
		return instance;
	}

	private OnlineLookup() {
		// Uses the application context so the queue does not hold on to an activity.
		requestQueue = Volley.newRequestQueue(DictBoxApp
				.getInstance().getApplicationContext());
	}

	private RequestQueue requestQueue;


	public RequestQueue getRequestQueue() {
		// Recreates the queue if it is ever null.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(DictBoxApp
					.getInstance().getApplicationContext());
		}

		return requestQueue;
	}
	
	/**
	 * src and target go into the query as given, while the word is URL-encoded; the result reaches
	 * the listener with a null dictionary.
	 */
	public void translateWithGoogle(final String word, String src, String target, final DictionaryBase.DictionaryListener listener) {
		String query = "";
        try {
            // If encoding fails, the query stays empty and the request is still sent with no text.
            query = URLEncoder.encode(word, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
	    String urlStr = AppUtils.toServerUrl(String.format("/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s", src, target, query));
	    Log.d("text", "requestToGoogle:" + urlStr);
	    
	    // Cancels a translation still in flight, so a quick series of words yields only the last
	    // word's answer.
	    requestQueue.cancelAll("GOOGLE_REQUEST");
	        
	        boolean network_ok = AppUtils.isNetworkAvailable();
			
			// Without a network, the listener is told of failure at once and nothing is queued.
			// This check comes after the cancel, so the previous request is dropped too.
			if (!network_ok) {
				if (listener != null) {
					listener.onLookupResult(null, word, null, false);
				}
				return;
			}

	    StringRequest request = new StringRequest(Request.Method.GET, urlStr, new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				handleResponse(arg0);
			}
			
			protected void handleResponse(String response) {
		        if (response != null) {
		            // AppUtils.parseGoogleTranslation extracts the text; a null or empty result
		            // counts as failure.
		            String translate = AppUtils.parseGoogleTranslation(response);

		            if (translate != null && translate.length() > 0) {
		                if (listener != null) {
		                    listener.onLookupResult(null, word, translate, true);
		                }
		            } else {
		                if (listener != null) {
		                    listener.onLookupResult(null, word, null, false);
		                }
		            }
		        } else {
		            if (listener != null) {
		                listener.onLookupResult(null, word, null, false);						}
		        }							
		    }



		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
			         if (listener != null) {
		                    listener.onLookupResult(null, word, null, false);
		            }
			}

		}) {
	      
	        // Every translation request carries this fixed User-Agent header.
	        @Override
	        public java.util.Map getHeaders() {
	            Map headers = new HashMap();
	            headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
	            return headers;
	    	}
	        
	    };
	    
	    // The tag must be set before queuing so the cancelAll at the start of the next call can
	    // find this request.
	    request.setTag(
	    		"GOOGLE_REQUEST");
	    requestQueue.add(request);

	}
	
	public void lookupUrban(final DictionaryBase.DictionaryListener listener, final DictionaryBase dict, final String word) {
	    // Uri.encode escapes the term, so the space in "ice cream" becomes %20.
	    String urlStr = AppUtils.toServerUrl(String.format("/v0/define?term=%s", Uri.encode(word)));
	    requestQueue.cancelAll("URBAN_REQUEST");
	        StringRequest request = new StringRequest(Request.Method.GET, urlStr, new Response.Listener<String>() {

				@Override
				public void onResponse(String arg0) {
					handleResponse(arg0);
				}
				
				protected void handleResponse(String response) {
			        if (response != null) {
			        	
			        	try {
			        	    // getJSONArray and getString throw when a key is missing, and the
			        	    // catch below turns that into a failed lookup.
			        	    JSONObject jObject = new JSONObject(response);
			        	    JSONArray infoList = jObject.getJSONArray("list");
			        	    String str = "";
			        	    
			        	    // At most three definitions are shown. With five entries only the
			        	    // first three are used; with none, str stays empty and failure is
			        	    // reported.
			        	    int count = Math.min(3, infoList.length());
			                if (count > 0) {
			                        for (int i = 0; i < count; i++) {
			                            JSONObject info = (JSONObject)infoList.get(i);
			                            String def = info.getString("definition");
			                            String ex = info.getString("example");
			                            // The example is appended only when both the definition
			                            // and the example are non-empty.
			                            if (def.length() > 0 && ex.length() > 0) {
			                                def = def + String.format("<br/>Ex: <i>%s</i>", ex);
			                            }

			                            // The doubled percent sign is format escaping and yields a
			                            // literal 60% width. Each definition gets a leading dash
			                            // and a rule after it.
			                            str = str + String.format("- %s<hr width='60%%'/>", def);
			                        }

			                        // A link to the full entry for the word closes the HTML.
			                        str = str + String.format("<br/><a href='http://www.urbandictionary.com/define.php?term=%s'> More </a>", Uri.encode(word));
			                    }

		        	    if (str != null && str.length() > 0) {
			                if (listener != null) {
			                    listener.onLookupResult(dict, word, str, true);
			                }
			            } else {
			                if (listener != null) {
			                    listener.onLookupResult(dict, word, null, false);
			                }
			            }
			        	} catch (Exception e) {
			        		if (listener != null) {
			                    listener.onLookupResult(dict, word, null, false);
			                }
			        	}
			
			        	
			        } else {
			            if (listener != null) {
			                listener.onLookupResult(dict, word, null, false);
			            }
					}
				}



			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError arg0) {
					if (listener != null) {
		                listener.onLookupResult(dict, word, null, false);
					}
					return;
				}
	        	
	        });
	        request.setTag(
		    		"URBAN_REQUEST");
	    requestQueue.add(request);

	}
	
	public void lookupWikipedia(final DictionaryBase.DictionaryListener listener, final DictionaryBase dict, final String word) {
	    // Requests plain-text intro extracts for a single title, following redirects.
	    String urlStr = AppUtils.toServerUrl(String.format("/w/api.php?format=json&action=query&prop=extracts&exintro=&explaintext=&redirects=1&titles=%s", Uri.encode(word)));
	    requestQueue.cancelAll("WIKI_REQUEST");
	        StringRequest request = new StringRequest(Request.Method.GET, urlStr, new Response.Listener<String>() {

				@Override
				public void onResponse(String arg0) {
					handleResponse(arg0);
				}
				
				protected void handleResponse(String response) {
			        if (response != null) {
			        	
			        	try {
			        	    JSONObject jObject = new JSONObject(response);
			        	    JSONObject queryDict = jObject.getJSONObject("query");
			        	    // pages is an object keyed by page id, so the key is not known in
			        	    // advance and is read by iterating.
			        	    JSONObject pages = queryDict.getJSONObject("pages");
			        	    JSONObject pageDict = null;
			        	    String shortWord = "";
			        	    @SuppressWarnings("unchecked")
							Iterator<String> iter = pages.keys();
			        	    // the last page key is used
			        	    while (iter.hasNext()) {
			        	        String key = iter.next();
			        	        shortWord = key;
			        	    }
			        	    
			        	    if (shortWord != null && shortWord.length() > 0) {
			        	    
			        	     // getJSONObject and the getString below throw if a key is absent,
			        	     // which the catch reports as failure.
			        	     pageDict = pages.getJSONObject(shortWord);
			        	    }
			                String entry = "";
			                if (pageDict != null) {
			                    String definition = pageDict.getString("extract");
			                    // An extract ending in "may refer to:" is a disambiguation list;
			                    // it is treated as no result, leaving entry empty.
			                    if (definition != null && !definition.endsWith("may refer to:")) {
			                        entry = definition;
			                    }

			                }
		        	    
		        	    // Only a non-empty extract is reported as success, with a link appended
		        	    // after it.
		        	    if (entry.length() > 0) {
		        	    	final String str = entry + String.format("<br/><a href='http://en.wiktionary.org/wiki/%s'> wikipedia.com </a>", Uri.encode(word));
			                if (listener != null) {
			                    listener.onLookupResult(dict, word, str, str == null ? false : true);
			                }
			            } else {
			                if (listener != null) {
			                    listener.onLookupResult(dict, word, null, false);
			                }
			            }
			        	} catch (Exception e) {
			        		if (listener != null) {
			                    listener.onLookupResult(dict, word, null, false);
			                }
			        	}
			
			        	
			        } else {
			            if (listener != null) {
			                listener.onLookupResult(dict, word, null, false);
			            }
					}
				}



			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError arg0) {
					if (listener != null) {
		                listener.onLookupResult(dict, word, null, false);
					}
					return;
				}
	        	
	        });
	        request.setTag(
		    		"WIKI_REQUEST");
	    requestQueue.add(request);

	}
}
