/*
 * Wraps two SharedPreferences files behind static getters and setters.
 * "ru.torritra.pref.USER_INFO" holds the session credentials, server endpoints, widget ids, the
 * rate-dialog state and the broadcast output resolution, bitrate and frame rate.
 * "ru.torritra.torritra_preferences" holds settings whose keys come from string resources, plus
 * the chosen platform and the thumbnail path. Most readers fall back to a fixed default when the
 * context, resources or key is null, and most writers then do nothing. saveUserInfo, saveEndpoints
 * and saveUserData fill the session, which getAuthSignature and requestWidgetsToken then use;
 * clearUserData undoes it while keeping the output settings.
 */
package ru.torritra.torritra.utils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import app.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;

import ru.torritra.torritra.R;
import ru.torritra.torritra.auth.TorriTraApi;
import ru.torritra.torritra.auth.Route;
import ru.torritra.torritra.auth.UserData;
import ru.torritra.torritra.editor.overlay.OverlaysManager;
import ru.torritra.torritra.live.settings.data.FacebookSettings;
import ru.torritra.torritra.live.settings.data.RtmpStorage;
import ru.torritra.torritra.live.settings.data.StreamSettings;
import ru.torritra.torritra.live.settings.data.TwitchSettings;
import ru.torritra.torritra.live.settings.data.WasdTvSettings;
import ru.torritra.torritra.live.settings.data.YoutubeSettings;

/**
 * Holds no state of its own: every member is static and only reads or writes preferences, files or
 * cookies.
 */
public final class AppPreferences {
    /**
     * The private constructor means this is the only instance, though no method here needs it.
     */
    public static final AppPreferences INSTANCE = new AppPreferences();

    private static final String TAG = AppPreferences.class.getSimpleName();

    private AppPreferences() {
    }

    /**
     * Retrofit requires a base URL that ends in a slash, so endpoints from the server are
     * normalized before storage. A value ending in "/api" is stored ending in "/api/", and one
     * already ending in "/" is kept unchanged.
     */
    private static String withTrailingSlash(String url) {
        if (url.endsWith("/")) {
            return url;
        }
        return url + "/";
    }

    /**
     * Writes the flag that showRateDialogIfNeeded checks; once it is false, the dialog does not
     * appear again unless something stores true.
     */
    private static void putShowRateDialog(Context context, boolean show) {
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("show_rate_dialog", show)
                .apply();
    }

    /**
     * Signature of the stored credentials: hash of "user_id=<id><private key>".
     */
    public static String getAuthSignature(Context context) {
        // Returns null when the context is null or any of the three credential keys is missing, so
        // requestWidgetsToken may send null. With user_id "42" and private_key "k", the text
        // passed to HashUtils.INSTANCE.md5 is "user_id=42k". The service id is not part of it.
        String signature = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null && hasUserCredentials(context)) {
                StringBuilder sign = new StringBuilder()
                        .append("user_id")
                        .append("=")
                        .append(prefs.getString("user_id", ""))
                        .append(prefs.getString("private_key", ""));
                signature = HashUtils.INSTANCE.md5(sign.toString());
            }
        }
        return signature;
    }

    public static long getWaitingSceneDelay(Context context) {
        // The default of 3 applies for a null context, resources or key, and when nothing is
        // stored. The value is kept as text, so a stored "10" yields 10; text that is not a whole
        // number makes Long.parseLong throw NumberFormatException, and it is not caught here.
        long delay = 3L;
        if (context == null) {
            return delay;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return delay;
        }
        String key = resources.getString(R.string.pref_waiting_scene_delay_key);
        if (key == null) {
            return delay;
        }
        String stringDelay = context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .getString(key, "3");
        if (stringDelay != null) {
            delay = Long.parseLong(stringDelay);
        }
        return delay;
    }

    /**
     * Returns the file path last stored by setWaitingScene, or null when none is stored or the
     * context is null.
     */
    public static String getBroadcastWaitingScene(Context context) {
        String scene = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                scene = prefs.getString("broadcast_waiting_scene", null);
            }
        }
        return scene;
    }

    /**
     * Unlike getWidgetId, this never returns null: an unset id or a null context yields the empty
     * string.
     */
    public static String getGoalWidgetId(Context context) {
        String id = "";
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                String stored = prefs.getString("goal_widget_id", "");
                if (stored != null) {
                    id = stored;
                }
            }
        }
        return id;
    }

    /**
     * Returns null when no id has been stored; setWidgetIdValue only ever writes non-empty values.
     */
    public static String getWidgetId(Context context) {
        String id = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                id = prefs.getString("widget_id", null);
            }
        }
        return id;
    }

    /**
     * Counts app openings for showRateDialogIfNeeded. Unlike most methods here it has no null
     * check, so the context must not be null. The pre-increment stores the new count, for example
     * 6 becomes 7.
     */
    public static void incrementOpeningCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ru.torritra.pref.USER_INFO",
                Context.MODE_PRIVATE
        );
        int launches = prefs.getInt("opening_counter", 0);
        prefs.edit().putInt("opening_counter", ++launches).apply();
    }

    /**
     * Reads a switch whose key comes from a string resource; false when the switch is unset or the
     * context, resources or key is null.
     */
    public static boolean isStreamChatEnabled(Context context) {
        if (context == null) {
            return false;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return false;
        }
        String key = resources.getString(R.string.pref_stream_chat_enable_key);
        if (key == null) {
            return false;
        }
        return context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /**
     * Reads the flag written by setInvalidGoogleServicesDialogShown; false for a null context or
     * when it was never written.
     */
    public static boolean isInvalidGoogleServicesDialogShown(Context context) {
        boolean isShown = false;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                isShown = prefs.getBoolean(
                        "show_invalid_google_services_dialog",
                        false
                );
            }
        }
        return isShown;
    }

    /**
     * Same lookup as isStreamChatEnabled with its own resource key; this and the two audio
     * switches below all default to off.
     */
    public static boolean isAudioEchoCancellationEnabled(Context context) {
        if (context == null) {
            return false;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return false;
        }
        String key = resources.getString(R.string.pref_audio_echo_cancellation_on_off_key);
        if (key == null) {
            return false;
        }
        return context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    public static boolean isAudioNoiseCancellationEnabled(Context context) {
        if (context == null) {
            return false;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return false;
        }
        String key = resources.getString(R.string.pref_audio_noise_cancellation_on_off_key);
        if (key == null) {
            return false;
        }
        return context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    public static boolean isAudioStereoEnabled(Context context) {
        if (context == null) {
            return false;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return false;
        }
        String key = resources.getString(R.string.pref_audio_stereo_on_off_key);
        if (key == null) {
            return false;
        }
        return context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /**
     * All three keys must exist. saveUserInfo writes them together, and a missing map entry there
     * stores null, which SharedPreferences treats as removing the key, so this check then fails.
     */
    public static boolean hasUserCredentials(Context context) {
        boolean has = false;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                has = prefs.contains("user_id")
                        && prefs.contains("private_key")
                        && prefs.contains("service_id");
            }
        }
        return has;
    }

    /**
     * Shows the rate dialog on every 7th opening while reviews are requested and not yet answered.
     */
    public static void showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ru.torritra.pref.USER_INFO",
                Context.MODE_PRIVATE
        );
        // The server decides through saveEndpoints whether reviews are asked for; without that
        // flag nothing is shown, whatever the counter says.
        if (!prefs.getBoolean("ask_for_review", false)) return;
        int opens = prefs.getInt("opening_counter", 0);
        boolean show = prefs.getBoolean("show_rate_dialog", true);
        // The counter must be positive and a multiple of 7. With 14 openings the dialog appears;
        // with 15 or 0 it does not.
        if (!show || opens <= 0) return;
        if (opens % 7 != 0) return;
        // The neutral button has no listener and leaves show_rate_dialog untouched, so the dialog
        // returns at the next multiple of 7. The positive and negative buttons both switch it off.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogTheme)
                .setMessage(R.string.rate_dialog_message)
                .setTitle(R.string.rate_dialog_title)
                .setNeutralButton(R.string.rate_dialog_neutral_btn, null)
                .setPositiveButton(R.string.rate_dialog_positive_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String appPackageName = context.getPackageName();
                        // Tries the store app's own URI first. If no activity handles it, the
                        // ActivityNotFoundException leads to the store's web page instead. The
                        // fallback launch has no guard of its own.
                        try {
                            context.startActivity(
                                    new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + appPackageName)
                                    )
                            );
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(
                                    new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
                                    )
                            );
                        }
                        // Reached only when one of the two launches returned without throwing, so
                        // a user who chose to rate is not asked again.
                        putShowRateDialog(context, false);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_negative_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        putShowRateDialog(context, false);
                    }
                })
                .show();
    }

    /**
     * Builds a new Retrofit client on every call, using the stored API endpoint as base URL. The
     * user agent, Firebase token, user id and auth signature go to getWidgetsToken; the id and
     * signature are null when no credentials are stored. WidgetsTokenCallback handles the reply
     * asynchronously, with the same context.
     */
    public static void requestWidgetsToken(Context context) {
        if (context == null) return;
        Retrofit.Builder ret = new Retrofit.Builder();
        ret.baseUrl(getApiEndpoint(context));
        ret.addConverterFactory(GsonConverterFactory.create());
        ret.build().create(TorriTraApi.class)
                .getWidgetsToken(
                        UiUtils.INSTANCE.getUserAgent(),
                        getFirebaseInstanceToken(),
                        getUserId(context),
                        getAuthSignature(context)
                )
                .enqueue(new WidgetsTokenCallback(context));
    }

    /**
     * Fetches the token synchronously. Both requestWidgetsToken and getDeviceId use it.
     */
    public static String getFirebaseInstanceToken() {
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        return instanceId.getToken();
    }

    /**
     * Removes the chosen platform and its RTMP link from the settings file in one edit;
     * setPlatform calls this for a null or empty platform.
     */
    public static void clearBroadcastOutput(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    SharedPreferences.Editor removedPlatform = editor.remove("broadcast_output_platform");
                    if (removedPlatform != null) {
                        SharedPreferences.Editor removedLink = removedPlatform.remove("broadcast_output_rtmp_link");
                        if (removedLink != null) {
                            removedLink.apply();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stored as text because getAudioSource parses it back with Integer.parseInt; for example 1 is
     * saved as "1".
     */
    public static void setAudioSource(Context context, int source) {
        if (context == null) {
            return;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }
        String key = resources.getString(R.string.pref_stream_audio_source_key);
        if (key == null) {
            return;
        }
        context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .edit()
                .putString(key, String.valueOf(source))
                .apply();
    }

    /**
     * Null or empty values are ignored, so getExpectedFramerate keeps returning the previous value
     * or its default.
     */
    public static void setExpectedFramerate(Context context, String fps) {
        if (context == null) {
            return;
        }
        if (fps == null || fps.length() == 0) {
            return;
        }
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE)
                .edit()
                .putString("broadcast_output_expected_framerate", fps)
                .apply();
    }

    /**
     * Writes all three credential keys in one edit so hasUserCredentials sees them together. An
     * empty map leaves existing credentials untouched. Any exception while writing shows an error
     * toast instead of propagating.
     */
    public static void saveUserInfo(Context context, Map<String, String> info) {
        if (context == null) {
            return;
        }
        if (info.isEmpty()) {
            return;
        }
        try {
            context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE)
                    .edit()
                    .putString("user_id", info.get("user_id"))
                    .putString("private_key", info.get("private_key"))
                    .putString("service_id", info.get("service_id"))
                    .apply();
        } catch (Exception e) {
            ToastHelper.showToast(context, R.string.error_try_again);
        }
    }

    /**
     * A value is written only when the route provides it and it differs from what is stored, and
     * endpoints get a trailing slash first. All changes go out in the single apply at the end, so
     * a route with nothing new changes nothing.
     */
    public static void saveEndpoints(Context context, Route route) {
        if (context != null) {
            SharedPreferences prefs =
                    context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                String endpointApi = route.getEndpoint_api();
                if (endpointApi != null && endpointApi.length() != 0
                        && !Objects.equals(route.getEndpoint_api(), getApiEndpoint(context))) {
                    editor.putString(
                            "endpoint_api",
                            withTrailingSlash(route.getEndpoint_api())
                    );
                }
                String endpointWidgetApi = route.getEndpoint_widget_api();
                if (endpointWidgetApi != null && endpointWidgetApi.length() != 0
                        && !Objects.equals(route.getEndpoint_widget_api(), getWidgetEndpoint(context))) {
                    editor.putString(
                            "endpoint_widget_api",
                            withTrailingSlash(route.getEndpoint_widget_api())
                    );
                }
                // A null ask_for_review keeps the stored flag. Otherwise the route's value
                // replaces it, which turns showRateDialogIfNeeded on or off.
                if (route.getAsk_for_review() != null && !Objects.equals(route.getAsk_for_review(),
                        Boolean.valueOf(prefs.getBoolean("ask_for_review", false)))) {
                    editor.putBoolean(
                            "ask_for_review",
                            route.getAsk_for_review()
                    );
                }
                editor.apply();
            }
        }
    }

    /**
     * Only non-null fields overwrite stored profile values, so a partial UserData keeps the older
     * ones. commit writes synchronously, so the values are stored before the avatar reload below
     * starts.
     */
    @SuppressLint("ApplySharedPref")
    public static void saveUserData(Context context, UserData data) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit();
        if (data.getAvatarUrl() != null) {
            editor.putString("user_avatar_url", data.getAvatarUrl());
        }
        if (data.getUserName() != null) {
            editor.putString("user_username", data.getUserName());
        }
        if (data.getName() != null) {
            editor.putString("user_name", data.getName());
        }
        if (data.getEmail() != null) {
            editor.putString("user_email", data.getEmail());
        }
        editor.commit();

        // Drops Picasso's cached copy of avatar.png in the private "assets" directory, then loads
        // the avatar URL into an AvatarTarget built on the same context.
        File assetsDir = context.getDir("assets", Context.MODE_PRIVATE);
        File avatarFile = new File(assetsDir, "avatar.png");
        Picasso.with(context).invalidate(avatarFile);
        Picasso.with(context).load(data.getAvatarUrl()).into(new AvatarTarget(context));
    }

    /**
     * Writes the flag read by isInvalidGoogleServicesDialogShown; a null context does nothing.
     */
    public static void setInvalidGoogleServicesDialogShown(Context context, boolean state) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    SharedPreferences.Editor updated = editor.putBoolean("show_invalid_google_services_dialog", state);
                    if (updated != null) {
                        updated.apply();
                    }
                }
            }
        }
    }

    /**
     * Subscribes to or unsubscribes from the Firebase Cloud Messaging topic "news". Nothing is
     * stored locally, so no method here can report the current state.
     */
    public static void setNewsSubscription(boolean isSubscribed) {
        if (isSubscribed) {
            FirebaseMessaging.getInstance().subscribeToTopic("news");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
        }
    }

    /**
     * While pref_thumbnail_set_default_key is false, passes null to setThumbnailImage, which
     * deletes any stored thumbnail file and removes its key. The flag is not set here, so every
     * call repeats this until something else stores true.
     */
    public static void ensureDefaultThumbnail(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences thumbPref =
                context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE);
        if (thumbPref != null && !thumbPref.getBoolean(
                "pref_thumbnail_set_default_key",
                false
        )) {
            setThumbnailImage(context, null);
        }
    }

    /**
     * Stored as an int, to match the getInt read in getChatBackgroundColor.
     */
    public static void setChatBackgroundColor(Context context, int color) {
        if (context == null) {
            return;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }
        String key = resources.getString(R.string.pref_stream_chat_bg_color_key);
        if (key == null) {
            return;
        }
        context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .edit()
                .putInt(key, color)
                .apply();
    }

    /**
     * Null or empty values are ignored, so getMaxBitrate keeps the previous value or its default.
     */
    public static void setMaxBitrate(Context context, String bitrate) {
        if (context == null) {
            return;
        }
        if (bitrate == null || bitrate.length() == 0) {
            return;
        }
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE)
                .edit()
                .putString("broadcast_output_max_bitrate", bitrate)
                .apply();
    }

    /**
     * Writes the flag read by isStreamAudioMuted, whose default is muted.
     */
    public static void setStreamAudioMute(Context context, boolean state) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    SharedPreferences.Editor updated = editor.putBoolean("stream_audio_mute", state);
                    if (updated != null) {
                        updated.apply();
                    }
                }
            }
        }
    }

    /**
     * Clears the user's session but keeps the broadcast output settings.
     */
    @SuppressLint("ApplySharedPref")
    public static void clearUserData(Context context) {
        // Cookies are removed before the null check, so they are cleared even for a null context;
        // flush then writes the removal to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE);
        // Output settings are read before the clear so they can be written back. Missing values
        // take the getters' defaults, so after this method the bitrate and frame rate keys always
        // exist.
        String outputResolution =
                prefs.getString("broadcast_output_resolution", "");
        String outputBitrate =
                prefs.getString(
                        "broadcast_output_max_bitrate",
                        "1500"
                );
        String outputFramerate =
                prefs.getString(
                        "broadcast_output_expected_framerate",
                        "30"
                );
        // commit clears the whole file synchronously, including credentials, endpoints, widget ids
        // and the opening counter, before the saved output settings are written back.
        // getApiEndpoint then returns its default again.
        prefs.edit().clear().commit();
        prefs.edit()
                .putString("broadcast_output_resolution", outputResolution)
                .putString("broadcast_output_max_bitrate", outputBitrate)
                .putString("broadcast_output_expected_framerate", outputFramerate)
                .apply();
        // In the settings file only the donate page keys are removed. The platform stays, so
        // getStreamPlatformSettings below can still find the platform whose settings it clears.
        context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .edit()
                .remove(context.getString(R.string.pref_stream_donate_page_title_key))
                .remove(context.getString(R.string.pref_stream_donate_page_link_key))
                .remove(context.getString(R.string.pref_stream_donate_page_copy_link_switch_key))
                .apply();
        // Deletes the avatar file used by saveUserData's reload; the result of delete is not
        // checked.
        File assetsDir = context.getDir("assets", Context.MODE_PRIVATE);
        File avatarFile = new File(assetsDir, "avatar.png");
        avatarFile.delete();
        StreamSettings platformSettings = getStreamPlatformSettings(context);
        if (platformSettings != null) {
            platformSettings.clearPreferences(context);
        }
        OverlaysManager.restoreOverlays(context);
    }

    /**
     * Null or empty values are ignored, so getResolution keeps the previous value or the empty
     * default.
     */
    public static void setResolution(Context context, String resolution) {
        if (context == null) {
            return;
        }
        if (resolution == null || resolution.length() == 0) {
            return;
        }
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE)
                .edit()
                .putString("broadcast_output_resolution", resolution)
                .apply();
    }

    /**
     * Stored as text, so "128" parses to 128. The default 128 applies for a null context,
     * resources or key and when nothing is stored; non-numeric text throws NumberFormatException.
     */
    public static int getAudioBitrate(Context context) {
        int defValue = 128;
        if (context == null) {
            return defValue;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return defValue;
        }
        String key = resources.getString(R.string.pref_stream_audio_bitrate_key);
        if (key == null) {
            return defValue;
        }
        String bitrate = context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .getString(key, String.valueOf(defValue));
        if (bitrate != null) {
            return Integer.parseInt(bitrate);
        }
        return defValue;
    }

    @SuppressLint("ApplySharedPref")
    public static void setPlatform(Context context, String platform) {
        // A null or empty platform clears the platform and RTMP link instead of being stored.
        if (platform == null || platform.length() == 0) {
            clearBroadcastOutput(context);
            return;
        }
        if (context == null) {
            return;
        }
        SharedPreferences prefs =
                context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor updated = editor.putString("broadcast_output_platform", platform);
                if (updated != null) {
                    // commit writes synchronously, unlike the apply used by most setters here. The
                    // string must match a case in getStreamPlatformSettings exactly for a settings
                    // object to be found.
                    updated.commit();
                }
            }
        }
    }

    /**
     * Same text-to-int lookup as getAudioBitrate, with 44100 as the default.
     */
    public static int getAudioSampleRate(Context context) {
        int defValue = 44100;
        if (context == null) {
            return defValue;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return defValue;
        }
        String key = resources.getString(R.string.pref_stream_audio_sample_rate_key);
        if (key == null) {
            return defValue;
        }
        String sampleRate =
                context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                        .getString(key, String.valueOf(defValue));
        if (sampleRate != null) {
            return Integer.parseInt(sampleRate);
        }
        return defValue;
    }

    /**
     * Stores the thumbnail path, deleting the previously stored file when it changes.
     */
    public static void setThumbnailImage(Context context, String name) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs =
                context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE);
        if (prefs != null) {
            String prevThumb = prefs.getString(
                    "broadcast_thumbnail_image", null
            );
            // Storing the same path again returns early, so the current file is not deleted.
            // Passing null when nothing is stored also returns here.
            if (Objects.equals(prevThumb, name)) {
                return;
            }
            // The old file is deleted before the new path is saved, even when the new name is null
            // or empty. Changing from a.png to b.png deletes a.png and stores b.png.
            if (prevThumb != null && prevThumb.length() != 0) {
                File prevFile = new File(prevThumb);
                if (prevFile.exists()) {
                    prevFile.delete();
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            // An empty name counts as null: the key is removed, so getThumbnailImage returns null.
            if (name == null || name.length() == 0) {
                editor.remove("broadcast_thumbnail_image");
            } else {
                editor.putString("broadcast_thumbnail_image", name);
            }
            editor.apply();
        }
    }

    /**
     * Reads the text written by setAudioSource; 0 when nothing is stored or the context, resources
     * or key is null.
     */
    public static int getAudioSource(Context context) {
        int defValue = 0;
        if (context == null) {
            return defValue;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return defValue;
        }
        String key = resources.getString(R.string.pref_stream_audio_source_key);
        if (key == null) {
            return defValue;
        }
        String source =
                context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                        .getString(key, String.valueOf(defValue));
        if (source != null) {
            return Integer.parseInt(source);
        }
        return defValue;
    }

    /**
     * Stores the waiting scene path, deleting the previously stored file when it changes.
     */
    public static void setWaitingScene(Context context, String name) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "ru.torritra.pref.USER_INFO",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            String prevScene = prefs.getString(
                    "broadcast_waiting_scene", null
            );
            // Same steps as setThumbnailImage, but in the user info file. The clear in
            // clearUserData therefore drops this path without deleting the file.
            if (Objects.equals(prevScene, name)) {
                return;
            }
            if (prevScene != null && prevScene.length() != 0) {
                File prevSceneFile = new File(prevScene);
                if (prevSceneFile.exists()) {
                    prevSceneFile.delete();
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (name == null || name.length() == 0) {
                editor.remove("broadcast_waiting_scene");
            } else {
                editor.putString("broadcast_waiting_scene", name);
            }
            editor.apply();
        }
    }

    /**
     * Returns the URL last stored by saveUserData, or null.
     */
    public static String getAvatarUrl(Context context) {
        String url = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                url = prefs.getString("user_avatar_url", null);
            }
        }
        return url;
    }

    /**
     * Null or empty values are ignored, so this method can replace a stored goal widget id but
     * never clear it.
     */
    public static void setGoalWidgetIdValue(Context context, String value) {
        if (context == null) {
            return;
        }
        if (value == null || value.length() == 0) {
            return;
        }
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE)
                .edit()
                .putString("goal_widget_id", value)
                .apply();
    }

    public static int getChatBackgroundColor(Context context) {
        // This parsed color is the result for a null context, resources or key and when nothing is
        // stored. An IllegalArgumentException while reading is caught and also gives this value.
        int blackRGB = Color.parseColor("#80000000");
        if (context != null) {
            try {
                Resources resources = context.getResources();
                if (resources != null) {
                    String key = resources.getString(R.string.pref_stream_chat_bg_color_key);
                    if (key != null) {
                        return context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                                .getInt(key, blackRGB);
                    }
                }
            } catch (IllegalArgumentException ex) {
            }
        }
        return blackRGB;
    }

    /**
     * Null or empty values are ignored, so getWidgetId keeps returning the earlier id or null.
     */
    public static void setWidgetIdValue(Context context, String value) {
        if (context == null) {
            return;
        }
        if (value == null || value.length() == 0) {
            return;
        }
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE)
                .edit()
                .putString("widget_id", value)
                .apply();
    }

    public static int getChatTextColor(Context context) {
        // The color is stored as text and parsed on every call. Text that Color.parseColor rejects
        // throws IllegalArgumentException, which is caught, so a bad value gives the parsed white
        // instead of an error.
        String whiteRGB = "#ffffffff";
        try {
            if (context == null) return Color.parseColor(whiteRGB);
            Resources resources = context.getResources();
            if (resources == null) return Color.parseColor(whiteRGB);
            String key = resources.getString(R.string.pref_stream_chat_text_color_key);
            if (key == null) return Color.parseColor(whiteRGB);
            return Color.parseColor(
                    context.getSharedPreferences(
                            "ru.torritra.torritra_preferences",
                            Context.MODE_PRIVATE
                    ).getString(key, whiteRGB)
            );
        } catch (IllegalArgumentException ex) {
            return Color.parseColor(whiteRGB);
        }
    }

    /**
     * Returns the stored device id and refreshes it with the current Firebase token.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            SharedPreferences prefs =
                    context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE);
            if (prefs != null) {
                // On the first call the current Firebase token becomes the device id and is
                // returned.
                if (!prefs.contains("device-id")) {
                    deviceId = getFirebaseInstanceToken();
                    prefs.edit().putString("device-id", deviceId).apply();
                } else {
                    // Later calls return the stored id and then overwrite it if the current token
                    // differs. The call that sees the change still returns the old id; the new one
                    // is returned from the next call on. Any failure while fetching the token is
                    // swallowed and the stored id stays.
                    deviceId = prefs.getString("device-id", null);
                    try {
                        if (!Objects.equals(getFirebaseInstanceToken(), deviceId)) {
                            prefs.edit().putString("device-id", getFirebaseInstanceToken())
                                    .apply();
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }
        return deviceId;
    }

    public static String getDonatePageText(Context context) {
        String title = "";
        if (context != null) {
            SharedPreferences prefs =
                    context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Unlike most getters here, getResources is used without a null check.
                String titleKey = context.getResources().getString(R.string.pref_stream_donate_page_title_key);
                String titleDefault = context.getResources().getString(R.string.pref_stream_donate_page_title_default);
                String linkKey = context.getResources().getString(R.string.pref_stream_donate_page_link_key);
                String link = prefs.getString(linkKey, "");
                // Returns an empty string unless a link is stored. With the title "Support" and
                // the link "L" the result is "\nSupport L"; with no stored title the default title
                // resource is used.
                if (link != null && link.length() != 0) {
                    String text = "\n" + prefs.getString(titleKey, titleDefault);
                    title = text + " " + link;
                }
            }
        }
        return title;
    }

    /**
     * Falls back to the built-in default when the context is null or nothing is stored, which
     * includes the time after clearUserData. requestWidgetsToken uses this value as Retrofit's
     * base URL.
     */
    public static String getApiEndpoint(Context context) {
        String url = "https://mobapi.service.example/";
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                String stored = prefs.getString("endpoint_api", "https://mobapi.service.example/");
                if (stored != null) {
                    url = stored;
                }
            }
        }
        return url;
    }

    /**
     * Same lookup as getApiEndpoint for the widget endpoint; saveEndpoints compares incoming
     * values with it.
     */
    public static String getWidgetEndpoint(Context context) {
        String url = "https://widget.service.example/";
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                String stored = prefs.getString("endpoint_widget_api", "https://widget.service.example/");
                if (stored != null) {
                    url = stored;
                }
            }
        }
        return url;
    }

    /**
     * Text default "30", the same default clearUserData uses when it writes the value back.
     */
    public static String getExpectedFramerate(Context context) {
        String framerate = "30";
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                String stored = prefs.getString(
                        "broadcast_output_expected_framerate",
                        "30"
                );
                if (stored != null) {
                    framerate = stored;
                }
            }
        }
        return framerate;
    }

    /**
     * Text default "1500", the same default clearUserData uses when it writes the value back.
     */
    public static String getMaxBitrate(Context context) {
        String bitrate = "1500";
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                String stored = prefs.getString(
                        "broadcast_output_max_bitrate",
                        "1500"
                );
                if (stored != null) {
                    bitrate = stored;
                }
            }
        }
        return bitrate;
    }

    /**
     * Empty string when unset; if nothing was stored, clearUserData writes the key back as empty.
     */
    public static String getResolution(Context context) {
        String resolution = "";
        if (context != null) {
            SharedPreferences prefs =
                    context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE);
            if (prefs != null) {
                String stored =
                        prefs.getString("broadcast_output_resolution", "");
                if (stored != null) {
                    resolution = stored;
                }
            }
        }
        return resolution;
    }

    /**
     * One of the two values hashed by getAuthSignature; null when not stored.
     */
    public static String getPrivateKey(Context context) {
        String key = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                key = prefs.getString("private_key", null);
            }
        }
        return key;
    }

    /**
     * @return null if the stream platform is not implemented
     */
    public static StreamSettings getStreamPlatformSettings(Context context) {
        // Matching is exact and case-sensitive against the string stored by setPlatform; any other
        // string, or none, yields null.
        String platform = getPlatform(context);
        if (platform == null) {
            return null;
        }
        switch (platform) {
            case "Twitch":
                return TwitchSettings.INSTANCE;
            case "RTMP Server":
                return RtmpStorage.INSTANCE;
            case "Facebook":
                return FacebookSettings.INSTANCE;
            case "Youtube":
                return YoutubeSettings.INSTANCE;
            case "WASD.TV":
                return WasdTvSettings.INSTANCE;
            default:
                return null;
        }
    }

    /**
     * The third key checked by hasUserCredentials; it is not part of the auth signature.
     */
    public static String getServiceId(Context context) {
        String serviceId = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                serviceId = prefs.getString("service_id", null);
            }
        }
        return serviceId;
    }

    /**
     * Inverts the start-immediately switch. The result is false only when the switch is stored as
     * true; a null context, resources or key, or an unset switch, gives true.
     */
    public static boolean isStartStreamDeferred(Context context) {
        if (context == null) {
            return true;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return true;
        }
        String key = resources.getString(R.string.pref_start_stream_immediately_key);
        if (key == null) {
            return true;
        }
        return !context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /**
     * Defaults to muted, both for a null context and when setStreamAudioMute has never been
     * called.
     */
    public static boolean isStreamAudioMuted(Context context) {
        boolean isMuted = true;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                isMuted = prefs.getBoolean("stream_audio_mute", true);
            }
        }
        return isMuted;
    }

    /**
     * Read from the settings file, not the user info file, so the value survives clearUserData's
     * clear.
     */
    public static String getPlatform(Context context) {
        String platform = null;
        if (context != null) {
            SharedPreferences pref =
                    context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE);
            if (pref != null) {
                platform = pref.getString("broadcast_output_platform", null);
            }
        }
        return platform;
    }

    /**
     * Path written by setThumbnailImage; null when it was removed or never set.
     */
    public static String getThumbnailImage(Context context) {
        String image = null;
        if (context != null) {
            SharedPreferences prefs =
                    context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE);
            if (prefs != null) {
                image = prefs.getString("broadcast_thumbnail_image", null);
            }
        }
        return image;
    }

    /**
     * Sent by requestWidgetsToken and hashed into getAuthSignature; null when not stored.
     */
    public static String getUserId(Context context) {
        String id = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                id = prefs.getString("user_id", null);
            }
        }
        return id;
    }

    /**
     * saveUserData writes this from UserData.getUserName under user_username, a different key from
     * getUserName's.
     */
    public static String getUserUsername(Context context) {
        String username = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                username = prefs.getString("user_username", null);
            }
        }
        return username;
    }

    /**
     * saveUserData writes this from UserData.getName under user_name; it is not the user_username
     * value.
     */
    public static String getUserName(Context context) {
        String name = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ru.torritra.pref.USER_INFO",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                name = prefs.getString("user_name", null);
            }
        }
        return name;
    }
}
