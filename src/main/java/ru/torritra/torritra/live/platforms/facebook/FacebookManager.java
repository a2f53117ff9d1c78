/*
 * Ends the Facebook part of a stream session through one shared instance; the whole job is handed
 * to FacebookSettings, which clears the stored live-video data for the given context.
 */
package ru.torritra.torritra.live.platforms.facebook;

import android.content.Context;

import ru.torritra.torritra.live.settings.data.FacebookSettings;

/**
 * The Facebook side of a stream's session.
 */
public final class FacebookManager {
    public static final FacebookManager instance = new FacebookManager();

    private FacebookManager() {
    }

    /**
     * Ends the stream's Facebook session: the live video, its id and its RTMP URL are forgotten,
     * so the next stream creates a new live video. The account and the settings stay.
     */
    public void signOut(Context context) {
        FacebookSettings.instance.clearLiveData(context);
    }
}
