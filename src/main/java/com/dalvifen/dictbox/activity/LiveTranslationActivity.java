/*
 * Screen for switching the floating live-translation overlay on and off and setting its options. A
 * switch in a custom action bar view drives ServiceFloating through preference flags: enabled when
 * overlay permission exists, requested when it does not, plus a remember option set by a checkbox.
 * Without permission, turning the switch on shows a dialog that sends the user to the system
 * overlay settings. onResume then reconciles the switch with the permission and the stored flags
 * through syncOverlayState. Changing the switch in code fires its listener, so several paths start
 * or stop the service indirectly by calling setChecked.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.service.ServiceFloating;

import org.json.JSONException;

public class LiveTranslationActivity extends BaseActivity {



    Button videoButton;
    Button wikiButton;
    SwitchCompat overlaySwitch;
    CheckBox rememberCheckBox;
    ViewGroup optionsPanel;

    /**
     * Kept so onDestroy can dismiss it if it is still on screen.
     */
    AlertDialog permissionDialog;

    /**
     * Lets the anonymous listeners open the dialog on the enclosing activity.
     */
    static void openPermissionDialog(LiveTranslationActivity activity) {
        activity.showPermissionDialog();
    }

    private void showPermissionDialog() {
        // One listener serves both buttons; the which argument tells them apart.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system overlay permission page for this app's package, with
                        // request code 106. On return, onResume rechecks the permission.
                        Intent intent = new Intent(
Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse(
"package:" + getPackageName()));
                        startActivityForResult(intent,        106);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // On decline, when permission is still missing, the request is cleared
                        // and the switch is unchecked; if it was on, this fires the switch
                        // listener, which stops the service and hides the options.
                        if (!DictBoxApp.hasOverlayPermission()) {
                            try {
                                DictBoxApp.getPreferencesJson().put(AppConstants.LIVE_TRANSLATION_REQUESTED, false);
                                DictBoxApp.getInstance().savePreferences();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            overlaySwitch.setChecked(false);
                        }
                        break;

                }
            }
        };


        // Not cancelable, so the user must pick a button, and declining always reaches the branch
        // that rolls the switch back.
        permissionDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.permission_manual))
                .setTitle("")
                .setPositiveButton(getString(R.string.go_to_permission_page_1),
dialogClickListener)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no), dialogClickListener)
                .show();
    }

    void openDemoVideo() {

        // The video address comes from the and-live-translate-video preference, with a built-in
        // address used when that key is absent.
        String videoUrl =
DictBoxApp.getPreferencesOrEmpty().optString("and-live-translate-video", "https://youtu.be/9_LHfim0yiE");
        Intent browserIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
        startActivity(browserIntent);
    }

    /**
     * Called from onResume only when overlay permission exists. A stored enabled flag wins: true
     * starts the service and checks the switch, false unchecks it. With no enabled flag yet, a
     * pending request made while permission was missing is turned into enabled=true and saved.
     */
    void syncOverlayState() {

        if (DictBoxApp.getPreferencesJson().has(AppConstants.LIVE_TRANSLATION_ENABLED)) {

            if (DictBoxApp.getPreferencesJson().optBoolean(AppConstants.LIVE_TRANSLATION_ENABLED, false)
                    && DictBoxApp.hasOverlayPermission()) {
                startFloatingService();
                overlaySwitch.setChecked(true);
            } else
                overlaySwitch.setChecked(false);

        } else if (DictBoxApp.hasOverlayPermission()) {



            if (DictBoxApp.getPreferencesJson()
                    .optBoolean(AppConstants.LIVE_TRANSLATION_REQUESTED, false)) {
                try {
                    DictBoxApp.getPreferencesJson().put(AppConstants.LIVE_TRANSLATION_ENABLED, true);
                    DictBoxApp.getInstance().savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // setChecked(true) on a switch that is already checked does not fire its listener,
                // so the service is started directly here. Otherwise checking the switch lets the
                // listener start it.
                if (overlaySwitch.isChecked())
                    startFloatingService();
                else
                    overlaySwitch.setChecked(true);
            }

        }

        // The options panel follows the switch's final state.
        if (overlaySwitch.isChecked())
            optionsPanel.setVisibility(View.VISIBLE);
        else
            optionsPanel.setVisibility(View.GONE);
    }


    void startFloatingService() {

        Intent i = new Intent(this.getApplicationContext(), ServiceFloating.class);
        startService(i);
    }

    /**
     * Sends ServiceFloating an intent with STOP_FLOATING_SERVICE=true through startService, then
     * stops the service with a second, plain intent.
     */
    void stopFloatingService() {
            Intent i = new Intent(this.getApplicationContext(), ServiceFloating.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(AppConstants.STOP_FLOATING_SERVICE, true);
            i.putExtras(bundle);
            startService(i);
            //now stop it
            stopService(new Intent(this.getApplicationContext(), ServiceFloating.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_translation);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        optionsPanel = findViewById(R.id.live_translate_options);
        rememberCheckBox = findViewById(R.id.live_translate_options_remember);
        // The stored remember value is applied before the listener is attached, so this first
        // setChecked does not write back to preferences.
        if (DictBoxApp.getPreferencesJson()
                .optBoolean(AppConstants.LIVE_TRANSLATION_REMEMBER, false))
            rememberCheckBox.setChecked(true);

        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    // Each toggle is stored in the preferences and saved at once.
                    DictBoxApp.getPreferencesJson().put(AppConstants.LIVE_TRANSLATION_REMEMBER, b);
                    DictBoxApp.getInstance().savePreferences();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });




                        // The switch lives in a custom action bar view that replaces the title, so
                        // overlaySwitch is only assigned when an action bar exists.
                        if (actionBar != null) {
                        actionBar.setDisplayShowTitleEnabled(false);
                        actionBar.setDisplayShowCustomEnabled(true);

                        LayoutInflater li = getLayoutInflater();
                        View customView = li.inflate(R.layout.layout_live_translation_toolbar, null);
                        overlaySwitch = customView.findViewById(R.id.switchEnableForItem);

                        actionBar.setCustomView(customView,
                            new ActionBar.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT,
ViewGroup.LayoutParams.WRAP_CONTENT));
                        }

                        // With permission, the switch state is saved as the enabled flag. Without
                        // permission, it is saved as the requested flag, and turning it on shows
                        // the permission dialog. In both cases turning it off stops the service
                        // and hides the options.
                        overlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (DictBoxApp.hasOverlayPermission()) {
                                    try {
                                        DictBoxApp.getPreferencesJson().put(AppConstants.LIVE_TRANSLATION_ENABLED, isChecked);
                                        DictBoxApp.getInstance().savePreferences();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Only turning on starts the service here; turning off is
                                    // handled below for both branches.
                                    if (isChecked)
                                        startFloatingService();

                                } else {
                                    try {
                                        DictBoxApp.getPreferencesJson().put(AppConstants.LIVE_TRANSLATION_REQUESTED, isChecked);
                                        DictBoxApp.getInstance().savePreferences();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if(isChecked) {

                                        openPermissionDialog(LiveTranslationActivity.this);

                                    }
                                }

                                // Runs for both permission branches, so an unchecked switch always
                                // calls stopFloatingService, even when no service was started.
                                if (!isChecked) {
                                    // stop service
                                    stopFloatingService();
                                    optionsPanel.setVisibility(View.GONE);
                                }  else {
                                    optionsPanel.setVisibility(View.VISIBLE);
                                }

                            }
                        });

        videoButton = findViewById(R.id.live_translate_demo_video);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDemoVideo();
            }
        });

        wikiButton = findViewById(R.id.live_translate_activate_wikipedia);
        wikiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked switch means the overlay is already on, so Wikipedia simply opens in
                // the browser.
                if (overlaySwitch.isChecked()) {
                    // already allowed.
                    String wikiPage = "https://en.wikipedia.org";
                    Intent browserIntent =
                            new Intent(Intent.ACTION_VIEW, Uri.parse(wikiPage));
                    startActivity(browserIntent);
                } else if (DictBoxApp.hasOverlayPermission()) {

                    // quickly start service
                    startFloatingService();
                    // Checking the switch also fires its listener, which saves the enabled flag
                    // and calls startFloatingService again.
                    overlaySwitch.setChecked(true);

                    String wikiPage = "https://en.wikipedia.org";
                    Intent browserIntent =
                            new Intent(Intent.ACTION_VIEW, Uri.parse(wikiPage));
                    startActivity(browserIntent);

                } else {
                    try {
                        // The request is recorded so that, if no enabled flag is stored yet,
                        // syncOverlayState turns the overlay on once permission is granted and the
                        // user returns.
                        DictBoxApp.getPreferencesJson().put(AppConstants.LIVE_TRANSLATION_REQUESTED, true);
                        DictBoxApp.getInstance().savePreferences();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    openPermissionDialog(LiveTranslationActivity.this);


                }

            }
        });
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

        // Without permission the switch is forced off. If it was on, this fires the listener,
        // which clears the requested flag, stops the service and hides the options.
        if (!DictBoxApp.hasOverlayPermission()) {
            // set default to false

            overlaySwitch.setChecked(false);
            optionsPanel.setVisibility(View.GONE);

        } else {
            syncOverlayState();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (permissionDialog != null && permissionDialog.isShowing())
            permissionDialog.dismiss();
        super.onDestroy();
    }

}
