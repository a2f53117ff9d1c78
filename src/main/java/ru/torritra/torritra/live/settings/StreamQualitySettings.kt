/*
 * Holds the streaming quality settings as one process-wide state: the resolutions that fit the
 * device screen, plus the chosen resolution, bitrate and frame rate. loadSettings must run with a
 * non-null context before the resolution list and selection mean anything. It measures the
 * display, builds the list, and picks and saves a default resolution when none is stored, then
 * reads the bitrate and frame rate from AppPreferences. The settings UI reads the paired value and
 * label arrays and writes choices back through the setters, while the getters fall back to fixed
 * defaults for unset or unsupported values.
 */
package ru.torritra.torritra.live.settings

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.WindowManager
import kotlin.math.max
import kotlin.math.min
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.live.settings.data.YoutubeSettings

object StreamQualitySettings {
    private val TAG = this::class.java.simpleName
    private val resolutions = ArrayList<Resolution>()
    private val framerates = intArrayOf(15, 24, 30, 60)
    /**
     * Stays empty until updateBitrateOptions runs, so the bitrate arrays are empty before
     * loadSettings or a setter is called.
     */
    private var bitrates = intArrayOf()
    private var defaultResolution = Resolution(1280, 720, "720p", 1500)
    private var selectedResolution: Resolution? = null
    private var framerate = 0
    private var bitrate = 0

    private fun buildResolutions(maxWidth: Int, maxHeight: Int): List<Resolution> {
        val resolutions = ArrayList<Resolution>()
        // Heights and widths are paired by index and ordered largest first, so the built list is
        // ordered the same way.
        val heights = arrayOf(1440, 1080, 720, 480, 360, 240)
        val widths = arrayOf(2560, 1920, 1280, 854, 640, 426)

        for (index in heights.indices) {
            val height = heights[index]

            // Only the height is checked against the screen.
            if (maxHeight >= height) {
                val width = widths[index]
                // Example for 720p: 1280·720·2·30·0.09/1000 = 4976.64, truncated to 4976, then
                // rounded up to 5000 kbps; 1080p gives 11197 and then 11200.
                val fps = 30
                val bpp = 0.09
                val label = "${height}p"
                // Rounded up to the next multiple of 100 kbps
                val bitrate = (((width * height * 2 * fps * bpp / 1000).toInt() + 99) / 100) * 100

                resolutions.add(Resolution(width, height, label, bitrate))
            }
        }

        return resolutions
    }

    private fun findDefaultResolution(resolutions: List<Resolution>, maxWidth: Int, maxHeight: Int): Resolution? {
        // 720p is preferred; otherwise an entry exactly matching the screen size, otherwise the
        // largest one that fits the screen (null only when none fits).
        var resolution = resolutions.find { it.width == 1280 && it.height == 720 }

        if (resolution == null) {
            resolution = resolutions.find { it.width == maxWidth && it.height == maxHeight }
                ?: resolutions.firstOrNull()
        }

        return resolution
    }

    private fun readResolution(context: Context?) {
        if (context == null) return

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)
        // Taking the longer side as width gives the same result in portrait and landscape; a
        // 1080×2340 screen yields 2340×1080 and the list 1080p down to 240p.
        val widthPixels = max(size.x, size.y)
        val heightPixels = min(size.x, size.y)

        val resolutions = buildResolutions(widthPixels, heightPixels)

        // Clearing first means repeated loads replace the list rather than append to it.
        this.resolutions.clear()
        this.resolutions.addAll(resolutions)

        var value = AppPreferences.getResolution(context)

        // The first load with no stored value saves the chosen default, so later loads keep it.
        if (TextUtils.isEmpty(value)) {
            selectedResolution = findDefaultResolution(resolutions, widthPixels, heightPixels) ?: defaultResolution
            AppPreferences.setResolution(context, selectedResolution.toString())
            value = selectedResolution.toString()
        }

        // A stored value that matches no entry in the new list leaves the previous selection
        // unchanged.
        setResolution(value)
    }

    private fun readBitrate(context: Context?) {
        bitrate = AppPreferences.getMaxBitrate(context).toInt()
        updateBitrateOptions()
    }

    private fun readFramerate(context: Context?) {
        val fps = AppPreferences.getExpectedFramerate(context)
        setFramerate(fps)
    }

    fun setBitrate(bitrate: String) {
        // String.toInt throws NumberFormatException on non-numeric input.
        this.bitrate = bitrate.toInt()
        updateBitrateOptions()
    }

    fun setFramerate(framerate: String) {
        this.framerate = framerate.toInt()
    }

    private fun updateBitrateOptions() {
        // The options are the same fixed list whatever resolution is selected.
        bitrates = intArrayOf(500, 700, 1000, 1500, 2000, 2500, 3500, 4000, 5000, 6000, 7000, 8000, 10000, 13000, 16000, 24000, 32000, 40000, 48000)
    }

    fun getSummaryText(context: Context?): Spanned {
        // The summary reads straight from AppPreferences, not from the fields loaded here.
        val resolution = AppPreferences.getResolution(context)
        val bitrate = AppPreferences.getMaxBitrate(context)
        val fps = AppPreferences.getExpectedFramerate(context)
        var summary = "<i>$resolution</i> ∙ <i>$fps fps</i> ∙ <i>$bitrate kbps</i>"


        val platform = AppPreferences.getPlatform(context)

        if (platform != null && platform.isNotEmpty()) {
            var platformName = platform

            // The YouTube settings label is swapped for a display name; other platform names are
            // shown as stored.
            if (platformName == YoutubeSettings.instance.label) {
                platformName = "YouTube"
            }

            summary += "<br><i>$platformName</i>"
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(summary)
    }

    fun getResolution(): Resolution {
        return selectedResolution ?: defaultResolution
    }

    fun getBitrate(): Int {
        // Zero, the value before any load, falls back to 1500 kbps.
        return if (bitrate == 0) {
            1500
        } else bitrate
    }

    fun getFramerate(): Int {
        // Only 15, 24, 30 or 60 pass; anything else, including the unset 0, reads as 30.
        return if (!framerates.contains(framerate)) {
            30
        } else framerate
    }

    fun loadSettings(context: Context?) {
        readResolution(context)
        readBitrate(context)
        readFramerate(context)
    }

    fun setResolution(resolution: String) {
        // Entries are matched by their string form, the same form that is saved in preferences and
        // shown as labels.
        for (item in resolutions) {
            if (item.toString() == resolution) {
                this.selectedResolution = item
                updateBitrateOptions()
                break
            }
        }
    }

    /**
     * Each values array lines up index by index with its labels array.
     */
    fun getBitrateValues(): Array<String> = bitrates.map { "$it" }.toTypedArray()

    fun getBitrateLabels(): Array<String> = bitrates.map { "$it kbps" }.toTypedArray()

    fun getFramerateLabels(): Array<String> = framerates.map { "$it fps" }.toTypedArray()

    fun getResolutionLabels(): Array<String> = resolutions.map { it.toString() }.toTypedArray()

    fun getFramerateValues(): Array<String> = framerates.map { "$it" }.toTypedArray()
}
