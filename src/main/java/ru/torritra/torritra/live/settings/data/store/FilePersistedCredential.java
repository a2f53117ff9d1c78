/*
 * Maps a Google OAuth Credential to and from the JSON fields named by the @Key annotations. store
 * copies the three values out of a credential, and load writes them back into one.
 */
package ru.torritra.torritra.live.settings.data.store;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON form of one stored OAuth credential (access token, refresh token, expiry).
 */
public final class FilePersistedCredential extends GenericJson {

    @Key("access_token")
    private String accessToken;

    @Key("refresh_token")
    private String refreshToken;

    @Key("expiration_time_millis")
    private Long expirationTimeMillis;

    void store(Credential credential) {
        accessToken = credential.getAccessToken();
        refreshToken = credential.getRefreshToken();
        expirationTimeMillis = credential.getExpirationTimeMilliseconds();
    }

    /**
     * Fields missing from the JSON are null here and are passed on to the credential as they are.
     */
    void load(Credential credential) {
        credential.setAccessToken(accessToken);
        credential.setRefreshToken(refreshToken);
        credential.setExpirationTimeMilliseconds(expirationTimeMillis);
    }
}
