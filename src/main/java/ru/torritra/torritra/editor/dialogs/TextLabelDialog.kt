/*
 * Collects a label's text, font, size and two colors in a full-screen dialog and passes them to
 * the target fragment. onCreateDialog builds the dialog, binds the views, fills the font and size
 * spinners and applies the starting colors. Each color row opens a ColorPickerView alert whose
 * save button writes the chosen color into a field and its swatch. The dialog is created
 * non-focusable, and onStart copies the activity's system UI visibility before clearing that flag.
 * submitLabel reads the fields and spinner positions when tapped and converts the size position to
 * pixels.
 */
package ru.torritra.torritra.editor.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.torritra.torritra.R
import ru.torritra.torritra.editor.widget.ColorPickerView
import ru.torritra.torritra.utils.FontCatalog

/**
 * Full-screen dialog for creating a text label; the result goes to the target fragment.
 */
class TextLabelDialog : DialogFragment() {
    /**
     * Only a target fragment implementing this receives the label, not the activity.
     */
    interface OnTextAddListener {
        /**
         * fontSize is a pixel value from 10 to 100, and fontIndex is the font spinner position, in
         * the same order as FontCatalog.fontNames().
         */
        fun onTextAdded(text: String, textColor: Int, backgroundColor: Int, fontSize: Int, fontIndex: Int)
    }

    private lateinit var fontSpinner: Spinner
    private lateinit var fontSizeSpinner: Spinner
    private lateinit var backgroundColorView: TextView
    private lateinit var textColorView: TextView
    /**
     * 0 equals Color.TRANSPARENT, so the background starts transparent and its row shows the
     * transparent string.
     */
    private var backgroundColor = 0
    /**
     * Opaque white.
     */
    private var textColor = 0xFFFFFFFF.toInt()
    private fun submitLabel() {
        val target = targetFragment
        // If the target doesn't implement the listener, the label is dropped but the dialog still
        // closes.
        if (target != null && target is OnTextAddListener) {
            // Reverses the size list built in onCreateDialog: position 30 gives 10 + 30 * 2 = 70
            // px, and position 0 gives 10 px.
            val size = (10 + fontSizeSpinner.selectedItemPosition * 2)
            target.onTextAdded(textView.text.toString(), textColor, backgroundColor, size, fontSpinner.selectedItemPosition)
        }
        dismiss()
    }

    private fun showBackgroundPicker() {
        val colorPickerView = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null) as ColorPickerView
        colorPickerView.setAlphaSliderVisible(true)
        // The picker opens on the current color, so saving without changes keeps it.
        colorPickerView.color = backgroundColor
        val builder = AlertDialog.Builder(activity!!, R.style.AlertDialogTheme)
        builder.setView(colorPickerView)
        // Only saving applies the color; closing the picker any other way leaves the field
        // unchanged.
        builder.setPositiveButton(R.string.save) { _, _ -> updateBackgroundView(colorPickerView.color) }
        builder.setNegativeButton(null, null)
        builder.setNeutralButton(null, null)
        builder.show()
    }

    private fun showTextColorPicker() {
        val colorPickerView = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null) as ColorPickerView
        colorPickerView.setAlphaSliderVisible(true)
        colorPickerView.color = textColor
        AlertDialog.Builder(activity!!, R.style.AlertDialogTheme)
                .setView(colorPickerView)
                .setPositiveButton(R.string.save) { _, _ -> updateTextColorView(colorPickerView.color) }
                .show()
    }

    private fun updateBackgroundView(color: Int) {
        // Transparent shows a text label instead of hex. Other colors show unpadded hex, so
        // 0x00FF0000 appears as #ff0000 and white as #ffffffff.
        val text = if (color != Color.TRANSPARENT) "#${Integer.toHexString(color)}"
        else context?.resources?.getString(R.string.editor_add_textlabel_transparent_string)
        backgroundColorView.text = text
        backgroundColor = color
        // The row's left compound drawable serves as the color swatch and must be a
        // GradientDrawable from the layout, or this cast throws.
        val drawable = backgroundColorView.compoundDrawables[0] as GradientDrawable
        drawable.setColor(color)
    }

    private fun updateTextColorView(color: Int) {
        val text = if (color != Color.TRANSPARENT) "#${Integer.toHexString(color)}"
        else context?.resources?.getString(R.string.editor_add_textlabel_transparent_string)
        textColorView.text = text
        textColor = color
        val drawable = textColorView.compoundDrawables[0] as GradientDrawable
        drawable.setColor(color)
    }

    override fun onStart() {
        super.onStart()
        try {
            val dialog = dialog
            if (dialog != null) {
                val decorView = dialog.window?.decorView
                // Gives the dialog the same system bar state as the activity. The !! throws if the
                // activity or its window is gone, and that is caught below.
                decorView?.systemUiVisibility = activity?.window?.decorView?.systemUiVisibility!!
            }
            // Clearing the flag only after the copy lets the dialog take input focus, so the text
            // field can be typed in.
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        } catch (npe: NullPointerException) {
            // A null anywhere in the chain above closes the dialog instead of crashing.
            dismiss()
        }
    }

    /**
     * Bound in onCreateDialog; reading it earlier throws, and submitLabel reads its text.
     */
    lateinit var textView: TextView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.FullScreenDialogTheme)
        dialog.setContentView(R.layout.dialog_add_textlabel_source)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Set before the dialog is shown and cleared in onStart.
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog.findViewById<ImageView>(R.id.close).setOnClickListener { dismiss() }
        dialog.findViewById<Button>(R.id.add).setOnClickListener { submitLabel() }
        textColorView = dialog.findViewById(R.id.text_color)
        backgroundColorView = dialog.findViewById(R.id.background_color)
        textView = dialog.findViewById(R.id.text)
        fontSpinner = dialog.findViewById(R.id.font)
        fontSizeSpinner = dialog.findViewById(R.id.font_size)

        fontSpinner.adapter = ArrayAdapter(context!!, R.layout.adapter_item_overlay_text_spinner, FontCatalog.fontNames())
        fontSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                val path = FontCatalog.fontPath(position)
                // A null path falls back to the default typeface; other entries load the font from
                // assets on each selection.
                val typeface = if (path != null) Typeface.createFromAsset(activity!!.assets, path) else Typeface.DEFAULT
                textView.setTypeface(typeface)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val items = ArrayList<String>()
        // Builds 46 entries, from 10px to 100px.
        for (i in 10..100 step 2) items.add("${i}px")
        fontSizeSpinner.adapter = ArrayAdapter(context!!, R.layout.adapter_item_overlay_text_spinner, items)
        // Position 30 is 70px.
        fontSizeSpinner.setSelection(30)
        textColorView.setOnClickListener { showTextColorPicker() }
        backgroundColorView.setOnClickListener { showBackgroundPicker() }
        // Runs after the views are bound, so the swatches and labels show the starting field
        // values.
        updateTextColorView(textColor)
        updateBackgroundView(backgroundColor)
        return dialog
    }
}
