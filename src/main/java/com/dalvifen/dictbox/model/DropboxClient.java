package com.dalvifen.dictbox.model;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client of the app, built from the access token got at sign-in.
 */
public class DropboxClient {
    private static DbxClientV2 client;

    public static void init(String accessToken) {
        if (client == null) {
            setAccessToken(accessToken);
        }
    }

    public static void setAccessToken(String accessToken) {
        DbxRequestConfig config = DbxRequestConfig.newBuilder("dictbox").build();
        client = new DbxClientV2(config, accessToken);
    }

    public static DbxClientV2 getClient() {
        return client;
    }
}
