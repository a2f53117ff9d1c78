/*
 * Turns the two Facebook error broadcasts into calls on a FacebookEventListener. A caller
 * registers the receiver with a Context, which subscribes it to both actions. onReceive then
 * routes each incoming intent by its action string to the matching listener method, and
 * unregisterReceivers removes the registration. Static getters, also reachable through the actions
 * singleton, hand out prebuilt intents that carry those same action strings for senders to
 * broadcast.
 */
package ru.torritra.torritra.live.platforms.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class FacebookErrorReceiver extends BroadcastReceiver {

    private final FacebookEventListener listener;
    /**
     * Each getter returns this same instance on every call rather than building a new Intent.
     */
    private static final Intent signErrorIntent = new Intent("TORRITRA_FACEBOOK_SIGN_ERROR");
    private static final Intent errorIntent = new Intent("TORRITRA_FACEBOOK_ERROR");

    public FacebookErrorReceiver(FacebookEventListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * A null context skips registration. Each action gets its own registerReceiver call with this
     * same receiver, so the single unregisterReceiver call later removes both.
     */
    public void registerReceivers(Context context) {
        if (context != null) {
            registerLocalAction(context, "TORRITRA_FACEBOOK_SIGN_ERROR");
        }
        if (context != null) {
            registerLocalAction(context, "TORRITRA_FACEBOOK_ERROR");
        }
    }

    private void registerLocalAction(Context context, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From Android 13 (API 33) the receiver is registered as not exported, so other apps
        // cannot deliver these actions to it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregisterReceivers(Context context) {
        // Android throws IllegalArgumentException for a receiver that is not registered, so
        // calling this twice or before registerReceivers is swallowed instead of crashing.
        try {
            if (context != null) {
                context.unregisterReceiver(this);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no action, or with any action other than the two registered ones, are
        // ignored.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "TORRITRA_FACEBOOK_SIGN_ERROR":
                    listener.onFacebookSignError(intent);
                    break;
                case "TORRITRA_FACEBOOK_ERROR":
                    listener.onFacebookError(intent);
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

    public static final Actions actions = new Actions();

    public static final class Actions {

        private Actions() {
        }

        public Intent getSignErrorIntent() {
            return FacebookErrorReceiver.getSignErrorIntent();
        }

        public Intent getErrorIntent() {
            return FacebookErrorReceiver.getErrorIntent();
        }
    }

}
