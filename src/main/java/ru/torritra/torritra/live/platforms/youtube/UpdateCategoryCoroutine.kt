/*
 * Runs createLiveEventCoroutine with the new category on the IO dispatcher, so that call leaves
 * the caller's dispatcher; a null context does nothing.
 */
package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the go-live chain with the category just set: creates a broadcast or reuses the stored one.
 */
internal suspend fun updateCategoryCoroutine(context: Context?, categoryId: String) {
    if (context == null) return
    withContext(Dispatchers.IO) {
        createLiveEventCoroutine(context, categoryId)
    }
}
