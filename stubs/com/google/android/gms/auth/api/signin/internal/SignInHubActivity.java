/*
 * Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity (play-services-auth):
 * instead of the Google account picker it answers at once with the first Google account on this
 * device (AccountManager, type "com.google"), or cancels (empty result) when there is none.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED, new Intent());
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, accounts[0].name));
        }
        finish();
    }
}
