/*
 * Keeps the Twitch side of the stream settings in one private SharedPreferences file, reached
 * through the shared INSTANCE and getPreferences. Setters write the stream key, API token, user
 * name and channel ID, title, description, and a JSON ingest list with its save time. buildRtmpUrl
 * then joins a chosen ingest template with the saved stream key into the RTMP URL that getUrl
 * returns, so setStreamKey must run before buildRtmpUrl. clearPreferences revokes the saved API
 * token through TwitchManager before the file is erased.
 */
package ru.torritra.torritra.live.settings.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Arrays;

import java.util.List;

import ru.torritra.torritra.R;
import ru.torritra.torritra.live.platforms.twitch.Ingest;
import ru.torritra.torritra.live.platforms.twitch.TwitchManager;
import ru.torritra.torritra.live.platforms.twitch.UserData;
import ru.torritra.torritra.utils.ToastHelper;

/**
 * Twitch stream settings stored in the private preference file
 * "ru.torritra.pref.TWITCH_PREFERENCES". A null context makes every accessor return null or "",
 * or do nothing.
 */
public final class TwitchSettings implements StreamSettings {

    /**
     * The only instance, since the constructor is private. The class has no fields of its own, so
     * all of its state lives in the preference file.
     */
    public static final  TwitchSettings INSTANCE = new TwitchSettings();
    private TwitchSettings() {
    }

    @Override
    public String getLabel() {
        return "Twitch";
    }

    @Override
    public Object fetchLiveStream(Context context, kotlin.coroutines.Continuation<? super String> continuation) {
        // Viewer lookup is handed to TwitchManager. The Object result follows the Kotlin suspend
        // convention, so it may be the coroutine suspension marker instead of a String, and the
        // caller is resumed through continuation.
        return TwitchManager.INSTANCE.getViewers(context, continuation);
    }

    @SuppressLint("ApplySharedPref")
    public void clearPreferencesFile(Context context, String fileName) {
        // Passes this object as the receiver so that the default body from the StreamSettings
        // interface runs for it.
        StreamSettings.DefaultImpls.clearPreferencesFile(this, context, fileName);
    }

    @Override
    public void clearPreferences(Context context) {
        // Shared cleanup from the StreamSettings defaults runs first, then the Twitch token
        // revocation and the file wipe.
        StreamSettings.DefaultImpls.clearPreferences(this, context);
        // The token is read before clearPreferencesFile wipes this file, so revokeToken still receives
        // the stored value.
        String apiToken = getApiToken(context);
        TwitchManager.INSTANCE.revokeToken(apiToken);
        // This is the same file name getPreferences opens, so every key written by this class is
        // removed here.
        clearPreferencesFile(context, "ru.torritra.pref.TWITCH_PREFERENCES");
    }

    public final void setStreamKey(Context context, String streamKey) {
        // A null or empty key is rejected with a toast, and the key already stored is left as it
        // was.
        boolean isEmpty = streamKey == null || streamKey.length() == 0;
        if (isEmpty) {
            ToastHelper.showToast(context, R.string.msg_empty_stream_key, Toast.LENGTH_LONG);
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        SharedPreferences.Editor editorWithStreamKey = editor.putString("stream_key", streamKey);
        if (editorWithStreamKey == null) {
            return;
        }
        // apply writes to disk asynchronously, but the in-memory copy updates at once, so an
        // immediate getStreamKey already sees the new key.
        editorWithStreamKey.apply();
    }

    public void buildRtmpUrl(Context context, String ingest) {
        // A null or empty ingest returns silently, without a toast.
        boolean isEmpty = ingest == null || ingest.length() == 0;
        if (isEmpty) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        String streamKey = null;
        if (preferences != null) {
            streamKey = preferences.getString("stream_key", null);
        }
        boolean isKeyEmpty = streamKey == null || streamKey.length() == 0;
        if (isKeyEmpty) {
            ToastHelper.showToast(context, R.string.msg_empty_stream_key, Toast.LENGTH_LONG);
        } else {
            // The ingest URL is a template with a {stream_key} placeholder
            preferences.edit().putString("rtmp_url", ingest.replace("{stream_key}", streamKey)).apply();
        }
    }

    public final void setApiToken(Context context, String apiToken) {
        // Unlike setStreamKey, a null or empty token is dropped without any message.
        boolean isEmpty = apiToken == null || apiToken.length() == 0;
        if (isEmpty) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        SharedPreferences.Editor editorWithToken = editor.putString("twitch_api_token", apiToken);
        if (editorWithToken == null) {
            return;
        }
        editorWithToken.apply();
    }

    public final void saveUser(Context context, UserData userData) {
        if (context == null) {
            return;
        }
        if (userData == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        // Display name and ID go on one editor and are applied together, so both keys land in one
        // write. getChannelName and getChannel both read twitch_name back.
        SharedPreferences.Editor editorWithName = editor.putString("twitch_name", userData.getDisplay_name());
        if (editorWithName == null) {
            return;
        }
        SharedPreferences.Editor editorWithId = editorWithName.putString("twitch_channel_id", userData.getId());
        if (editorWithId == null) {
            return;
        }
        editorWithId.apply();
    }

    @Override
    public String getTitle(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return "";
        }
        // The title is kept under twitch_game. When nothing is stored, the localized default
        // output name is returned instead.
        String stored = preferences.getString("twitch_game", context.getResources().getString(R.string.settings_broadcast_output_name_default));
        return stored != null ? stored : "";
    }

    @Override
    public void setTitle(Context context, String title) {
        SharedPreferences.Editor editorWithName;
        if (context == null) {
            return;
        }
        // An empty title stores the default output name as it reads now, so later locale changes
        // won't alter it, unlike the unstored fallback in getTitle.
        boolean isEmpty = title == null || title.length() == 0;
        if (isEmpty) {
            SharedPreferences preferences = getPreferences(context);
            if (preferences == null) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return;
            }
            editorWithName = editor.putString("twitch_game", context.getResources().getString(R.string.settings_broadcast_output_name_default));
            if (editorWithName == null) {
                return;
            }
        } else {
            SharedPreferences preferences = getPreferences(context);
            if (preferences == null) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return;
            }
            editorWithName = editor.putString("twitch_game", title);
            if (editorWithName == null) {
                return;
            }
        }
        editorWithName.apply();
    }

    @Override
    public String getDescription(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return "";
        }
        // The description lives under twitch_status, with the default status text as the fallback
        // when nothing is stored.
        String stored = preferences.getString("twitch_status", context.getResources().getString(R.string.settings_broadcast_output_status_default));
        return stored != null ? stored : "";
    }

    @Override
    public void setDescription(Context context, String description) {
        SharedPreferences.Editor editorWithStatus;
        if (context == null) {
            return;
        }
        // An empty description writes the default status text, in the same way setTitle handles an
        // empty title.
        boolean isEmpty = description == null || description.length() == 0;
        if (isEmpty) {
            SharedPreferences preferences = getPreferences(context);
            if (preferences == null) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return;
            }
            editorWithStatus = editor.putString("twitch_status", context.getResources().getString(R.string.settings_broadcast_output_status_default));
            if (editorWithStatus == null) {
                return;
            }
        } else {
            SharedPreferences preferences = getPreferences(context);
            if (preferences == null) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return;
            }
            editorWithStatus = editor.putString("twitch_status", description);
            if (editorWithStatus == null) {
                return;
            }
        }
        editorWithStatus.apply();
    }

    @Override
    public String getVideoId(Context context) {
        // Twitch keeps no video ID here, so this is null for every context.
        return null;
    }

    public final String getApiToken(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences == null ? null : preferences.getString("twitch_api_token", null);
    }

    public final void saveIngests(Context context, String ingests) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                SharedPreferences.Editor withIngests = editor.putString("twitchIngests", ingests);
                if (withIngests != null) {
                    // The save time, in epoch milliseconds, is stored beside the raw JSON in the
                    // same apply.
                    SharedPreferences.Editor withTime = withIngests.putLong("lastTwitchIngestsTime", System.currentTimeMillis());
                    if (withTime != null) {
                        withTime.apply();
                    }
                }
            }
        }
    }

    public final List<Ingest> getIngests(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // If nothing was saved, or the context is null, the result is null rather than an empty
        // list.
        String json = preferences != null ? preferences.getString("twitchIngests", null) : null;
        if (json == null) {
            return null;
        }
        // Gson parses the JSON array written by saveIngests into Ingest objects. Malformed JSON
        // makes Gson throw.
        Ingest[] ingests = new com.google.gson.Gson().fromJson(json, Ingest[].class);
        // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(ingests);
    }

    public final String getChannelName(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getString("twitch_name", null) : null;
    }

    @Override
    public String getChannelId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Returns the channel ID as saved by saveUser.
        return preferences != null ? preferences.getString("twitch_channel_id", null) : null;
    }

    public final String getStreamKey(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getString("stream_key", null) : null;
    }

    @Override
    public String getUrl(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Returns the URL last built by buildRtmpUrl, or null if none has been built.
        return preferences != null ? preferences.getString("rtmp_url", null) : null;
    }

    @Override
    public String getChannel(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Reads the same twitch_name key as getChannelName.
        return preferences != null ? preferences.getString("twitch_name", null) : null;
    }

    /**
     * Every getter and setter in this class goes through this file.
     */
    public SharedPreferences getPreferences(Context context) {
        return context != null ? context.getSharedPreferences("ru.torritra.pref.TWITCH_PREFERENCES", Context.MODE_PRIVATE) : null;
    }

}
