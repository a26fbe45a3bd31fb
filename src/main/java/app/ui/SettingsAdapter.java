/*
 * Builds the rows of a settings list and binds each row to one of three layouts, chosen by the
 * item's view type: 0 for a plain text row, 1 for a switch and 2 for a seek bar. The adapter is
 * itself the listener of every switch and seek bar. Each control carries its SettingType as its
 * tag, and the callbacks read that tag to decide which entry of DictBoxApp's preferences JSON to
 * write. Several switches are stored inverted: the switch shows checked when the stored boolean is
 * present and false. Turning the quick-translate switch also runs toggleQuickTranslate, which
 * shows or removes the notification, or offers the system settings when notifications are blocked.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.model.MenuItem2;
import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	String tagName = "CustomGoogleNavigationAdapter";
	List items;
	Context context;
	LayoutInflater inflater;
	/**
	 * Default used for PREF_QUICK_TRANSLATE when the key is absent. A missing key therefore counts
	 * as stored true, which toggleQuickTranslate treats as notification off and getView shows as
	 * an unchecked switch.
	 */
	boolean defaultChecked = true;
	/**
	 * Label of the font-size row as last bound by getView. onProgressChanged writes the live
	 * percentage into it, so it stays null until that row has been bound.
	 */
	TextView fontSizeLabel;
	/**
	 * Label of the speed-rate row as last bound by getView, updated by onProgressChanged while the
	 * user drags.
	 */
	TextView speedRateLabel;
	/**
	 * Optional; the clipboard and external-dictionary switch handlers check it for null before
	 * calling it.
	 */
	ActionListener listener;
	private String getString(int id) {
		return context.getString(id);
	}
	/**
	 * Identifies each row; getView and the callbacks compare against these values.
	 * MENU_ADAPTER_ITEM_NONE is the fallback for a seek bar with no tag, and several values have
	 * no row built in the constructor.
	 */
	public enum SettingType {
		MENU_ADAPTER_ITEM_NONE,
		GETPROVERSION,
		OFFLINEENGLISH,
		INSTALLMOREDICTS,
		MANAGEDICTS,
		MANAGEWEBDICTS,
		AUTOPRONOUNCIATION,
		FONTSIZE,
		WORDSUGGESTION,
		WORDREMINDER,
		AUTO_CLIPBOARD_LOOKUP,
		CLEAR_AUDIO_CACHE,
		CLEAR_IMAGE_CACHE,
		INSTALL_TTS,
		THREE_G_IMAGE_SEARCH,
		VOICE_ACCENT,
		WORD_OVERLAY,
		SHOW_PREVIEW_DEFINITION,
		QUICK_TRANSLATE_NOTIFICATION,
		SOUND_SPEED_RATE,
		ONLINE_OFFLINE_SOUND,
		VOICE_LANG_DETECTION,
		EXTERNAL_DICTS,
		THEMES,
		OFFLINE_TRANSLATOR
	}
	/**
	 * Callbacks for switch turns that the adapter leaves to its host. onClipboardLookupChanged
	 * runs when the clipboard lookup switch is checked, and onWordOverlayChanged runs when the
	 * external dictionaries switch is checked.
	 */
	public interface ActionListener{
		public void onClipboardLookupChanged();

		public void onWordOverlayChanged();
	}
    /**
     * The context must be an Activity: it is cast here to take its layout inflater, and later used
     * to start activities and show dialogs. Rows appear in the order added. The second MenuItem2
     * argument is the view type read by getItemViewType, so it must be 0, 1 or 2 to match a case
     * in getView.
     */
    public SettingsAdapter(Context context) {
        Activity activity = (Activity) context;
		this.inflater = activity.getLayoutInflater();
		this.context = context;

        items = new ArrayList();
        MenuItem2 currentItem = new MenuItem2(SettingType.THEMES, 0, getString(R.string.pref_themes_title), AppUtils.getThemeName(this.context));
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.VOICE_ACCENT, 0, getString(R.string.choose_voice_accent), AppUtils.getVoiceAccentName());
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.ONLINE_OFFLINE_SOUND, 0, getString(R.string.online_offline_sound), AppUtils.getSoundSourceName());
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.VOICE_LANG_DETECTION, 0, getString(R.string.detect_query_language), AppUtils.getLanguageDetectionName());
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.OFFLINE_TRANSLATOR, 0, "Offline Translator", "Manage offline translator data");
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.MANAGEWEBDICTS, 0, getString(R.string.manage_web_dict), getString(R.string.manage_web_dict_summary));
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.QUICK_TRANSLATE_NOTIFICATION, 1, getString(R.string.translate_notification), getString(R.string.translate_notification_summary));
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.WORD_OVERLAY, 0, getString(R.string.word_overlay), getString(R.string.word_overlay_summary));
        items.add(currentItem);
        
        currentItem = new MenuItem2(SettingType.AUTO_CLIPBOARD_LOOKUP, 1, getString(R.string.auto_clipboard_lookup), getString(R.string.auto_clipboard_lookup_summary));
        items.add(currentItem);
        
        currentItem = new MenuItem2(SettingType.AUTOPRONOUNCIATION, 1, getString(R.string.autopronounce), getString(R.string.autopronounce_summary));
        items.add(currentItem);

        
        currentItem = new MenuItem2(SettingType.WORDSUGGESTION, 1, getString(R.string.wordsuggestion), getString(R.string.wordsuggestion_summary));
        items.add(currentItem);

        
        currentItem = new MenuItem2(SettingType.SHOW_PREVIEW_DEFINITION, 1, getString(R.string.show_preview_definition), getString(R.string.show_preview_definition_summary));
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.THREE_G_IMAGE_SEARCH, 1, getString(R.string.firstime_offline_image_search), getString(R.string.firstime_offline_image_search_summary));
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.FONTSIZE, 2, getString(R.string.pref_fontsize_title), "100%");
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.SOUND_SPEED_RATE, 2, "Speed rate", "100%");
        items.add(currentItem);

        // The cache sizes are read once here and built into the titles, so the shown size stays as
        // it was when the adapter was built.
        currentItem = new MenuItem2(SettingType.CLEAR_AUDIO_CACHE, 0, getString(R.string.clear_audio_cache) + " (" + SpeechPlayer.getInstance().getSoundCacheSize(context) + ")", getString(R.string.clear_audio_cache_summary));
        items.add(currentItem);


        currentItem = new MenuItem2(SettingType.CLEAR_IMAGE_CACHE, 0, getString(R.string.clear_image_cache) + " (" + ImageSearch.getCacheSize(context) + " )", getString(R.string.clear_image_cache_summary));
        items.add(currentItem);

        currentItem = new MenuItem2(SettingType.INSTALL_TTS, 0, getString(R.string.install_tts), getString(R.string.install_tts_messsage));
        items.add(currentItem);

        // The subtitle appends the base data directory, so the user sees where external
        // dictionaries are read from.
        String baseFilePath = DictBoxApp.getBaseDataDir();
        currentItem = new MenuItem2(SettingType.EXTERNAL_DICTS, 1, getString(R.string.external_dicts), getString(R.string.external_dicts_summary) + ": " + baseFilePath);
        items.add(currentItem);

    }
    public void setListener(ActionListener listener) {
		this.listener = listener;
    }
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return (long) position;
	}

	/**
	 * The view type is the item's itemType, which selects the layout case in getView.
	 */
	@Override
	public int getItemViewType(int position) {
		return ((MenuItem2) items.get(position)).itemType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int itemViewType = getItemViewType(position);

		switch (itemViewType) {
		case 0:
			ThreeTextHolder threeTextHolder = null;

			if (convertView == null || !(convertView.getTag() instanceof ThreeTextHolder)) {
				convertView = inflater.inflate(R.layout.list_item_two_text_icon, parent, false);

				threeTextHolder = new ThreeTextHolder();

				threeTextHolder.titleView = (TextView) convertView.findViewById(R.id.text_view);
                threeTextHolder.subtitleView = (TextView) convertView.findViewById(R.id.subtext_view);
                threeTextHolder.valueView = (TextView) convertView.findViewById(R.id.value_view);

				convertView.setTag(R.layout.list_item_two_text_icon, threeTextHolder);

			} else {
				threeTextHolder = (ThreeTextHolder) convertView.getTag();
			}

			threeTextHolder.titleView.setText(((MenuItem2)items.get(position)).title);
			threeTextHolder.subtitleView.setText(((MenuItem2)items.get(position)).subtitle);
            // The value column is hidden for every row except word overlay, which reports
            // PREF_WORD_OVERLAY as On or Off; an absent key counts as Off.
            threeTextHolder.valueView.setVisibility(View.GONE);
            if (((MenuItem2)items.get(position)).adapterType == SettingType.WORD_OVERLAY) {
                if (DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_WORD_OVERLAY, false)) {
                    threeTextHolder.valueView.setText("On");
                } else {
                    threeTextHolder.valueView.setText("Off");
                }
                threeTextHolder.valueView.setVisibility(View.VISIBLE);
            }
			break;
		case 1:
			SwitchHolder switchHolder = null;

			if (convertView == null || !(convertView.getTag() instanceof SwitchHolder)) {
				convertView = inflater.inflate(R.layout.list_item_switch, parent, false);

				switchHolder = new SwitchHolder();

				switchHolder.titleView = (TextView) convertView.findViewById(R.id.text_view);
				switchHolder.summaryView = (TextView) convertView.findViewById(R.id.subtext_view);
				convertView.setTag(R.layout.list_item_switch, switchHolder);

				switchHolder.switchView = (SwitchCompat) convertView.findViewById(R.id.switchView);

			} else {
				switchHolder = (SwitchHolder) convertView.getTag();
			}

            // Detaching the listener first keeps the setChecked calls below from firing
            // onCheckedChanged and writing preferences while the row is only being bound.
            switchHolder.switchView.setOnCheckedChangeListener(null);

            //Be careful here
            //some switches are "ON" into preferences json if it lacks
            switchHolder.switchView.setChecked(false);

            // Each branch tags the switch with its SettingType, which onCheckedChanged switches
            // on. Every view-type-1 row must match one branch, because an untagged switch makes
            // that switch statement throw NullPointerException. Auto pronunciation is checked only
            // when its key is present and false, so an absent key shows unchecked.
            if (((MenuItem2) items.get(position)).adapterType == SettingType.AUTOPRONOUNCIATION) {
                switchHolder.switchView.setTag(SettingType.AUTOPRONOUNCIATION);
                if (!DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_AUTO_PRONOUNCE) && DictBoxApp.getPreferencesJson().has(AppConstants.PREF_AUTO_PRONOUNCE)) {
                    switchHolder.switchView.setChecked(true);
                }
            }

            // Quick translate uses the same inverted mapping: checked means PREF_QUICK_TRANSLATE
            // is present and false, which toggleQuickTranslate reads as notification on.
            if (((MenuItem2) items.get(position)).adapterType == SettingType.QUICK_TRANSLATE_NOTIFICATION) {
				switchHolder.switchView.setTag(SettingType.QUICK_TRANSLATE_NOTIFICATION);
                if (!DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_QUICK_TRANSLATE) && DictBoxApp.getPreferencesJson().has(AppConstants.PREF_QUICK_TRANSLATE)) {
                    switchHolder.switchView.setChecked(true);
                }
			}

            // This switch reflects the write-storage permission rather than a stored preference.
            if (((MenuItem2) items.get(position)).adapterType == SettingType.EXTERNAL_DICTS) {
                switchHolder.switchView.setTag(SettingType.EXTERNAL_DICTS);
                if (DictBoxApp.getInstance().hasWriteStoragePermission()) {
                    switchHolder.switchView.setChecked(true);
                }
            }

            // Word suggestion is checked when its key is absent. Only the key's presence is read
            // here, whatever value onCheckedChanged wrote.
            if (((MenuItem2) items.get(position)).adapterType == SettingType.WORDSUGGESTION) {
                switchHolder.switchView.setTag(SettingType.WORDSUGGESTION);
                if (!DictBoxApp.getPreferencesJson().has(AppConstants.PREF_WORD_SUGGESTION)) {
                    switchHolder.switchView.setChecked(true);
                }
            }

            // Clipboard lookup is inverted like auto pronunciation, with an absent key shown
            // unchecked.
            if (((MenuItem2) items.get(position)).adapterType == SettingType.AUTO_CLIPBOARD_LOOKUP) {
				switchHolder.switchView.setTag(SettingType.AUTO_CLIPBOARD_LOOKUP);
				if (!DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_CLIPBOARD_LOOKUP, false)  && DictBoxApp.getPreferencesJson().has(AppConstants.PREF_CLIPBOARD_LOOKUP)) {
                    switchHolder.switchView.setChecked(true);
				}
			}
            
            // Image search over mobile data follows the same inverted rule: checked only for a
            // stored false.
            if (((MenuItem2) items.get(position)).adapterType == SettingType.THREE_G_IMAGE_SEARCH) {
				switchHolder.switchView.setTag(SettingType.THREE_G_IMAGE_SEARCH);
				if (!DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_IMAGE_SEARCH_3G, false) && DictBoxApp.getPreferencesJson().has(AppConstants.PREF_IMAGE_SEARCH_3G)) {
                    switchHolder.switchView.setChecked(true);
                }
			}


            // Preview definition is checked when its key is absent, like word suggestion.
            if (((MenuItem2) items.get(position)).adapterType == SettingType.SHOW_PREVIEW_DEFINITION) {
                switchHolder.switchView.setTag(SettingType.SHOW_PREVIEW_DEFINITION);
                if (!DictBoxApp.getPreferencesJson().has(AppConstants.PREF_PREVIEW_DEFINITION)) {
                    switchHolder.switchView.setChecked(true);
                }
            }


			// Reattached only after the state is set, so later toggles reach onCheckedChanged.
			switchHolder.switchView.setOnCheckedChangeListener(this);

			switchHolder.titleView.setText(((MenuItem2) items.get(position)).title);
			switchHolder.summaryView.setText(((MenuItem2) items.get(position)).subtitle);

			break;
		case 2:
			SeekBarHolder seekBarHolder = null;

			if (convertView == null || !(convertView.getTag() instanceof SeekBarHolder)) {
				convertView = inflater.inflate(R.layout.list_item_seekbar, parent, false);

				seekBarHolder = new SeekBarHolder();

				seekBarHolder.labelView = (TextView) convertView.findViewById(R.id.listitem_name);
				seekBarHolder.seekBar = (SeekBar) convertView.findViewById(R.id.listitem_seekbar);
			} else {
				seekBarHolder = (SeekBarHolder) convertView.getTag();
			}
            
            // Progress 0 to 10 maps to 100% to 200% in steps of 10, and a stored size below 100 is
            // shown as 110. Example: 130 gives (130 - 100) / 10 = 3. getInt throws when the key is
            // missing, and the catch then leaves the label and bar as they were.
            if (((MenuItem2)items.get(position)).adapterType == SettingType.FONTSIZE) {
                // Kept so onProgressChanged can update this label while the user drags.
                this.fontSizeLabel = seekBarHolder.labelView;
                seekBarHolder.seekBar.setMax(10);
                seekBarHolder.seekBar.setTag(SettingType.FONTSIZE);
                try {
                    int fontSize = DictBoxApp.getPreferencesJson().getInt(AppConstants.PREF_FONT_SIZE);
                    if (fontSize < 100) {
                        fontSize = 110;
                    }

                    int progress = (fontSize - 100) / 10;

                    if (seekBarHolder.labelView != null) {
                        seekBarHolder.labelView.setText(getString(R.string.pref_fontsize_title) + ": " + fontSize + "%");
                    }

                    seekBarHolder.seekBar.setProgress(progress);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Speed rate progress is the stored step, default 5. The label is 50 plus 10 per step
            // up to step 5, and 20 per step above it, so 3 shows 80%, 5 shows 100% and 8 shows
            // 160%.
            if (((MenuItem2)items.get(position)).adapterType == SettingType.SOUND_SPEED_RATE) {
                this.speedRateLabel = seekBarHolder.labelView;
                seekBarHolder.seekBar.setMax(10);
                seekBarHolder.seekBar.setTag(SettingType.SOUND_SPEED_RATE);
                try {
                    int speedRate = DictBoxApp.getPreferencesJson().optInt(AppConstants.PREF_SPEED_RATE, 5);
                    int rate = 50 + speedRate * 10;
                    if (speedRate > 5) {
                        rate = (speedRate * 20);
                    }

                    if (seekBarHolder.labelView != null) {
                        seekBarHolder.labelView.setText(getString(R.string.speed_rate) + ": " + rate + "%");
                    }

                    seekBarHolder.seekBar.setProgress(speedRate);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            // setProgress above ran before this point, possibly with an earlier listener still
            // attached. onProgressChanged ignores non-user changes, so binding writes no
            // preference.
            seekBarHolder.seekBar.setOnSeekBarChangeListener(null);
            seekBarHolder.seekBar.setOnSeekBarChangeListener(this);
            convertView.setTag(R.layout.list_item_seekbar, seekBarHolder);
            break;
		}

		return convertView;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The tag set in getView names the setting; a null tag would make the switch statement
        // below throw.
        SettingType t = (SettingType) buttonView.getTag();

		switch (t) {
            // Stored inverted: checked writes false and unchecked writes true, matching how
            // getView derives the checked state.
            case AUTOPRONOUNCIATION:
                if (isChecked) {
                    DictBoxApp.putPreference(AppConstants.PREF_AUTO_PRONOUNCE, false);
                } else {
                    DictBoxApp.putPreference(AppConstants.PREF_AUTO_PRONOUNCE, true);
                }
                break;
            // Checked writes null and unchecked writes an empty string; getView only checks
            // whether the key exists.
            case WORDSUGGESTION:
                if (isChecked) {
                    DictBoxApp.putPreference(AppConstants.PREF_WORD_SUGGESTION, null);
                } else {
                    DictBoxApp.putPreference(AppConstants.PREF_WORD_SUGGESTION, "");
                }
                break;
			// Checking writes no preference here and only notifies the listener. Unchecking writes
			// true, which getView shows as unchecked.
			case AUTO_CLIPBOARD_LOOKUP:
				if (isChecked) {
                    if (listener != null) {
                        listener.onClipboardLookupChanged();
                    }
				} else {
					DictBoxApp.putPreference(AppConstants.PREF_CLIPBOARD_LOOKUP, true);
				}
				break;
            // Inverted like auto pronunciation: checked stores false.
            case THREE_G_IMAGE_SEARCH:
				if (isChecked) {
					DictBoxApp.putPreference(AppConstants.PREF_IMAGE_SEARCH_3G, false);
				} else {
					DictBoxApp.putPreference(AppConstants.PREF_IMAGE_SEARCH_3G, true);
				}
				break;
			// After the inverted value is written, toggleQuickTranslate reads it back. Checked
			// stores false, so the notification is shown; unchecked stores true, so it is removed.
			case QUICK_TRANSLATE_NOTIFICATION:
				if (isChecked) {
					DictBoxApp.putPreference(AppConstants.PREF_QUICK_TRANSLATE, false);
				} else {
					DictBoxApp.putPreference(AppConstants.PREF_QUICK_TRANSLATE, true);
				}

				this.toggleQuickTranslate(false);
				break;

            // Only checking has an effect, and it goes to the listener's onWordOverlayChanged.
            // Unchecking does nothing, and the next bind shows the permission state again.
            case EXTERNAL_DICTS:
                if (isChecked) {
                    if (listener != null) {
                        listener.onWordOverlayChanged();
                    }
                }
                break;
            // Checked writes null and unchecked writes an empty string, as for word suggestion.
            case SHOW_PREVIEW_DEFINITION:
                if (isChecked) {
                    DictBoxApp.putPreference(AppConstants.PREF_PREVIEW_DEFINITION, null);
                } else {
                    DictBoxApp.putPreference(AppConstants.PREF_PREVIEW_DEFINITION, "");
                }
                break;

		}

	}
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A seek bar without a tag falls back to MENU_ADAPTER_ITEM_NONE, which matches no case
        // below.
        SettingType type = SettingType.MENU_ADAPTER_ITEM_NONE;
        if (seekBar.getTag() != null) {
            type = (SettingType) seekBar.getTag();
        }

        // Only user drags are handled, so setProgress during binding writes nothing.
        if (fromUser) {
            switch (type) {
                case FONTSIZE:
                    // Progress 3 becomes 130, which is shown as 130% and stored as PREF_FONT_SIZE
                    // directly in the preferences JSON.
                    progress = 100 + (progress) * 10;
                    if (this.fontSizeLabel != null) {
                        this.fontSizeLabel.setText(getString(R.string.pref_fontsize_title) + ": " + progress + "%");
                    }

                    try {
                        DictBoxApp.getPreferencesJson().put(AppConstants.PREF_FONT_SIZE, progress);
                    } catch (Exception e) {
                    }
                    break;
                case SOUND_SPEED_RATE:
                    // The raw step is stored first, then turned into the label percentage the same
                    // way getView does. Step 8 gives 130, which exceeds 100, so (130 - 50) / 10 *
                    // 20 = 160%.
                    try {
                        DictBoxApp.getPreferencesJson().put(AppConstants.PREF_SPEED_RATE, progress);
                    } catch (Exception e) {
                    }
                    progress = 50 + (progress) * 10;
                    if (progress>100) {
                        progress = (progress - 50) / 10 * 20;
                    }

                    if (this.speedRateLabel != null) {
                        this.speedRateLabel.setText(getString(R.string.speed_rate) + ": " + progress + "%");
                    }
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

	/**
	 * On Android O and later this opens the app's notification settings; earlier versions open the
	 * app details page. Any failure to start the activity is printed and otherwise ignored.
	 */
	private void openAppSettings() {
		if (this.context != null) {
			Activity activity = (Activity) this.context;
			try {
				Intent intent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, DictBoxApp.getInstance().getPackageName());
					activity.startActivity(intent);
				} else {
					intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + DictBoxApp.getInstance().getPackageName()));
					activity.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Asks whether to open the system settings. Yes calls openAppSettings and No just closes the
	 * dialog.
	 */
	private void showNotificationBlockedDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						//yes button clicked
						openAppSettings();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						//no button clicked

						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Dict Box on Notification Bar is blocked. Do you want to turn it on ?").setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}
    /**
     * A stored true, or an absent key through defaultChecked, removes the notification. Otherwise
     * the notification is shown unless it is blocked, in which case the dialog offers the settings
     * page. Android O and later check whether the notification channel is blocked; earlier
     * versions check whether notifications are enabled at all. showNotification receives the
     * negation of isFromHelper, and any exception is swallowed.
     */
    public void toggleQuickTranslate(boolean isFromHelper) {
		try {
			if (DictBoxApp.getPreferencesJson().optBoolean(AppConstants.PREF_QUICK_TRANSLATE, defaultChecked)) {
				NotificationHelper.getInstance().removeNotification(context);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (NotificationHelper.getInstance().isChannelBlocked(context)) {
						showNotificationBlockedDialog();
					} else {
						if (isFromHelper) {
							NotificationHelper.getInstance().showNotification(context, false);
						} else {
							NotificationHelper.getInstance().showNotification(context, true);
						}
					}
				} else {
					if (!NotificationHelper.getInstance().areNotificationsEnabled(context)) {
						showNotificationBlockedDialog();
					} else {
						if (isFromHelper) {
							NotificationHelper.getInstance().showNotification(context, false);
						} else {
							NotificationHelper.getInstance().showNotification(context, true);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Views of a switch row; getView stores the holder under the list_item_switch layout id.
	 */
	static class SwitchHolder {
		TextView titleView;
		TextView summaryView;
		SwitchCompat switchView;
	}

	/**
	 * Views of a seek bar row, stored under the list_item_seekbar layout id.
	 */
	static class SeekBarHolder {
		TextView labelView;
		SeekBar seekBar;
	}

	/**
	 * Views of a plain text row; valueView is shown only for the word overlay row.
	 */
	static class ThreeTextHolder {
		TextView titleView;
		TextView subtitleView;
        TextView valueView;
	}
}
