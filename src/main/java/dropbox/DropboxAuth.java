package dropbox;

import com.dalvifen.dictbox.DictBoxApp;

/**
 * The Dropbox link of the app: the app key used to start sign-in, and the access token that
 * sign-in stored in the preferences under "DROPBOX_TOKEN_V2". Linked means a token is stored.
 */
public class DropboxAuth {
    /** The key the app is registered under at Dropbox; the manifest's AuthActivity has its "db-" scheme. */
    static final String APP_KEY = "dictbox";
    private static DropboxAuth instance;

    public static synchronized DropboxAuth getInstance() {
        if (instance == null) {
            instance = new DropboxAuth();
        }
        return instance;
    }

    public String getAppKey() {
        return APP_KEY;
    }

    public String getAccessToken() {
        return DictBoxApp.getPreferencesJson().optString("DROPBOX_TOKEN_V2", "");
    }

    public boolean isLinked() {
        return getAccessToken().length() > 0;
    }
}
