/*
 * Uploads the thumbnail image whose path is stored in AppPreferences to the given video id, and
 * calls ensureDefaultThumbnail after a successful upload. A null path, an empty path or a missing
 * file cancels the supplied scope instead. Any exception from reading or uploading is swallowed.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import com.google.api.client.http.InputStreamContent
import com.google.api.services.youtube.YouTube
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import ru.torritra.torritra.utils.AppPreferences
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

internal suspend fun uploadThumbnailCoroutine(scope: CoroutineScope, context: Context, tube: YouTube, videoId: String) {
    try {
        val image = AppPreferences.getThumbnailImage(context)
        if (image != null && image.isNotEmpty()) {
            val file = File(image)
            if (file.exists()) {
                val content = InputStreamContent(
                    "image/jpeg",
                    BufferedInputStream(FileInputStream(file))
                )
                content.length = file.length()
                val setRequest = tube.thumbnails().set(videoId, content)
                // With direct upload disabled, the client uses the resumable media protocol, and
                // the length set above gives it the total size.
                setRequest.mediaHttpUploader.isDirectUploadEnabled = false
                setRequest.execute()
                AppPreferences.ensureDefaultThumbnail(context)
            } else {
                scope.cancel()
            }
        } else {
            scope.cancel()
        }
    } catch (e: Exception) {
        // Upload failures are ignored
    }
}
