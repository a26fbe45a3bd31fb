/*
 * Stand-in for com.google.android.gms.auth.api.Auth (play-services-auth; its client needs the Google
 * account service, which is not on this machine). GOOGLE_SIGN_IN_API is a served Api whose client
 * connects at once without Google Play services; GoogleSignInApi signs in one local account.
 */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.AbstractClientBuilder<LocalClient, GoogleSignInOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
                                               ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
                    // The settings, options and both listeners are ignored, so sign-in options
                    // such as requested scopes have no effect here, unlike the real client.
                    return new LocalClient(context, looper);
                }
            }, new Api.ClientKey<LocalClient>());

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }

    /** The sign-in client: there is no service to bind, so it is connected as soon as asked. */
    static final class LocalClient implements Api.Client {
        private final Context context;
        private final Handler handler;
        private boolean connected;

        LocalClient(Context context, Looper looper) {
            this.context = context;
            this.handler = new Handler(looper);
        }

        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                }
            });
        }

        public void disconnect(String reason) { connected = false; }
        public void disconnect() { connected = false; }
        public boolean isConnected() { return connected; }
        public boolean isConnecting() { return false; }
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        public boolean requiresSignIn() { return false; }
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        public boolean requiresAccount() { return false; }
        public boolean requiresGooglePlayServices() { return false; }
        public boolean providesSignIn() { return true; }
        public Intent getSignInIntent() { return new Intent(context, SignInHubActivity.class); }
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        /**
         * This returns null, where a connected real client returns the binder of its service.
         */
        public IBinder getServiceBrokerBinder() { return null; }
        public Feature[] getRequiredFeatures() { return new Feature[0]; }
        public String getEndpointPackageName() { return context.getPackageName(); }
        /**
         * Zero asks for no Play services version, unlike the real client.
         */
        public int getMinApkVersion() { return 0; }
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
        public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        public String getLastDisconnectMessage() { return null; }
    }
}
