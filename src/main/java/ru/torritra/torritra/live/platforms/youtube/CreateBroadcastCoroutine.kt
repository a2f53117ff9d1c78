/*
 * Creates a new public YouTube live broadcast from the given title and the saved settings. It then
 * gives the broadcast's video a category, stores the returned IDs and channel data in
 * YoutubeSettings, and hands the broadcast to YoutubeManager for stream creation and updates. Each
 * API call blocks and needs the result of the one before it.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import com.google.api.client.util.DateTime
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.LiveBroadcast
import com.google.api.services.youtube.model.LiveBroadcastContentDetails
import com.google.api.services.youtube.model.LiveBroadcastSnippet
import com.google.api.services.youtube.model.LiveBroadcastStatus
import com.google.api.services.youtube.model.MonitorStreamInfo
import com.google.api.services.youtube.model.Video
import com.google.api.services.youtube.model.VideoSnippet
import ru.torritra.torritra.R
import ru.torritra.torritra.live.settings.data.YoutubeSettings
import ru.torritra.torritra.utils.AppPreferences
import java.util.Date

internal suspend fun createBroadcastCoroutine(
    title: String,
    context: Context,
    tube: YouTube,
    categoryId: String
) {
    val youtubeManager = YoutubeManager.instance
    youtubeManager.statusListener?.onStatusMessage(R.string.msg_youtube_new_event)
    val liveBroadcastSnippet = LiveBroadcastSnippet()
    liveBroadcastSnippet.title = title
    // The description joins the saved description with the donate page text. The branding sign is
    // appended after a blank line only when that text does not already contain it, so it is not
    // added twice.
    liveBroadcastSnippet.description = YoutubeSettings.instance.getDescription(context) + AppPreferences.getDonatePageText(context)
    if (!liveBroadcastSnippet.description.contains(YoutubeSettings.instance.getBrandingSign(context))) {
        liveBroadcastSnippet.description += "\n\n" + YoutubeSettings.instance.getBrandingSign(context)
    }

    // The start is scheduled five seconds ahead. For example, a clock of 1,000,000 ms gives
    // 1,005,000 ms, formatted as RFC 3339.
    liveBroadcastSnippet.scheduledStartTime = DateTime(Date(System.currentTimeMillis() + 5000)).toStringRfc3339()

    val status = LiveBroadcastStatus()
    status.privacyStatus = "public"
    status.selfDeclaredMadeForKids = false
    val liveBroadcast = LiveBroadcast()
    liveBroadcast.kind = "youtube#liveBroadcast"
    liveBroadcast.snippet = liveBroadcastSnippet
    liveBroadcast.status = status
    liveBroadcast.contentDetails = LiveBroadcastContentDetails()
    liveBroadcast.contentDetails.monitorStream = MonitorStreamInfo()
    liveBroadcast.contentDetails.monitorStream.enableMonitorStream = false
    liveBroadcast.contentDetails.latencyPreference = YoutubeSettings.instance.getLatencyPreference(context)
    // Low latency is enabled only when the preference equals "low". Any other value, null
    // included, leaves it false.
    liveBroadcast.contentDetails.enableLowLatency = liveBroadcast.contentDetails.latencyPreference== "low"
    liveBroadcast.contentDetails.enableAutoStart = true
    liveBroadcast.contentDetails.enableEmbed = true

    // The part list names the resource sections that are written and returned. The response
    // snippet is read below for the chat and channel IDs.
    val liveBroadcastInsert = tube.liveBroadcasts().insert(listOf("snippet", "status", "contentDetails"), liveBroadcast)
    liveBroadcastInsert.disableGZipContent = true
    // If this call throws, nothing below runs, so no broadcast ID is saved.
    val newBroadcast = liveBroadcastInsert.execute()

    val newId = newBroadcast.id
    YoutubeSettings.instance.setBroadcastId(context, newId)
    YoutubeSettings.instance.setLivechatId(context, newBroadcast.snippet.liveChatId)
    YoutubeSettings.instance.setChannelId(context, newBroadcast.snippet.channelId)
    val video = Video()
    video.id = newId
    video.snippet = VideoSnippet()
    video.snippet.categoryId = categoryId
    video.snippet.title = title
    video.snippet.description = liveBroadcastSnippet.description
    // The category cannot be set on the broadcast insert, so it is set here on the video that has
    // the broadcast's ID. Title and description are sent again so the written snippet keeps the
    // same text.
    val videoUpdate = tube.videos().update(listOf("snippet"), video)
    videoUpdate.disableGZipContent = true
    val updatedVideo = videoUpdate.execute()
    YoutubeSettings.instance.setChannelName(context, updatedVideo.snippet.channelTitle)

    // The server-returned broadcast is passed on, so its ID is available for the stream step
    // before updates start.
    youtubeManager.createLiveStream(context, tube, newBroadcast)
    youtubeManager.startStreamUpdate(context, tube, newId)
}
