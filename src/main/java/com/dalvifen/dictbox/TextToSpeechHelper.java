/*
 * Per-activity text-to-speech wrapper. init either creates the Google engine directly or, on
 * devices whose manufacturer does not contain "htc", starts the system voice-data check.
 * onActivityResult then creates an engine when that check passes. onInitStatus applies the init
 * status, and speak sets the locale, checks voice data and speaks or warns. shutdown stops and
 * releases the engine.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

public class TextToSpeechHelper {
	TextToSpeech tts;	
	Toast toast;
	/**
	 * Used both to start the voice-data check and to recognise its result.
	 */
	private  int requestCode = 0;
	
	// check tts
	public  void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity,TextToSpeech.OnInitListener listener) {

		// Results for other request codes, and failed checks, leave tts unchanged.
		if (requestCode == this.requestCode) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// data exists, so create the TextToSpeech object
				try {
					if (DictBoxApp.isPackageInstalled("com.google.android.tts", activity)) {
						tts = new TextToSpeech(activity, listener,"com.google.android.tts");
					} else {
						tts = new TextToSpeech(activity,listener);
					}
				}
				catch (Exception ex) {
					tts = null;
				}
			}
		}
	}

	/**
	 * Success sets US English; an error or exception clears tts so speak returns false.
	 */
	public void onInitStatus(int status) {
		try {
			if (status == TextToSpeech.SUCCESS) {
				if (tts != null) {
					tts.setLanguage(Locale.US);
				}
			} else if (status == TextToSpeech.ERROR) {
				tts = null;
			}
		} catch (Exception e) {
			tts = null;
		}
	}

	/**
	 * Locale parsing matches SoundPlayer.speak, but warnings appear only with showWarning. success
	 * becomes true whenever the speak call does not throw, whatever code it returns, and queue
	 * mode 0 is QUEUE_FLUSH.
	 */
	public  boolean speak(String srcWord, String lang, boolean showWarning) {
		boolean success=false;
		if (tts != null) {			
			Locale locale = new Locale(lang);
			if (lang.length() > 2) {
				String[] components = lang.split("-");
				if (components.length >= 2) {
					locale = new Locale(components[0], components[1]);
				}
			}
			int result = tts.setLanguage(locale);
			try {
				Voice voice = tts.getVoice();
				if (voice != null) {
					Set<String> features = voice.getFeatures();
					if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {						
						if (showWarning) {
							// Cancelling the previous toast keeps warnings from stacking.
							if (toast != null)
								toast.cancel();
							toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(),"This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG);
							toast.show();
						}
						return false;						
					}

				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (result >= TextToSpeech.LANG_AVAILABLE) {
				try {
					tts.setSpeechRate(AppSettings.getSpeechRate());
					int code = tts.speak(srcWord, 0, null);
					success=true;

					Log.v("", "code: " + code);
				} catch (Exception e) {
					Log.v("", "err");
				}
			} else {
				if (showWarning) {									
					if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
						if (toast != null)
							toast.cancel();
						toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(),"Voice is not available", Toast.LENGTH_LONG);
						toast.show();					
					}
					else {
						if (toast != null)
							toast.cancel();
						toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(),"Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG);
						toast.show();					
					}
				}
			}
		}		
		return success;
	}
	
	
	/**
	 * Exceptions while stopping or releasing are only printed.
	 */
	public void shutdown() {
		try {
			if (tts != null) {
				tts.stop();
				tts.shutdown();				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With enable false nothing happens. On a device whose manufacturer contains "htc" with no
	 * Google engine, neither an engine nor a check is started, so tts stays null.
	 */
	public void init(boolean enable, Activity activity,TextToSpeech.OnInitListener listener) {
		if (enable) {
			if (DictBoxApp.isPackageInstalled("com.google.android.tts", activity)) {
				tts = new TextToSpeech(activity, listener,"com.google.android.tts");
			}
			else {
				if (Build.MANUFACTURER.toLowerCase().indexOf("htc")>=0) {
					// HTC devices skip the TTS data check
				}
				else {
					try {
						Intent intent = new Intent();
						intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
						activity.startActivityForResult(intent, requestCode);
					}
					catch (Exception er) {
						er.printStackTrace();
					}
				}
			}
		}
	}

}
