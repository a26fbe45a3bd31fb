/*
 * Stand-in for com.facebook.login.LoginManager (the Facebook SDK is not used here): the app only
 * logs out, and no Facebook account is ever signed in on this stand-in.
 */
package com.facebook.login;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
    }
}
