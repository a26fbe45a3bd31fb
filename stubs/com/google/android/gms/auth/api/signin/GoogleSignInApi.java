/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (play-services-auth): the
 * sign-in intent opens the local SignInHubActivity, which answers with the device's Google account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT);
        if (name == null) {
            return new GoogleSignInResult(null, Status.RESULT_CANCELED);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(name), Status.RESULT_SUCCESS);
    }

    /** Nothing is kept signed in here, so signing out succeeds at once. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
