/*
 * Manages cloud backup: sign-in and sign-out, the auto backup switch and a manual restore button,
 * all coordinated through the FirebaseManager singleton and the KEY_AUTO_BACKUP preference.
 * Sign-in follows a listener-then-start pattern, with results routed from onActivityResult to the
 * manager and back through the AuthCallback methods, which redraw the view via updateLoginState.
 * The manager's restoring flag is the shared state for restores: startRestore sets it,
 * updateSyncProgress reads it to show progress and disable the button, and a BACKUP_FINISH event
 * over EventBus triggers the redraw. Features gated by canShowFullAds fall back to an upgrade
 * prompt when it returns false.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.SignInButton;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.FirebaseManager;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.ItemInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupSyncActivity extends BaseActivity implements FirebaseManager.AuthCallback {

    SignInButton signInButton;
    AppCompatButton signOutButton;
    AppCompatButton syncButton;
    RelativeLayout syncOptionsLayout;
    ProgressBar progressBar;
    SwitchCompat autoBackupSwitch;
    TextView statusText;
    TextView titleView;
    SwitchCompat hiddenSwitch;

    /**
     * canShowFullAds is checked right after checkProInstalled; when it is true the method returns
     * without a dialog. Otherwise only answering yes proceeds to enableBackup.
     */
    private void showEnableBackupDialog() {
        DictBoxApp.getInstance().checkProInstalled();
        if (DictBoxApp.getInstance().canShowFullAds()) {
            return;
        }
        final DialogInterface.OnClickListener upgradeDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        enableBackup();
                        break;
                }
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.backup_upgrade_message)).setPositiveButton(getResources().getText(R.string.yes), upgradeDialogClickListener)
                .setNegativeButton(getResources().getText(R.string.no), upgradeDialogClickListener).show();
    }


    /**
     * Checks run in order: network, then canShowFullAds (falling back to the upgrade dialog), then
     * a non-empty saved uid. With no uid, the click silently does nothing.
     */
    private void startRestore() {
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!DictBoxApp.canShowFullAds()) {
            showEnableBackupDialog();
            return;
        }
        if ((FirebaseManager.getInstance().getSavedUid() != null) && (FirebaseManager.getInstance().getSavedUid().length() > 0)) {
            // The restoring flag stops a second restore from starting while one is running.
            if (FirebaseManager.getInstance().restoring) {
                Toast.makeText(this, "Please wait a second! Your data is restoring!", Toast.LENGTH_SHORT).show();
                return;
            }
            syncButton.setEnabled(false);
            // The flag is set before the redraws so that updateSyncProgress shows the progress bar
            // and keeps the button disabled; fetchWord(null) then starts the fetch.
            FirebaseManager.getInstance().restoring = true;
            updateLoginState();
            updateSyncProgress();
            FirebaseManager.getInstance().fetchWord(null);
        }
    }

    /**
     * Both views are needed; if either is still null, nothing changes.
     */
    private void updateSyncProgress() {
        if (FirebaseManager.getInstance().restoring) {
            if (progressBar != null && syncButton != null) {
                progressBar.setVisibility(View.VISIBLE);
                syncButton.setEnabled(false);
            }

        } else {
            if (progressBar != null && syncButton != null) {
                progressBar.setVisibility(View.GONE);
                syncButton.setEnabled(true);
            }

        }
    }

    /**
     * A checked switch shows the sync options and an unchecked one hides them, whatever the login
     * state.
     */
    private void updateSyncOptions() {
        if (autoBackupSwitch.isChecked()) {
            syncOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            syncOptionsLayout.setVisibility(View.GONE);
        }
    }

    private void updateLoginState() {
        if ((FirebaseManager.getInstance().getSavedUid() != null) && (FirebaseManager.getInstance().getSavedUid().length() > 0)) {
            // The options layout is shown first, then updateSyncOptions may hide it again. For
            // example, signed in with the switch off, the layout ends up GONE.
            syncOptionsLayout.setVisibility(View.VISIBLE);
            updateSyncOptions();
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.sync_loggin_message));
            autoBackupSwitch.setVisibility(View.VISIBLE);
        } else {
            syncOptionsLayout.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            signOutButton.setVisibility(View.GONE);
            statusText.setText(getString(R.string.backup_not_login));
            autoBackupSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Enabling goes through openPremiumPage alone; nothing here writes the preference.
     */
    void enableBackup() {
        openPremiumPage();
    }

    @Override
    public void onSignedOut(String message) {
        TextView txt = (TextView) findViewById(R.id.txtUid);
        txt.setText(message);
        // If the switch was checked, unchecking it fires the switch listener, which stores
        // KEY_AUTO_BACKUP as false and hides the options.
        autoBackupSwitch.setChecked(false);
        updateLoginState();
        FirebaseManager.getInstance().pendingSync = true;
        FirebaseManager.getInstance().setListener(null);
    }

    void signIn() {
        if ((FirebaseManager.getInstance().getSavedUid() == null) || (FirebaseManager.getInstance().getSavedUid().length() == 0)) {
            FirebaseManager.getInstance().setListener(this);
            FirebaseManager.getInstance().startSignIn(this);
        }
    }

    @Override
    public void onSignedIn(String message) {
        TextView txt = (TextView) findViewById(R.id.txtUid);
        txt.setText(message);

        // The login state is redrawn before the listener is cleared and the login event is logged.
        updateLoginState();
        FirebaseManager.getInstance().pendingSync = true;
        FirebaseManager.getInstance().setListener(null);
        DictBoxApp.logEvent("user_login", 1.0);
    }

    @Override
    public void onSignInFailed(String errorMessage) {
        // This is the same unchecking as on sign-out, so a failed sign-in also writes the
        // preference as false through the listener.
        autoBackupSwitch.setChecked(false);
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
        }
        DictBoxApp.logEvent("user_login_fail", 1.0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An exception from the base class is ignored so that a sign-in result with data is still
        // handed on.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ignored) {

        }
        if (data != null) {
            FirebaseManager.getInstance().handleSignInResult(this, requestCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bk_sync_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The standard title is replaced by the inflated history_action view; its switch1 is
        // hidden and only header_title is used.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);

            LayoutInflater li = getLayoutInflater();
            View customView = li.inflate(R.layout.history_action, null);

            hiddenSwitch = (SwitchCompat) customView.findViewById(R.id.switch1);

            hiddenSwitch.setVisibility(View.GONE);

            titleView = (TextView) customView.findViewById(R.id.header_title);
            ab.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        }
        titleView.setText(getString(R.string.dialog_open_sync));


        statusText = (TextView) findViewById(R.id.statusText);

        autoBackupSwitch = (SwitchCompat) findViewById(R.id.switch_backup);
        // The saved preference is applied before the listener is attached, so restoring the switch
        // writes nothing and starts no sync.
        if (DictBoxApp.getPreferencesJson().optBoolean(AppConstants.KEY_AUTO_BACKUP, false)) {
            autoBackupSwitch.setChecked(true);
        } else {
            autoBackupSwitch.setChecked(false);
        }
        autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Turning the switch on requires canShowFullAds; then the preference is saved
                    // as true and startWordSync(false) runs.
                    if (DictBoxApp.getInstance().canShowFullAds()) {
                        DictBoxApp.putPreference(AppConstants.KEY_AUTO_BACKUP, true);
                        FirebaseManager.getInstance().startWordSync(false);
                        refreshSyncOptions(BackupSyncActivity.this);

                    } else {
                        // Resetting the switch re-enters this listener with b false, which stores
                        // the preference as false and hides the options before the prompt appears.
                        autoBackupSwitch.setChecked(false);
                        promptAutoBackup(BackupSyncActivity.this);
                    }
                } else {
                    DictBoxApp.putPreference(AppConstants.KEY_AUTO_BACKUP, false);

                    refreshSyncOptions(BackupSyncActivity.this);
                }
            }
        });

        signInButton = (SignInButton) findViewById(R.id.btnLogin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        signOutButton = (AppCompatButton) findViewById(R.id.btnLogout);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DictBoxApp.logEvent("user_login_button_click", 1.0);
                // This activity registers as listener before the request, so onSignedOut arrives
                // here.
                FirebaseManager.getInstance().setListener(BackupSyncActivity.this);
                FirebaseManager.getInstance().signOut(BackupSyncActivity.this);
            }
        });

        TextView txt = (TextView) findViewById(R.id.txtUid);
        if (FirebaseManager.getInstance().getSavedUid() != null) {
            txt.setText(FirebaseManager.getInstance().getSavedUid());
        }

        (FirebaseManager.getInstance()).buildGoogleClient(this);


        syncOptionsLayout = (RelativeLayout) findViewById(R.id.layout_sync_options);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        syncButton = (AppCompatButton) findViewById(R.id.btnSync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSyncClicked(BackupSyncActivity.this);
            }
        });

        // Progress is drawn from the manager's restoring flag, so a restore still running from an
        // earlier visit shows as busy.
        updateSyncProgress();
        updateLoginState();
    }

    /**
     * These static helpers let the anonymous listeners call the private instance methods.
     */
    static void promptAutoBackup(BackupSyncActivity activity) {
        activity.showEnableBackupDialog();
    }

    static void onSyncClicked(BackupSyncActivity activity) {
        activity.startRestore();
    }

    static void refreshSyncOptions(BackupSyncActivity activity) {
        activity.updateSyncOptions();
    }

    @Override
    protected void onDestroy() {
        FirebaseManager.getInstance().setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemInfo event) {
        // Only BACKUP_FINISH is handled. The button is enabled, then updateSyncProgress sets it
        // again from restoring, so it stays disabled if that flag is still true.
        if (event.title.equals("BACKUP_FINISH")) {
            if (syncButton != null)
                syncButton.setEnabled(true);
            updateSyncProgress();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
