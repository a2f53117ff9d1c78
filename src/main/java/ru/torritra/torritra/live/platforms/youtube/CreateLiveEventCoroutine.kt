/*
 * Connects to YouTube by building a client and storing it in YoutubeManager. It then creates a new
 * broadcast when no broadcast ID is saved, or binds to the saved one, and finally saves the
 * ingestion address.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import ru.torritra.torritra.R
import ru.torritra.torritra.live.settings.data.YoutubeSettings

internal suspend fun createLiveEventCoroutine(context: Context, categoryId: String?) {
    val youtubeManager = YoutubeManager.instance
    youtubeManager.statusListener?.onStatusMessage(R.string.msg_youtube_try_to_connect)
    // A null builder or client ends the attempt without any further status message.
    val builder = youtubeManager.createYouTubeBuilder(context) ?: return
    val builtTube = builder.build() ?: return
    youtubeManager.youTubeClient = builtTube
    val broadcastId = YoutubeSettings.instance.readBroadcastId(context)
    val tube = YoutubeManager.instance.getYouTube() ?: return
    if (broadcastId.isNullOrEmpty()) {
        YoutubeManager.instance.startStreamAsync(context, tube, categoryId)
    } else {
        YoutubeManager.instance.bindBroadcastStream(context, tube, broadcastId)
    }
    YoutubeManager.instance.saveIngestionAddress(context, tube)
}
