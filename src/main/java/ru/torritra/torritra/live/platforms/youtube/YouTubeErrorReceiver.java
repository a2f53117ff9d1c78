/*
 * Turns YouTube error broadcasts into calls on a YouTubeEventListener. registerReceivers
 * subscribes this receiver to the five error actions plus the Google Play services
 * UNPACKING_REDIRECT action. onReceive routes each delivered intent by its action to one listener
 * method, and unregisterReceivers removes every subscription at once. Static getters, mirrored by
 * the actions singleton, return prebuilt intents carrying the five error actions for senders to
 * broadcast.
 */
package ru.torritra.torritra.live.platforms.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class YouTubeErrorReceiver extends BroadcastReceiver {

    private final YouTubeEventListener listener;
    /**
     * Each getter hands back this same instance on every call.
     */
    private static final Intent signErrorIntent = new Intent("TORRITRA_YOUTUBE_SIGN_ERROR");
    private static final Intent errorIntent = new Intent("TORRITRA_YOUTUBE_ERROR");
    private static final Intent fatalErrorIntent = new Intent("TORRITRA_YOUTUBE_FATAL_ERROR");
    private static final Intent featuresErrorIntent = new Intent("TORRITRA_YOUTUBE_FEATURES_ERROR");
    private static final Intent permissionBlockedIntent = new Intent("TORRITRA_YOUTUBE_LIVE_PERMISSION_BLOCKED_ERROR");

    public YouTubeErrorReceiver(YouTubeEventListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * A null context registers nothing. Six separate registerReceiver calls share this receiver,
     * so unregisterReceivers needs only one call to remove them all.
     */
    public void registerReceivers(Context context) {
        if (context != null) {
            registerLocalAction(context, "TORRITRA_YOUTUBE_ERROR");
        }
        if (context != null) {
            registerLocalAction(context, "TORRITRA_YOUTUBE_SIGN_ERROR");
        }
        if (context != null) {
            registerLocalAction(context, "TORRITRA_YOUTUBE_FATAL_ERROR");
        }
        if (context != null) {
            registerLocalAction(context, "TORRITRA_YOUTUBE_FEATURES_ERROR");
        }
        if (context != null) {
            registerLocalAction(context, "TORRITRA_YOUTUBE_LIVE_PERMISSION_BLOCKED_ERROR");
        }
        if (context != null) {
            registerLocalAction(context, "com.google.android.gms.ui.UNPACKING_REDIRECT");
        }
    }

    private void registerLocalAction(Context context, String action) {
        IntentFilter filter = new IntentFilter(action);
        // On Android 13 (API 33) and later the receiver is registered as not exported, so only
        // this app can deliver to it; earlier versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregisterReceivers(Context context) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is swallowed so repeated or early calls do not crash.
        try {
            if (context != null) {
                context.unregisterReceiver(this);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the five error actions reach the listener; any other action, including the Play
        // services one registered above, results in no call.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "TORRITRA_YOUTUBE_SIGN_ERROR":
                    listener.onSignError(intent);
                    break;
                case "TORRITRA_YOUTUBE_ERROR":
                    listener.onError(intent);
                    break;
                case "TORRITRA_YOUTUBE_LIVE_PERMISSION_BLOCKED_ERROR":
                    listener.onPermissionBlocked(intent);
                    break;
                case "TORRITRA_YOUTUBE_FEATURES_ERROR":
                    listener.onFeaturesError(intent);
                    break;
                case "TORRITRA_YOUTUBE_FATAL_ERROR":
                    listener.onFatalError(intent);
                    break;
            }
        }
    }

    public static Intent getSignErrorIntent() {
        return signErrorIntent;
    }

    public static Intent getErrorIntent() {
        return errorIntent;
    }

    public static Intent getFatalErrorIntent() {
        return fatalErrorIntent;
    }

    public static Intent getFeaturesErrorIntent() {
        return featuresErrorIntent;
    }

    public static Intent getPermissionBlockedIntent() {
        return permissionBlockedIntent;
    }

    /**
     * Singleton whose methods return the same static intents as the getters above; the private
     * constructor keeps it the only instance.
     */
    public static final Actions actions = new Actions();

    public static final class Actions {

        private Actions() {
        }

        public Intent getSignErrorIntent() {
            return YouTubeErrorReceiver.getSignErrorIntent();
        }

        public Intent getErrorIntent() {
            return YouTubeErrorReceiver.getErrorIntent();
        }

        public Intent getFatalErrorIntent() {
            return YouTubeErrorReceiver.getFatalErrorIntent();
        }

        public Intent getFeaturesErrorIntent() {
            return YouTubeErrorReceiver.getFeaturesErrorIntent();
        }

        public Intent getPermissionBlockedIntent() {
            return YouTubeErrorReceiver.getPermissionBlockedIntent();
        }
    }

}
