/*
 * A preference row whose image and reset button are refreshed on every bind. Each setter stores
 * its value and calls notifyChanged, which makes the list rebind the row. onBindViewHolder then
 * decodes the image from the stored path and shows or hides the reset button.
 */
package ru.torritra.torritra.live.settings

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import ru.torritra.torritra.R

/**
 * A preference row showing an image preview (a file path, or "/android_asset/..." for an asset)
 * and a reset button that calls the ResetListener; the button is hidden without a listener.
 */
class ImageViewPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    private var resetListener: ResetListener? = null
    private var imagePath: String? = null

    init {
        layoutResource = R.layout.preference_image_view
    }

    fun setResetListener(listener: ResetListener?) {
        resetListener = listener
        notifyChanged()
    }

    fun setImagePath(path: String?) {
        imagePath = path
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val image = holder.findViewById(R.id.preference_image_view_image) as ImageView
        val path = imagePath
        val bitmap = when {
            path.isNullOrEmpty() -> null
            // A path like /android_asset/thumb.png opens thumb.png through the AssetManager. Other
            // paths are decoded straight from the file system, and a null or empty path clears the
            // image.
            path.startsWith("/android_asset/") ->
                context.assets.open(path.removePrefix("/android_asset/")).use { BitmapFactory.decodeStream(it) }
            else -> BitmapFactory.decodeFile(path)
        }
        image.setImageBitmap(bitmap)
        val reset = holder.findViewById(R.id.preference_image_view_reset)
        reset.visibility = if (resetListener != null) View.VISIBLE else View.GONE
        // The click handler reads the field at click time rather than capturing the listener at
        // bind time.
        reset.setOnClickListener { resetListener?.onReset() }
    }
}
