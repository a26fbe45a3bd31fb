package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.AppSettings;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;

import dropbox.DropboxAuth;

/**
 * Holds the one Dropbox client of the app, built from the access token got at sign-in. Its requests
 * go to the server named by the SERVER_URL setting (AppSettings.getServerUrl): the SDK writes
 * https://HOST/PATH with a host that can't hold a port, so each request's scheme and host are
 * replaced by that URL's.
 */
public class DropboxClient {
    private static DbxClientV2 client;
    /** Server URL and token the client was built for. */
    private static String builtFor;

    public static void init(String accessToken) {
        if (client == null) {
            setAccessToken(accessToken);
        }
    }

    public static void setAccessToken(String accessToken) {
        final String server = AppSettings.getServerUrl().replaceAll("/+$", "");
        DbxRequestConfig config = DbxRequestConfig.newBuilder("dictbox").withHttpRequestor(
                new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                    @Override
                    protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                        return super.prepRequest(server + url.substring(url.indexOf('/', "https://".length())), headers, streaming);
                    }
                }).build();
        client = new DbxClientV2(config, accessToken);
        builtFor = AppSettings.getServerUrl() + " " + accessToken;
    }

    /** The client for the saved token and the current server, built again when either changed. */
    public static DbxClientV2 getClient() {
        String token = DropboxAuth.getInstance().getAccessToken();
        if (token.length() > 0 && !(AppSettings.getServerUrl() + " " + token).equals(builtFor)) {
            setAccessToken(token);
        }
        return client;
    }
}
