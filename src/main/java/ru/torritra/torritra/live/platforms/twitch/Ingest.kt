/*
 * Describes one ingest server as read from JSON.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * id comes from the "_id" key and urlTemplate from "url_template", while availability and name use
 * their own property names as JSON keys.
 */
@Keep
data class Ingest(
        @field:Expose
        @field:SerializedName("_id")
        var id: Int,
        @field:Expose
        @field:SerializedName("url_template")
        var urlTemplate: String,
        @field:Expose
        var availability: Int,
        @field:Expose
        var name: String)
