/*
 * Fetches one live broadcast by id, copies its title, chat id, channel id and description into
 * YoutubeSettings, and then writes it back with fixed content settings and the stored latency
 * preference. After the broadcast update, it lists the same id as a video only to save the channel
 * title. It then passes the updated broadcast to YoutubeManager.updateLiveStream. Every execute()
 * call blocks the calling thread.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import com.google.api.services.youtube.YouTube
import ru.torritra.torritra.live.settings.data.YoutubeSettings

/*
    Coroutine for updating broadcast
*/

internal suspend fun updateBroadcastCoroutine(tube: YouTube, broadcastId: String, context: Context) {
    val request = tube.liveBroadcasts().list(listOf("snippet", "contentDetails", "status"))
    request.id = listOf(broadcastId)
    val response = request.execute()
    // If there are zero or several matches, the function does nothing, so neither the settings nor
    // the live stream are touched.
    if (response.items?.size == 1) {
        val broadcast = response.items[0]
        broadcast.snippet.apply {
            YoutubeSettings.instance.setTitle(context, title)
            YoutubeSettings.instance.setLivechatId(context, liveChatId)
            // Save channel id
            YoutubeSettings.instance.setChannelId(context, channelId)
            // Save description
            if (!description.orEmpty().contains(YoutubeSettings.instance.getBrandingSign(context))) {
                YoutubeSettings.instance.setDescription(context, description)

                description += ("\n\n" + YoutubeSettings.instance.getBrandingSign(context))
            } else {
                YoutubeSettings.instance.setDescription(
                    context, description.orEmpty().replace(
                        YoutubeSettings.instance.getBrandingSign(context).trim(), ""
                    )
                )
            }
        }
        // The monitor stream is switched off only while the lifecycle status is created or ready.
        // In any other state it keeps its current setting.
        if (broadcast.status.lifeCycleStatus == "created" || broadcast.status.lifeCycleStatus == "ready") {
            broadcast.contentDetails.monitorStream.enableMonitorStream = false
        }
        broadcast.contentDetails.apply {
            latencyPreference =
                YoutubeSettings.instance.getLatencyPreference(context)
            // Only the exact string low turns low latency on. Any other stored preference leaves
            // it off.
            enableLowLatency = latencyPreference == "low"
            enableAutoStart = true
            enableDvr = true
            recordFromStart = true
            enableEmbed = true
        }
        val update = tube.liveBroadcasts().update(listOf("id", "snippet", "contentDetails", "status"), broadcast)
        update.disableGZipContent = true
        val broadcastRes = update.execute()
        // Get channel title
        // Videos list request
        val videoRequest = tube.videos().list(listOf("snippet"))
        videoRequest.id = listOf(broadcastId)
        videoRequest.disableGZipContent = true
        val videoResponse = videoRequest.execute()
        if (videoResponse.items?.size == 1) {
            val video = videoResponse.items[0]
            YoutubeSettings.instance
                .setChannelName(context, video.snippet.channelTitle)
        }
        YoutubeManager.updateLiveStream(context, tube, broadcastRes)
    }
}
