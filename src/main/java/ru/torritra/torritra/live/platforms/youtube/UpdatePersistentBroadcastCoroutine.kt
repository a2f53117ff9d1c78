/*
 * Overwrites a broadcast's title and description from locally stored settings, makes it public and
 * not made for kids, and then copies the same title and description onto the matching video with
 * the given category. Here stored values drive the upload, and only the live chat id, broadcast id
 * and channel name flow back into YoutubeSettings. The sequence ends with
 * YoutubeManager.updateLiveStream and then startStreamUpdate, so periodic updates begin only after
 * both remote writes have returned without throwing.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.Video
import com.google.api.services.youtube.model.VideoSnippet
import ru.torritra.torritra.live.settings.data.YoutubeSettings
import ru.torritra.torritra.utils.AppPreferences

internal suspend fun updatePersistentBroadcastCoroutine(tube: YouTube, broadcastId: String, context: Context, categoryId: String) {
    val request = tube.liveBroadcasts().list(listOf("snippet", "contentDetails", "status"))
    request.id = listOf(broadcastId)
    val response = request.execute()
    if (response.items?.size == 1) {
        val broadcast = response.items[0]
        broadcast.snippet.apply {
            title = YoutubeSettings.instance.getTitle(context)
            // The donate text is appended to the stored description on every call. The branding
            // sign is added after it only if it is not already present, so a newly added sign ends
            // up last.
            description = YoutubeSettings.instance.getDescription(context) + AppPreferences.getDonatePageText(context)
            if (!description.contains(YoutubeSettings.instance.getBrandingSign(context))) {
                description += ("\n\n" + YoutubeSettings.instance.getBrandingSign(context))
            }
            YoutubeSettings.instance.setLivechatId(context, broadcast.snippet.liveChatId)
        }
        broadcast.contentDetails.apply {
            // Here the monitor stream is disabled whatever the lifecycle status is.
            monitorStream.enableMonitorStream = false
            latencyPreference =
                YoutubeSettings.instance.getLatencyPreference(context)
            enableLowLatency = latencyPreference == "low"
            enableAutoStart = true
            enableDvr = true
            enableEmbed = true
        }
        broadcast.status.apply {
            privacyStatus = "public"
            selfDeclaredMadeForKids = false
        }
        val update = tube.liveBroadcasts().update(listOf("id", "snippet", "contentDetails", "status"), broadcast)
        update.disableGZipContent = true
        val broadcastRes = update.execute()
        YoutubeSettings.instance.setBroadcastId(context, broadcastId)
        // Send video request
        val video = Video()
        // The video resource is built fresh. Its title and description come from the locally
        // edited broadcast snippet, not from broadcastRes.
        video.id = broadcastId
        video.snippet = VideoSnippet()
        video.snippet.categoryId = categoryId
        video.snippet.title = broadcast.snippet.title
        video.snippet.description = broadcast.snippet.description
        val videoUpdate = tube.videos().update(listOf("snippet"), video)
        videoUpdate.disableGZipContent = true
        val videoRes = videoUpdate.execute()
        YoutubeSettings.instance.setChannelName(context, videoRes.snippet.channelTitle)
        YoutubeManager.updateLiveStream(context, tube, broadcastRes)
        // Start update info
        YoutubeManager.instance.startStreamUpdate(context, tube, broadcastId)
    }
}
