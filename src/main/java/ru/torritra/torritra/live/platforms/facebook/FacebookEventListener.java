/*
 * Callbacks invoked by FacebookErrorReceiver, one per Facebook error action.
 */
package ru.torritra.torritra.live.platforms.facebook;

import android.content.Intent;

public interface FacebookEventListener {
    void onFacebookSignError(Intent intent);

    void onFacebookError(Intent intent);
}
