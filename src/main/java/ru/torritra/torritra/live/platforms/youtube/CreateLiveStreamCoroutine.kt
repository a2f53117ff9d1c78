/*
 * Creates an RTMP live stream titled after the given broadcast and binds it to that broadcast. It
 * then saves both IDs so later steps can reuse the binding.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.CdnSettings
import com.google.api.services.youtube.model.LiveBroadcast
import com.google.api.services.youtube.model.LiveStream
import com.google.api.services.youtube.model.LiveStreamSnippet
import ru.torritra.torritra.R
import ru.torritra.torritra.live.settings.data.YoutubeSettings
import ru.torritra.torritra.utils.AppPreferences

internal fun createLiveStreamCoroutine(
    liveBroadcast: LiveBroadcast,
    context: Context,
    tube: YouTube
) {
    val liveStreamSnippet = LiveStreamSnippet()
    liveStreamSnippet.title = liveBroadcast.snippet.title
    val stream = LiveStream()
    stream.kind = "youtube#liveStream"
    stream.snippet = liveStreamSnippet
    stream.cdn = CdnSettings()
    stream.cdn.frameRate = YoutubeSettings.instance.getFrameRate(context)
    // A "variable" frame rate forces a "variable" resolution. Any other rate, such as "30fps",
    // takes the resolution from AppPreferences.
    stream.cdn.resolution = if (stream.cdn.frameRate != "variable") AppPreferences.getResolution(context) else "variable"
    stream.cdn.ingestionType = "rtmp"
    val liveStreamInsert = tube.liveStreams().insert(listOf("snippet", "cdn"), stream)
    liveStreamInsert.disableGZipContent = true
    val streamInfo = liveStreamInsert.execute()

    YoutubeManager.instance.statusListener?.onStatusMessage(R.string.msg_youtube_stream_bind_event)

    // Binding must come after the insert because it needs the server-assigned stream ID.
    val liveBroadcastBind = tube.liveBroadcasts().bind(liveBroadcast.id, listOf("id", "contentDetails"))
    liveBroadcastBind.streamId = streamInfo.id
    liveBroadcastBind.disableGZipContent = true
    liveBroadcastBind.execute()

    // The IDs are saved only after the bind succeeds. A failed call throws before this point.
    YoutubeSettings.instance.setBroadcastId(context, liveBroadcast.id)
    YoutubeSettings.instance.setBindStreamId(context, streamInfo.id)
}
