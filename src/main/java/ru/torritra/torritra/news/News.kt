/*
 * Gson model of one news item, filled only from exposed fields under the given JSON names, with
 * images each holding a large-image URL.
 */
package ru.torritra.torritra.news

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class News
{
	@Expose
	@SerializedName("title")
	val title: String? = null
	@Expose
	@SerializedName("description")
	val description: String? = null
	@Expose
	@SerializedName("date")
	val date: String? = null
	@Expose
	@SerializedName("link")
	val link: String? = null
	@Expose
	@SerializedName("images")
	val images: List<Image>? = null

	// Text of date before its first colon; date must not be null.
	val shortDate: String
		get() = date!!.substring(0, date.indexOf(":"))

	inner class Image
	{
		@Expose
		@SerializedName("big")
		val bigUrl: String? = null
	}
}
