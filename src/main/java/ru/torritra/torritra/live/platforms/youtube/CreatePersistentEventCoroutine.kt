/*
 * Looks up the persistent event. If it has a broadcast ID, the stream is updated with the given
 * key and the ingestion address is saved. Otherwise error broadcasts and a failure status are
 * sent.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import ru.torritra.torritra.R
import ru.torritra.torritra.camera.StreamBroadcastReceiver

internal suspend fun createPersistentEventCoroutine(context: Context, streamKey: String) {
    val youtubeManager = YoutubeManager.instance
    val remoteBroadcast = youtubeManager.getPersistentEvent(context)
    val id = remoteBroadcast?.broadcastId

    // A missing event and an empty ID are both treated as failure.
    if(id.isNullOrEmpty()) {
        context.sendBroadcast(YouTubeErrorReceiver.actions.errorIntent)
        context.sendBroadcast(StreamBroadcastReceiver(null).error)
        YoutubeManager.instance.statusListener?.onStatusMessage(R.string.msg_youtube_failed)
    } else {
        val tube = YoutubeManager.instance.getYouTube() ?: return
        YoutubeManager.instance.updateStreamAsync(context, tube, id, streamKey)
        YoutubeManager.instance.saveIngestionAddress(context, tube)
    }
}
