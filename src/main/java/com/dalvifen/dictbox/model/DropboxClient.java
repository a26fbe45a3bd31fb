package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.AppSettings;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

import dropbox.DropboxAuth;

/**
 * Holds the one Dropbox client of the app, built from the access token got at sign-in. The Dropbox
 * API and content hosts are the server named by the SERVER_URL setting (AppSettings.getServerUrl);
 * the SDK always writes https URLs, so for an http server URL they are sent as http.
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
        final String server = AppSettings.getServerUrl();
        String host = URI.create(server).getRawAuthority();
        DbxRequestConfig config = DbxRequestConfig.newBuilder("dictbox").withHttpRequestor(
                new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                    @Override
                    protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                        return super.prepRequest(server.startsWith("http:") ? url.replaceFirst("^https:", "http:") : url, headers, streaming);
                    }
                }).build();
        client = new DbxClientV2(config, accessToken, new DbxHost(host, host, host, host));
        builtFor = server + " " + accessToken;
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
