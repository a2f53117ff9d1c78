/*
 * Rebinds the stored YouTube broadcast to its stream through YoutubeManager. It returns quietly
 * when there is no YouTube client, no context or no stored broadcast id.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import ru.torritra.torritra.live.settings.data.YoutubeSettings

/**
 * Sends the stored broadcast again with the given category (after livePermissionBlocked).
 */
internal suspend fun syncBroadcastCoroutine(context: Context?, categoryId: String) {
    val broadcastId = YoutubeSettings.instance.readBroadcastId(context)
    val tube = YoutubeManager.instance.getYouTube() ?: return
    if (context == null || broadcastId.isNullOrEmpty()) return
    YoutubeManager.instance.bindBroadcastStream(context, tube, broadcastId)
}
