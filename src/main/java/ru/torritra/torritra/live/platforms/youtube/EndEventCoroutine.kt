/*
 * Runs the given broadcast transition on the IO dispatcher. It then clears the saved broadcast ID,
 * so the next connect creates a new broadcast.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import com.google.api.services.youtube.YouTube
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.torritra.torritra.live.settings.data.YoutubeSettings

internal fun endEventCoroutine(
    scope: CoroutineScope,
    endLiveEvent: YouTube.LiveBroadcasts.Transition?,
    context: Context
) {
    scope.launch(Dispatchers.IO) {
        endLiveEvent?.disableGZipContent = true
        endLiveEvent?.execute()
        // This also runs when the transition is null. If execute throws, the ID stays saved.
        YoutubeSettings.instance.setBroadcastId(context,  null)
    }
}
