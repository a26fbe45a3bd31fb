/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here). It signs
 * in locally: a credential with a token gives a user whose uid is derived from the provider and
 * token; there is no server.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.idToken == null || credential.idToken.length() == 0) {
            return Tasks.forException(new IllegalArgumentException("empty credential"));
        }
        String key = credential.provider + ":" + credential.idToken;
        currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
        return Tasks.forResult(currentUser);
    }

    public void signOut() {
        currentUser = null;
    }
}
