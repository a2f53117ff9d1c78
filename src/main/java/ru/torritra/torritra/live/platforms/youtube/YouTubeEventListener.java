/*
 * Callbacks invoked by YouTubeErrorReceiver, one for each of its five error actions, each
 * receiving the delivered intent.
 */
package ru.torritra.torritra.live.platforms.youtube;

import android.content.Intent;

public interface YouTubeEventListener {
    void onFeaturesError(Intent intent);

    void onError(Intent intent);

    void onSignError(Intent intent);

    void onFatalError(Intent intent);

    void onPermissionBlocked(Intent intent);
}
