/*
 * Shows a popup for editing one SelectionFrame: numeric X, Y, width and height fields, show/hide
 * toggles chosen by overlay type, an aspect-ratio lock and a delete action. Tapping a numeric
 * field selects it and opens a KeyboardPopup wired back to this class. Digits arrive in onKey and
 * change only the selected field's text. onDone writes that value into editor.rect, clamps it to
 * the limits from setMaxBounds and to minimum sizes from EditorStyle, then pushes the rect to the
 * editor and notifies the change listener. Dismissing the popup clears both the change and delete
 * listeners, so they must be set again for each showing.
 */
package ru.torritra.torritra.editor

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.PopupWindowCompat
import ru.torritra.torritra.R
import ru.torritra.torritra.editor.models.SelectionFrame
import ru.torritra.torritra.editor.models.UrlWarningRenderer
import ru.torritra.torritra.editor.models.WidgetRenderer

class OptionsPopup(context: Context, private val editor: SelectionFrame) : PopupWindow(), View.OnClickListener,
    KeyboardPopup.DoneListener, KeyboardPopup.KeyListener {

    private val xView: TextView
    private val yView: TextView
    private val widthView: TextView
    private val heightView: TextView
    private var changeListener: ChangeListener? = null
    private var deleteListener: DeleteListener? = null
    /**
     * Right and bottom limits used by onDone; they stay 0 until setMaxBounds is called.
     */
    private var maxX: Int = 0
    private var maxY: Int = 0
    /**
     * Recorded by showAt and reused as the anchor for every KeyboardPopup opened from onClick.
     */
    private var anchorView: View? = null

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.editor_options_popup, null, false)

        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_popup))
        val commonItemsContainer = contentView.findViewById<ViewGroup>(R.id.menu_items_container)

        val inflater = LayoutInflater.from(context)

        // mType 0 needs a WidgetRenderer and 1 a UrlWarningRenderer, or the cast throws. Any other value adds
        // no menu items.
        when(editor.overlay.mType) {
            0 -> addWidgetMenuItems(inflater, commonItemsContainer, editor as WidgetRenderer)

            1 -> addUrlMenuItems(inflater, commonItemsContainer, editor as UrlWarningRenderer)
        }

        val lockAspectRatioView = contentView.findViewById<ImageView>(R.id.lock_aspect_ratio)
        // Locking stores the current width/height ratio; for example, a 400 by 200 rect stores
        // 2.0. onDone uses it to derive one side from the other.
        lockAspectRatioView.setOnClickListener {
            it.isSelected = !it.isSelected
            editor.overlay.isLockedAspectRatio = it.isSelected
            if (editor.overlay.isLockedAspectRatio) editor.overlay.aspectRatio = editor.rect.width()/editor.rect.height()
        }
        // Starts the toggle in the overlay's saved lock state.
        lockAspectRatioView.isSelected = editor.overlay.isLockedAspectRatio

        contentView.findViewById<TextView>(R.id.delete)
            .apply {
                setOnClickListener {
                    deleteListener?.onDelete(editor)
                }
            }

        val titleIcon = contentView.findViewById<ImageView>(R.id.options_popup_title_icon)
        val title = contentView.findViewById<TextView>(R.id.options_popup_title)
        title.setText(editor.overlay.getTitleRes())
        titleIcon.setImageResource(editor.overlay.getIconRes())

        xView = contentView.findViewById(R.id.options_popup_x)
        yView = contentView.findViewById(R.id.options_popup_y)
        widthView = contentView.findViewById(R.id.options_popup_w)
        heightView = contentView.findViewById(R.id.options_popup_h)
        updateFieldTexts()


        xView.setOnClickListener(this)
        yView.setOnClickListener(this)
        widthView.setOnClickListener(this)
        heightView.setOnClickListener(this)

        isFocusable = true
        PopupWindowCompat.setOverlapAnchor(this, true)
        // The super call is needed because this class's own setOnDismissListener override throws.
        super.setOnDismissListener {
            changeListener = null
            replaceDeleteListener(null)
        }

        // Measuring with UNSPECIFIED specs gives the content's natural height, which becomes the
        // popup height.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        // Fixed 260 dp width converted with the system density; at density 2.0 that is 520 px.
        width = (260 * Resources.getSystem().displayMetrics.density).toInt()
        height = contentView.measuredHeight
    }

    /**
     * Adds two toggles that flip the renderer's stream and preview visibility flags in place. Each
     * click rewrites the item's text and icon from the new flag value.
     */
    private fun addUrlMenuItems(inflater: LayoutInflater, commonItemsContainer: ViewGroup, urlEditor: UrlWarningRenderer) {
        val showHideOnStream = inflater.inflate(R.layout.editor_options_popup_item, commonItemsContainer, false) as TextView
        showHideOnStream.setText(if (urlEditor.visibility.showOnStream)
            R.string.showing_on_stream else R.string.hidden_on_stream)
        showHideOnStream.setCompoundDrawablesWithIntrinsicBounds(
            if (urlEditor.visibility.showOnStream)
                R.drawable.ic_editor_menu_show else R.drawable.ic_editor_menu_hidden,
            0, 0, 0
        )

        val showHideOnPreview = inflater.inflate(R.layout.editor_options_popup_item, commonItemsContainer, false) as TextView
        showHideOnPreview.setText(if (urlEditor.visibility.showOnPreview)
            R.string.showing_on_preview else R.string.hidden_on_preview)
        showHideOnPreview.setCompoundDrawablesWithIntrinsicBounds(
            if (urlEditor.visibility.showOnPreview)
                R.drawable.ic_editor_menu_show else R.drawable.ic_editor_menu_hidden,
            0, 0, 0
        )

        commonItemsContainer.addView(showHideOnStream)
        commonItemsContainer.addView(showHideOnPreview)

        showHideOnStream.setOnClickListener {
            urlEditor.visibility.showOnStream = !urlEditor.visibility.showOnStream
            (it as TextView).apply {
                setText(if (urlEditor.visibility.showOnStream)
                    R.string.showing_on_stream else R.string.hidden_on_stream)
                setCompoundDrawablesWithIntrinsicBounds(
                    if (urlEditor.visibility.showOnStream)
                        R.drawable.ic_editor_menu_show else R.drawable.ic_editor_menu_hidden,
                    0, 0, 0
                )
            }
        }

        showHideOnPreview.setOnClickListener {
            urlEditor.visibility.showOnPreview = !urlEditor.visibility.showOnPreview
            (it as TextView).apply {
                setText(if (urlEditor.visibility.showOnPreview)
                    R.string.showing_on_preview else R.string.hidden_on_preview)
                setCompoundDrawablesWithIntrinsicBounds(
                    if (urlEditor.visibility.showOnPreview)
                        R.drawable.ic_editor_menu_show else R.drawable.ic_editor_menu_hidden,
                    0, 0, 0
                )
            }
        }
    }

    /**
     * Same two toggles as addUrlMenuItems, bound to a WidgetRenderer's visibility flags.
     */
    private fun addWidgetMenuItems(inflater: LayoutInflater, commonItemsContainer: ViewGroup, widget: WidgetRenderer) {
        val showHideOnStream = inflater.inflate(R.layout.editor_options_popup_item, commonItemsContainer, false) as TextView
        showHideOnStream.setText(if (widget.visibility.showOnStream)
            R.string.showing_on_stream else R.string.hidden_on_stream)
        showHideOnStream.setCompoundDrawablesWithIntrinsicBounds(
            if (widget.visibility.showOnStream)
                R.drawable.ic_editor_menu_show else R.drawable.ic_editor_menu_hidden,
            0, 0, 0
        )

        val showHideOnPreview = inflater.inflate(R.layout.editor_options_popup_item, commonItemsContainer, false) as TextView
        showHideOnPreview.setText(if (widget.visibility.showOnPreview)
            R.string.showing_on_preview else R.string.hidden_on_preview)
        showHideOnPreview.setCompoundDrawablesWithIntrinsicBounds(
            if (widget.visibility.showOnPreview)
                R.drawable.ic_editor_menu_show else R.drawable.ic_editor_menu_hidden,
            0, 0, 0
        )

        commonItemsContainer.addView(showHideOnStream)
        commonItemsContainer.addView(showHideOnPreview)

        showHideOnStream.setOnClickListener {
            widget.visibility.showOnStream = !widget.visibility.showOnStream
            (it as TextView).apply {
                setText(if (widget.visibility.showOnStream)
                    R.string.showing_on_stream else R.string.hidden_on_stream)
                setCompoundDrawablesWithIntrinsicBounds(
                    if (widget.visibility.showOnStream)
                        R.drawable.ic_editor_menu_show else R.drawable.ic_editor_menu_hidden,
                    0, 0, 0
                )
            }
        }

        showHideOnPreview.setOnClickListener {
            widget.visibility.showOnPreview = !widget.visibility.showOnPreview
            (it as TextView).apply {
                setText(if (widget.visibility.showOnPreview)
                    R.string.showing_on_preview else R.string.hidden_on_preview)
                setCompoundDrawablesWithIntrinsicBounds(
                    if (widget.visibility.showOnPreview)
                        R.drawable.ic_editor_menu_show else R.drawable.ic_editor_menu_hidden,
                    0, 0, 0
                )
            }
        }
    }

    /**
     * keyValue -1 means backspace; any other value is appended as digits. For example, "0" plus 7
     * gives "7", "123" with backspace gives "12", and "1" with backspace gives "" and then "0".
     */
    private fun updateValue(view: TextView, keyValue: Int) {
        var intermediateValue = view.text.toString()
        if (keyValue != -1) {
            if (intermediateValue == "0") intermediateValue = ""
            intermediateValue += keyValue.toString()
        } else if (intermediateValue.isNotEmpty())
            intermediateValue = intermediateValue.substring(0, intermediateValue.length - 1)

        if (intermediateValue.isEmpty()) intermediateValue = "0"
        // A result longer than five characters is dropped and the old text stays, so "12345" plus
        // 6 remains "12345".
        if (intermediateValue.length <= 5) view.text = intermediateValue
    }

    /**
     * Only one field is expected to be selected at a time; the checks run in X, Y, width, height
     * order.
     */
    private fun getSelectedTextView() = when {
        xView.isSelected -> xView
        yView.isSelected -> yView
        widthView.isSelected -> widthView
        heightView.isSelected -> heightView
        else -> null
    }

    /**
     * Precondition: a field is selected, otherwise this throws. The text parses because
     * updateValue only ever writes digits.
     */
    private fun getSelectedValue(): Int {
        val selectedTextView = getSelectedTextView()
            ?: throw IllegalStateException("selectedTextView == null, can't find value")
        return selectedTextView.text.toString().toInt()
    }

    /**
     * Float coordinates are truncated toward zero, so 12.9 shows as 12.
     */
    private fun updateFieldTexts() {
        xView.text = editor.rect.left.toInt().toString()
        yView.text = editor.rect.top.toInt().toString()
        widthView.text = editor.rect.width().toInt().toString()
        heightView.text = editor.rect.height().toInt().toString()
    }

    fun getDeleteListener() = deleteListener

    /**
     * Key presses arriving while no field is selected are ignored.
     */
    override fun onKey(keyValue: Int) {
        val selectedTextView = getSelectedTextView()
        selectedTextView?.let { updateValue(selectedTextView, keyValue) }
    }

    fun setMaxBounds(maxX: Int, maxY: Int) {
        this.maxX = maxX
        this.maxY = maxY
    }

    /**
     * Applies immersive full-screen flags to the given view on KitKat and later.
     */
    fun hideSystemUi(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            view.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * A missing x or y becomes 0. The y is pulled up so that the popup fits on screen; with
     * display height 1080, popup height 400 and y 900, it is shown at 680. The popup is shown
     * while not focusable and becomes focusable only after the system UI flags are set on its
     * content.
     */
    fun showAt(anchorView: View, x: Int? = null, y: Int? = null) {
        val x = x?: 0
        val y = y?: 0
        this.anchorView = anchorView
        isFocusable = false
        update()
        val popupView = contentView
        val displayMetrics = popupView.resources.displayMetrics
        val displayHeight = displayMetrics.heightPixels
        val resultY = if (y + height > displayHeight) displayHeight - height else y
        showAtLocation(anchorView, Gravity.NO_GRAVITY, x, resultY)
        hideSystemUi(popupView)
        isFocusable = true
        update()
    }

    fun setChangeListener(changeListener: ChangeListener) {
        this.changeListener = changeListener
    }

    fun setDeleteListener(deleteListener: DeleteListener) {
        this.deleteListener = deleteListener
    }

    /**
     * Nullable variant used by the dismiss handler to clear the listener.
     */
    fun replaceDeleteListener(deleteListener: DeleteListener?) {
        this.deleteListener = deleteListener
    }

    /**
     * Applies the selected field's value to editor.rect. It returns true only after the height
     * field, which ends the sequence. For the other fields it returns false after selecting the
     * next field in the order X, Y, width, height.
     */
    override fun onDone(editorKeyboard: KeyboardPopup): Boolean {
        val rect = editor.rect
        val selectedValue = getSelectedValue()
        var nextField: TextView? = null

        if (xView.isSelected) {
            // Moving X keeps the width, then clamps the right edge to maxX. If the rect got
            // narrower than iconSize, the left edge is pulled back. For example, left 100, right
            // 300, value 900 and maxX 1000 give left 900 and right 1100, which is clamped to 1000,
            // width 100.
            val w = rect.width()
            rect.left = selectedValue.toFloat()
            rect.right = rect.left + w
            if (rect.right > maxX) rect.right = maxX.toFloat()
            if (rect.width() < EditorStyle.instance.iconSize) rect.left = rect.right - EditorStyle.instance.iconSize
            xView.isSelected = false
            nextField = yView
        } else if (yView.isSelected) {
            // Y mirrors the X case: the height is kept, the bottom is clamped to maxY and the top
            // is pulled up to keep at least buttonSize.
            val h = rect.height()
            rect.top = selectedValue.toFloat()
            rect.bottom = rect.top + h
            if (rect.bottom > maxY) rect.bottom = maxY.toFloat()
            if (rect.height() < EditorStyle.instance.buttonSize) rect.top = rect.bottom - EditorStyle.instance.buttonSize
            yView.isSelected = false
            nextField = widthView
        } else if (widthView.isSelected) {
            // With the ratio locked, the height follows the new width; width 300 at ratio 1.5
            // gives height 200. The height is then bounded by maxY and buttonSize.
            rect.right = rect.left + selectedValue
            if (editor.overlay.isLockedAspectRatio) {
                rect.bottom = rect.top + rect.width() / editor.overlay.aspectRatio
                if (rect.bottom > maxY) rect.bottom = maxY.toFloat()
                if (rect.height() < EditorStyle.instance.buttonSize) rect.bottom = rect.top + EditorStyle.instance.buttonSize
            }
            if (rect.width() < EditorStyle.instance.iconSize) rect.right = rect.left + EditorStyle.instance.iconSize
            if (rect.right > maxX) rect.right = maxX.toFloat()
            widthView.isSelected = false
            nextField = heightView
            // The next field is height, the last one, so the keyboard leaves next mode.
            editorKeyboard.setNextMode(false)
        } else if (heightView.isSelected) {
            // With the ratio locked, the width follows the new height before the bottom is clamped
            // to maxY and kept at least buttonSize tall.
            rect.bottom = rect.top + selectedValue
            if (editor.overlay.isLockedAspectRatio) {
                rect.right = rect.left + rect.height() * editor.overlay.aspectRatio
                if (rect.width() < EditorStyle.instance.iconSize) rect.right = rect.left + EditorStyle.instance.iconSize
                if (rect.right > maxX) rect.right = maxX.toFloat()
            }
            if (rect.bottom > maxY) rect.bottom = maxY.toFloat()
            if (rect.height() < EditorStyle.instance.buttonSize) rect.bottom = rect.top + EditorStyle.instance.buttonSize
            heightView.isSelected = false
            // The height case finishes itself and returns early, selecting no next field.
            editor.setRect(rect)
            editor.updateOverlayRect()
            updateFieldTexts()
            changeListener?.onChanged(editor)
            return true
        }

        // The order matters: the rect goes to the editor, then the overlay, then the fields are
        // refreshed from it, and only then are listeners told.
        editor.setRect(rect)
        editor.updateOverlayRect()
        updateFieldTexts()
        changeListener?.onChanged(editor)
        nextField?.isSelected = true
        return false
    }


    override fun onClick(view: View) {
        // Inside apply, this is the clicked view, hence the qualified this@OptionsPopup for the
        // listeners.
        view.apply {
            isSelected = true
            val keyboardPopup = KeyboardPopup(view.context)
            keyboardPopup.setDoneListener(this@OptionsPopup)
            keyboardPopup.setKeyListener(this@OptionsPopup)
            // Every field but height offers a next step, which onDone follows.
            keyboardPopup.setNextMode(view.id != R.id.options_popup_h)
            // Closing the keyboard clears every selection and rewrites the fields from the rect,
            // so typed digits that were never confirmed with done are discarded.
            keyboardPopup.setOnDismissListener {
                keyboardPopup.setDoneListener(null)
                keyboardPopup.setKeyListener(null)
                xView.isSelected = false
                yView.isSelected = false
                widthView.isSelected = false
                heightView.isSelected = false
                updateFieldTexts()
            }
            keyboardPopup.showAt(anchorView)
        }
    }

    /**
     * The dismiss listener is installed once in init, and this override stops callers from
     * replacing it.
     */
    override fun setOnDismissListener(onDismissListener: PopupWindow.OnDismissListener) {
        throw RuntimeException("setOnDismissListener is now allowed")
    }

    interface ChangeListener {
        fun onChanged(selection: SelectionFrame)
    }

    interface DeleteListener {
        fun onDelete(selection: SelectionFrame)
    }
}
