/*
 * Builds the address of the live-comments event stream for one live video on Facebook's streaming
 * graph, authorized with the live token held by FacebookLiveApi.
 */
package ru.torritra.torritra.live.platforms.facebook

import java.net.URLEncoder

/**
 * Addresses of the Facebook live-comments stream (server-sent events).
 */
object FacebookLiveComments {
    private const val STREAMING_GRAPH = "https://streaming-graph.facebook.com/"

    /**
     * The token and the field list are URL-encoded as UTF-8, so the braces and comma of
     * from{name},message stay one query value; a null token is sent as an empty access_token.
     */
    fun buildUrl(liveVideoId: String): String =
        STREAMING_GRAPH + liveVideoId + "/live_comments?access_token=" +
                URLEncoder.encode(FacebookLiveApi.liveToken.orEmpty(), "UTF-8") +
                "&comment_rate=one_per_two_seconds&fields=" + URLEncoder.encode("from{name},message", "UTF-8")
}
