/*
 * Holds the list of Ingest servers read from the "ingests" key.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose

@Keep
data class TwitchIngestPOJO(@Expose
                            var ingests: List<Ingest>)
