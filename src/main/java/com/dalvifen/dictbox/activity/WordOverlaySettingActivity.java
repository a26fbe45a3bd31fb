/*
 * Settings screen for the word overlay. A SettingsAdapter2 list holds a toggle that starts or
 * stops OverlayService and a word-list row that opens ListFlashCardActivity to pick a list. The
 * enabled flag, the chosen list path and its title are kept in the preferences JSON. The static
 * getters read them with defaults, so callers need no instance of this screen. A picked list
 * returns through onActivityResult under request code 1 and updates both the preferences and the
 * row's displayed value.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.ui.SettingsAdapter2;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.MenuOption;
import com.dalvifen.dictbox.service.OverlayService;

import org.json.JSONException;

public class WordOverlaySettingActivity extends BaseActivity implements ListView.OnItemClickListener, SettingsAdapter2.ToggleListener {
    ListView listView;
    SettingsAdapter2 settingsAdapter;
    /**
     * Falls back to a built-in pre_lists path when no list has been chosen.
     */
    public static String getSelectedWordList(){
        String orgetTitle = DictBoxApp.getPreferencesJson().optString(AppConstants.OVERLAY_LIST_KEY, "pre_lists/list_1228_ielts");
        return orgetTitle;
    }

    /**
     * Starts from the string resource and is replaced by the stored title only when that key is
     * present.
     */
    public static String getSelectedWordTitle(){
        String orgetTitle = DictBoxApp.getInstance().getString(R.string.overlay_lookup_dialog_wordlist_value);
        orgetTitle = DictBoxApp.getPreferencesJson().optString(AppConstants.OVERLAY_TITLE_KEY, orgetTitle);
        return orgetTitle;
    }
    @Override
    public void onToggled(boolean on) {
        try {
            DictBoxApp.getPreferencesJson().put(AppConstants.OVERLAY_ENABLED_KEY, on);
            DictBoxApp.getInstance().savePreferences();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(on){
            startOverlay();
        }
        if(!on){
            stopOverlay();
        }


    }

    public void setupList(){
        settingsAdapter = new SettingsAdapter2(this);
        settingsAdapter.setListener(this);
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(this);
    }

    void startOverlay(){

            Intent service = new Intent(getApplicationContext(), OverlayService.class);
            this.startService(service);
    }

    void stopOverlay(){
        Intent service = new Intent(getApplicationContext(), OverlayService.class);
        this.stopService(service);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null data intent leaves everything unchanged. Request code 1 matches the request sent
        // from onItemClick.
        if(data != null) {
            if (requestCode == 1) {
                if (data.getExtras().containsKey("word_fileNameSave") == true) {
                    String fileNameSave = data.getExtras().getString("word_fileNameSave");
                    String title = data.getExtras().getString("word_title", "");
                    try {
                        // Title and list path are written together, so the displayed name and the
                        // list in use stay paired.
                        DictBoxApp.getPreferencesJson().put(AppConstants.OVERLAY_TITLE_KEY, title);
                        DictBoxApp.getPreferencesJson().put(AppConstants.OVERLAY_LIST_KEY, fileNameSave);
                        DictBoxApp.getInstance().savePreferences();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(settingsAdapter != null){
                        // Position 2 of the adapter shows the chosen list's title.
                        settingsAdapter.setSettingValue(2, title);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_settings2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A previously enabled overlay is started again every time this screen is created.
        // optBoolean treats a non-boolean value as off.
        if(DictBoxApp.getPreferencesJson().has(AppConstants.OVERLAY_ENABLED_KEY)){
            boolean on = DictBoxApp.getPreferencesJson().optBoolean(AppConstants.OVERLAY_ENABLED_KEY, false);
            if(on)
                startOverlay();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.listView);

        setupList();
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        MenuOption option = (MenuOption)settingsAdapter.getItem(position);
        // type 2 is the word list picker entry
        if(option.settingId == 2){
            Intent intent = new Intent(this, ListFlashCardActivity.class);
            Bundle b = new Bundle();
            // This flag puts ListFlashCardActivity into selection mode, and its answer comes back
            // to onActivityResult under code 1.
            b.putBoolean("select_a_word_list", true);
            intent.putExtras(b);

            startActivityForResult(intent, 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
