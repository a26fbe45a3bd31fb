/*
 * Shows the account screen and drives sign-in and sign-out through the shared FirebaseManager
 * singleton. A button click registers this activity as the manager's AuthCallback and then starts
 * the flow. The result arrives in onActivityResult and is handed to the manager, which then calls
 * onSignedIn, onSignedOut or onSignInFailed. Each success callback shows the message, raises
 * pendingSync, detaches the listener and redraws the buttons from the saved uid, which is the only
 * state the view reads. After a sign-in, the user is offered a way into BackupSyncActivity.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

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

public class AccountActivity extends BaseActivity implements FirebaseManager.AuthCallback {

    Button loginButton;
    Button logoutButton;
    RelativeLayout loginContainer;

    private void showAutoBackupDialog() {
        // One listener serves both dialog buttons; only BUTTON_POSITIVE has a case, so choosing no
        // just dismisses the dialog.
        final DialogInterface.OnClickListener upgradeDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The logout button is hidden before BackupSyncActivity opens; it only
                        // becomes visible again the next time updateViewState runs with a saved
                        // uid.
                        logoutButton.setVisibility(View.GONE);
                        final Intent intent = new Intent(AccountActivity.this, BackupSyncActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Auto backup keeps your words on the cloud and sync it to all devices. Enable it now ?").setPositiveButton(getResources().getText(R.string.yes), upgradeDialogClickListener)
                .setNegativeButton(getResources().getText(R.string.no), upgradeDialogClickListener).show();

    }

    void signIn() {
        // A null or empty saved uid counts as signed out; when a uid is already saved, the click
        // does nothing.
        if ((FirebaseManager.getInstance().getSavedUid() == null) || (FirebaseManager.getInstance().getSavedUid().length() == 0)) {
            // The listener is set before the flow starts so that the result callbacks reach this
            // activity.
            FirebaseManager.getInstance().setListener(this);
            FirebaseManager.getInstance().startSignIn(this);
        }
    }

    void signOut() {

        // The auto backup preference is switched off before the sign-out request is made, whatever
        // that request later reports.
        DictBoxApp.putPreference(AppConstants.KEY_AUTO_BACKUP, false);
        FirebaseManager.getInstance().setListener(this);
        FirebaseManager.getInstance().signOut(this);
    }

    void updateViewState() {
        // This is the same null-or-empty test as in signIn: no uid shows the login container and
        // hides logout, and any uid does the reverse.
        if ((FirebaseManager.getInstance().getSavedUid() == null) || (FirebaseManager.getInstance().getSavedUid().length() == 0)) {
            loginContainer.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);

        } else {
            loginContainer.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSignInFailed(String errorMessage) {

        // Only a missing connection produces feedback; errorMessage is never shown, and other
        // failures leave the screen unchanged.
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSignedOut(String message) {
        TextView txt = (TextView) findViewById(R.id.txtUid);
        txt.setText(message);
        // The sign-out callback has arrived, so the manager's pendingSync flag is raised and this
        // activity stops being its listener before the redraw.
        FirebaseManager.getInstance().pendingSync = true;
        FirebaseManager.getInstance().setListener(null);
        updateViewState();
    }

    @Override
    public void onSignedIn(String message) {
        TextView txt = (TextView) findViewById(R.id.txtUid);
        txt.setText(message);
        FirebaseManager.getInstance().pendingSync = true;
        FirebaseManager.getInstance().setListener(null);
        updateViewState();
        // Auto backup is offered only after the view has been redrawn for the signed-in state.
        showAutoBackupDialog();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception from the base handling is swallowed so that the result data below still
        // reaches the manager.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ignored) {

        }
        // Results without data are skipped; the manager receives the requestCode along with the
        // data.
        if (data != null) {
            FirebaseManager.getInstance().handleSignInResult(this, requestCode, data);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView txt = (TextView) findViewById(R.id.txtUid);
        // The saved uid, if any, is shown until a callback replaces it with a message.
        if (FirebaseManager.getInstance().getSavedUid() != null) {
            txt.setText(FirebaseManager.getInstance().getSavedUid());
        }

        // The Google client is built on every creation, before either button can be clicked.
        FirebaseManager.getInstance().buildGoogleClient(this);

        loginButton = (Button) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });


        logoutButton = (Button) findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        loginContainer = (RelativeLayout) findViewById(R.id.loginViewContainer);

        updateViewState();

    }

    @Override
    protected void onDestroy() {
        // The singleton's reference is cleared so that no auth callback reaches this activity
        // after it is destroyed.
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


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemInfo event) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity is registered only while it is started, and onStop unregisters it to keep
        // the pair balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
