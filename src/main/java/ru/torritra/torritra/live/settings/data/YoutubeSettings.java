/*
 * Stores and reads the YouTube broadcast settings and manages the OAuth credential that goes with
 * them. Every setting is a string key in one shared preferences file reached through
 * getPreferences. A null context makes the getters return null, an empty string or a default, and
 * makes the setters do nothing. Credentials come from the Google authorization code flow built by
 * buildAuthFlow. They are refreshed synchronously through refreshCredential and revoked
 * asynchronously through Retrofit calls to the Google OAuth endpoint. clearPreferences ties these
 * together: it revokes the stored access token, wipes the credential store and then empties the
 * preferences file.
 */
package ru.torritra.torritra.live.settings.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.IOException;

import kotlin.coroutines.Continuation;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import app.converter.gson.GsonConverterFactory;

import ru.torritra.torritra.R;
import ru.torritra.torritra.live.platforms.youtube.YoutubeManager;
import ru.torritra.torritra.live.settings.data.store.SharedPreferencesCredentialStore;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.NativeHelper;

/**
 * Singleton holding the YouTube stream settings. Every value is kept in the private preferences
 * file ru.torritra.pref.YOUTUBE_PREFERENCES, and a null context reads as unset.
 */
public final class YoutubeSettings implements StreamSettings {

  /**
   * Both fields point to the same single object, so callers may use either name.
   */
  public static final YoutubeSettings instance = new YoutubeSettings();
  public static final YoutubeSettings INSTANCE = instance;
  public static final String LABEL = "Youtube";

  private YoutubeSettings() {
  }

  @Override
  public String getLabel() {
    // Returns the same text as LABEL, written as a literal rather than read from the constant.
    return "Youtube";
  }

  /**
   * Runs a blocking HTTP call on the calling thread, so on Android it must not run on the main
   * thread. Returns true for any successful HTTP status whose body is JSON. Returns false for a
   * null credential, an error status or any exception (an empty body among them).
   */
  public final boolean refreshCredential(final Credential credential) {
    if (credential != null) {
      try {
        // A new Retrofit client is built on every call; the Gson converter is registered, but the
        // body is read raw and parsed with Jackson below.
        final Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://oauth2.googleapis.com/");
        builder.addConverterFactory(GsonConverterFactory.create());
        final GoogleApi googleApi = builder.build().create(GoogleApi.class);

        // Sends the standard OAuth 2.0 refresh grant, so the credential must already hold a
        // refresh token obtained through the offline flow.
        final Call<ResponseBody> call =
            googleApi.refreshToken(clientId(), clientSecret(), credential.getRefreshToken(),
                "refresh_token");
        final Response<ResponseBody> response = call.execute();
        if (response.isSuccessful()) {
          final ResponseBody body = response.body();
          // body.string() reads and consumes the whole body. A null body leaves the credential
          // unchanged, yet the method still returns true.
          final TokenResponse tokenResponse = body != null
              ? JacksonFactory.getDefaultInstance().fromString(body.string(), TokenResponse.class) : null;
          if (tokenResponse != null) {
            // The credential is updated before the listeners run, so each listener sees the new
            // access token and expiry.
            credential.setFromTokenResponse(tokenResponse);
            for (final CredentialRefreshListener listener : credential.getRefreshListeners()) {
              listener.onTokenResponse(credential, tokenResponse);
            }
          }
          return true;
        }
      } catch (Exception e) {
        // Any failure counts as an unsuccessful refresh.
      }
    }
    // Reached for a null credential, a non-success status such as 400 or 401, or any exception
    // caught above.
    return false;
  }

  private final void revokeAccessToken(final String accessToken) {
    final Retrofit.Builder builder = new Retrofit.Builder();
    builder.baseUrl("https://oauth2.googleapis.com/");
    builder.addConverterFactory(GsonConverterFactory.create());
    // The call is enqueued on OkHttp's background threads and this method returns at once. Because
    // RevokeCallback drops the result, callers never learn whether revocation succeeded.
    builder.build().create(GoogleApi.class).revokeToken(accessToken).enqueue(new RevokeCallback());
  }

  public final String clientId() {
    // Used as the client identifier both by the authorization flow and by the refresh request.
    return NativeHelper.INSTANCE.b();
  }

  private final String clientSecret() {
    return NativeHelper.INSTANCE.c();
  }

  @Override
  public String getDescription(final Context context) {
    if (context != null) {
      final SharedPreferences pref = getPreferences(context);
      if (pref != null) {
        // When the key has never been written, the localized default status from resources is
        // returned instead of null.
        final String status =
            pref.getString("youtube_status",
                context.getResources().getString(R.string.settings_broadcast_output_status_default));
        return status != null ? status : "";
      }
    }
    return "";
  }

  @Override
  public void setDescription(final Context context, final String value) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    if (editor != null) {
      final SharedPreferences.Editor updated = editor.putString("youtube_status", value);
      if (updated != null) {
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // with a null context no write happens at all.
        updated.apply();
      }
    }
  }

  @Override
  public void setTitle(final Context context, final String value) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    if (editor != null) {
      // The title is stored under the youtube_game key, the same key that getTitle reads.
      final SharedPreferences.Editor updated = editor.putString("youtube_game", value);
      if (updated != null) {
        updated.apply();
      }
    }
  }

  @Override
  public String getTitle(final Context context) {
    if (context != null) {
      final SharedPreferences pref = getPreferences(context);
      if (pref != null) {
        final String game =
            pref.getString("youtube_game",
                context.getResources().getString(R.string.settings_broadcast_output_name_default));
        return game != null ? game : "";
      }
    }
    return "";
  }

  @Override
  public String getChannel(final Context context) {
    final SharedPreferences pref = getPreferences(context);
    // Returns null both when the channel name was never set and when the context is null.
    return pref != null ? pref.getString("youtube_channel_name", null) : null;
  }

  public final void setChannelName(final Context context, final String channelTitle) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    if (editor != null) {
      final SharedPreferences.Editor updated =
          editor.putString("youtube_channel_name", channelTitle);
      if (updated != null) {
        updated.apply();
      }
    }
  }

  @Override
  public String getChannelId(final Context context) {
    final SharedPreferences pref = getPreferences(context);
    return pref != null ? pref.getString("youtube_channel_id", null) : null;
  }

  @Override
  public String getVideoId(final Context context) {
    // The video id is the stored broadcast id, so both getters read the key written by
    // setBroadcastId.
    return readBroadcastId(context);
  }

  public final String readBroadcastId(final Context context) {
    final SharedPreferences pref = getPreferences(context);
    if (pref != null) {
      return pref.getString("youtube_event_broadcast_id", null);
    }
    return null;
  }

  @Override
  public String getUrl(final Context context) {
    final SharedPreferences pref = getPreferences(context);
    return pref != null ? pref.getString("rtmp_url", null) : null;
  }

  public final String getLivechatId(final Context context) {
    final SharedPreferences pref = getPreferences(context);
    if (pref != null) {
      return pref.getString("youtube_livechat_id", null);
    }
    return null;
  }

  public final String getLatencyPreference(final Context context) {
    final SharedPreferences pref = getPreferences(context);
    if (pref != null) {
      // Falls back to "normal" both for a missing key and for a null context.
      final String preference = pref.getString("youtube_latency_preference", "normal");
      return preference != null ? preference : "normal";
    }
    return "normal";
  }

  public final String getFrameRate(final Context context) {
    final String expectedFramerate = AppPreferences.INSTANCE.getExpectedFramerate(context);
    // Any other value maps to "variable".
    switch (expectedFramerate) {
      case "30":
        return "30fps";
      case "60":
        return "60fps";
    }
    return "variable";
  }

  public final GoogleAuthorizationCodeFlow buildAuthFlow(final Context context) {
    try {
      if (context != null) {
        final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        GoogleAuthorizationCodeFlow.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // On API 26 and later, credentials are saved as files in the app's private files
          // directory. The FileDataStoreFactory constructor can throw IOException, which the catch
          // below turns into null.
          builder =
              new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(), jsonFactory,
                  clientId(), clientSecret(), YoutubeManager.instance.getScopes())
                  .setDataStoreFactory(new FileDataStoreFactory(context.getFilesDir()));
        } else {
          // Older devices keep the credentials in shared preferences.
          final SharedPreferencesCredentialStore credentialStore =
              new SharedPreferencesCredentialStore(context,
                  "ru.torritra.pref.YOUTUBE_PREFERENCES", jsonFactory);
          // The credential store is given the same preferences file name that holds the settings.
          builder =
              new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(), jsonFactory,
                  clientId(), clientSecret(), YoutubeManager.instance.getScopes())
                  .setCredentialStore(credentialStore);
        }
        // Offline access asks Google for a refresh token, which refreshCredential needs later.
        return builder.setAccessType("offline").build();
      }
      return null;
    } catch (Exception e) {
      // Any failure while building yields null, so every caller has to check the result.
      return null;
    }
  }

  public final String getBrandingSign(final Context context) {
    // A null context gives an empty string rather than null.
    return context != null ? context.getResources().getString(R.string.msg_branding_sign) : "";
  }

  @Override
  public Object fetchLiveStream(final Context context, final Continuation<? super String> continuation) {
    // Works as a Kotlin suspend function: the returned Object is either the result string or the
    // coroutine suspension marker, and in the latter case the continuation is resumed later.
    return YoutubeManager.instance.getConcurrentViewers(context, continuation);
  }

  public final String getGoogleAccount(final Context context) {
    final SharedPreferences pref = getPreferences(context);
    return pref != null ? pref.getString("google_account", null) : null;
  }

  public final String getBindStreamId(final Context context) {
    String streamId;
    if (context != null) {
      // Opens the same file as getPreferences, reading it directly instead of through that method.
      final SharedPreferences pref = context.getSharedPreferences("ru.torritra.pref.YOUTUBE_PREFERENCES", Context.MODE_PRIVATE);
      streamId = pref != null ? pref.getString("youtube_bind_stream_id", null) : null;
    } else {
      streamId = null;
    }
    return streamId;
  }

  @SuppressLint({"ApplySharedPref"})
  public final void setBindStreamId(final Context context, final String value) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    if (editor != null) {
      final SharedPreferences.Editor updated =
          editor.putString("youtube_bind_stream_id", value);
      if (updated != null) {
        // commit writes to disk synchronously on the calling thread; its boolean result is ignored
        // here.
        updated.commit();
      }
    }
  }

  public final void setLivechatId(final Context context, final String value) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    if (editor != null) {
      final SharedPreferences.Editor updated = editor.putString("youtube_livechat_id", value);
      if (updated != null) {
        updated.apply();
      }
    }
  }

  public void setRtmpUrl(final Context context, final String value) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    if (editor != null) {
      final SharedPreferences.Editor updated = editor.putString("rtmp_url", value);
      if (updated != null) {
        updated.apply();
      }
    }
  }

  public final void setBroadcastId(final Context context, final String broadcastId) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    // Both null and "" count as empty. Example: setBroadcastId(ctx, "") removes four keys, while
    // setBroadcastId(ctx, "abc") only stores the id and leaves the stream, URL and chat keys
    // untouched.
    boolean isEmpty = broadcastId == null || broadcastId.length() == 0;
    if (isEmpty) {
      // Without a broadcast the bound stream, RTMP url and live chat are dropped as well.
      if (editor != null) {
        final SharedPreferences.Editor withoutBroadcast = editor.remove("youtube_event_broadcast_id");
        if (withoutBroadcast != null) {
          final SharedPreferences.Editor withoutStream = withoutBroadcast.remove("youtube_bind_stream_id");
          if (withoutStream != null) {
            final SharedPreferences.Editor withoutUrl = withoutStream.remove("rtmp_url");
            if (withoutUrl != null) {
              // These removals are only staged in the editor; nothing reaches the file until the
              // apply below.
              withoutUrl.remove("youtube_livechat_id");
            }
          }
        }
      }
    } else if (editor != null) {
      editor.putString("youtube_event_broadcast_id", broadcastId);
    }
    if (editor != null) {
      // A single apply persists either the one put or all four removals together.
      editor.apply();
    }
  }

  @SuppressLint("ApplySharedPref")
  public void clearPreferencesFile(final Context context, final String filename) {
    // Delegates to the StreamSettings default implementation for emptying the named file.
    StreamSettings.DefaultImpls.clearPreferencesFile(this, context, filename);
  }

  @Override
  public void clearPreferences(final Context applicationContext) {
    // The shared default cleanup runs first; the YouTube-specific steps below run only with a
    // non-null context.
    StreamSettings.DefaultImpls.clearPreferences(this, applicationContext);
    if (applicationContext != null) {
      try {
        final AuthorizationCodeFlow authFlow = buildAuthFlow(applicationContext);
        // Loads the credential stored under user id "0"; a flow that fails to build leaves it
        // null.
        final Credential credential = authFlow != null ? authFlow.loadCredential("0") : null;
        // The token string is taken before the store is cleared. Revocation then runs
        // asynchronously and may finish after the local data is gone.
        revokeAccessToken(credential != null ? credential.getAccessToken() : null);
        // A second flow is built for the clearing step. DataStore.clear() removes every stored
        // credential, not only the one for user "0".
        final AuthorizationCodeFlow clearingFlow = buildAuthFlow(applicationContext);
        if (clearingFlow != null) {
          final DataStore<StoredCredential> credentialDataStore = clearingFlow.getCredentialDataStore();
          if (credentialDataStore != null) {
            credentialDataStore.clear();
          }
        }
      } catch (IOException e) {
        // Credential storage errors are passed on unchecked.
        throw new RuntimeException(e);
      }
      // The thumbnail reset and the file wipe come after the credential work, so the flow above
      // still sees the stored settings while it runs.
      AppPreferences.INSTANCE.setThumbnailImage(applicationContext, null);
      clearPreferencesFile(applicationContext, "ru.torritra.pref.YOUTUBE_PREFERENCES");
    }
  }

  public final void setChannelId(final Context context, final String channelId) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    if (editor != null) {
      final SharedPreferences.Editor updated = editor.putString("youtube_channel_id", channelId);
      if (updated != null) {
        updated.apply();
      }
    }
  }

  @SuppressLint("ApplySharedPref")
  public final void setGoogleAccount(final Context context, final String account) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    if (editor != null) {
      final SharedPreferences.Editor updated = editor.putString("google_account", account);
      if (updated != null) {
        // Like setBindStreamId, this uses commit, so the account is written to disk before the
        // method returns.
        updated.commit();
      }
    }
  }

  public final void setLatencyPreference(final Context context, final String value) {
    final SharedPreferences pref = getPreferences(context);
    final SharedPreferences.Editor editor = pref != null ? pref.edit() : null;
    if (editor != null) {
      final SharedPreferences.Editor updated = editor.putString("youtube_latency_preference", value);
      if (updated != null) {
        updated.apply();
      }
    }
  }

  /**
   * All keys for this platform live in this one file, so clearing it resets every YouTube
   * setting.
   */
  public SharedPreferences getPreferences(final Context context) {
    // MODE_PRIVATE limits the file to this app; a null context gives null, which every caller
    // above checks.
    return context != null ? context.getSharedPreferences("ru.torritra.pref.YOUTUBE_PREFERENCES", Context.MODE_PRIVATE) : null;
  }
}
