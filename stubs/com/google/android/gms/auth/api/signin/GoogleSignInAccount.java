/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth): a
 * local account known by its name (an email address); its token is made on this machine.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getId() {
        return email;
    }

    public String getIdToken() {
        return "local:" + email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
    }
}
