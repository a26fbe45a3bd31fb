/*
 * Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth is not served here).
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
