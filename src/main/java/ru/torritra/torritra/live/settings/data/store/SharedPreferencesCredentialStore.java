/*
 * Persists OAuth2 credentials as JSON strings in a private SharedPreferences file, one entry per
 * user id. store copies the credential into a FilePersistedCredential, serializes it with the
 * supplied JsonFactory and writes it under the user id key. load parses that entry back and copies
 * it into the given Credential, and delete removes the key.
 */
package ru.torritra.torritra.live.settings.data.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

@Keep
public final class SharedPreferencesCredentialStore implements CredentialStore {

    private final JsonFactory jsonFactory;
    private final SharedPreferences prefs;


    public SharedPreferencesCredentialStore(Context context, String name, JsonFactory jsonFactory) {
        this.jsonFactory = jsonFactory;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public void delete(String userId, Credential credential) {
        Preconditions.checkNotNull(userId);
        this.prefs.edit().remove(userId).apply();
    }

    @Override
    public boolean load(String userId, Credential credential) throws IOException {
        Preconditions.checkNotNull(userId);
        String persistedData = this.prefs.getString(userId, null);

        // A missing key and an empty string both count as nothing stored, and the credential is
        // left untouched.
        if (TextUtils.isEmpty(persistedData)) {
            return false;
        }

        FilePersistedCredential persistedCredential = this.jsonFactory.fromString(persistedData, FilePersistedCredential.class);
        // When parsing yields null, load reports false instead of filling the credential.
        if (persistedCredential != null) {
            persistedCredential.load(credential);
            return true;
        }

        return false;
    }

    @Override
    public void store(String userId, Credential credential) throws IOException {
        Preconditions.checkNotNull(userId);
        FilePersistedCredential persistedCredential = new FilePersistedCredential();
        persistedCredential.store(credential);
        String jsonCredential = this.jsonFactory.toString(persistedCredential);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // following load already sees the new value.
        this.prefs.edit().putString(userId, jsonCredential).apply();
    }
}
