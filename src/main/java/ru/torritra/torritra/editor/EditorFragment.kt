/*
 * Drives the overlay editor screen. In onViewCreated it wires the host activity's editor view,
 * side panel, back button and panel toggle to itself, and onDestroyView undoes all of that wiring.
 * Each overlay that is added, recoloured, relabelled or removed is pushed to both overlaysView and
 * editorPanel, so the drawing surface and the panel list stay in step, and selection and
 * reordering are relayed between the two. New overlays come from a chain of dialogs; each dialog
 * is given this fragment through setTargetFragment and calls back through one of the listener
 * interfaces. Overlays are saved through OverlaysManager in onPause and reloaded in onResume when
 * the editor holds none, and the BitmapCache listener is attached only between onResume and
 * onPause.
 */
package ru.torritra.torritra.editor

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import app.converter.gson.GsonConverterFactory
import java.io.File
import java.util.ArrayList
import ru.torritra.torritra.R
import ru.torritra.torritra.MainActivity
import ru.torritra.torritra.auth.TorriTraApi
import ru.torritra.torritra.auth.FundraisingWidgetsPOJO
import ru.torritra.torritra.editor.content.ContentType
import ru.torritra.torritra.editor.content.LabelType
import ru.torritra.torritra.editor.content.Provider
import ru.torritra.torritra.editor.content.UrlType
import ru.torritra.torritra.editor.dialogs.AddCustomUrlDialog
import ru.torritra.torritra.editor.dialogs.AddTorriTraWidgetSourceDialog
import ru.torritra.torritra.editor.dialogs.AddImageSourceDialog
import ru.torritra.torritra.editor.dialogs.AddSourceDialog
import ru.torritra.torritra.editor.dialogs.AddTextSourceDialog
import ru.torritra.torritra.editor.dialogs.ImageSourceDialog
import ru.torritra.torritra.editor.dialogs.SourceChooserDialog
import ru.torritra.torritra.editor.dialogs.TextLabelDialog
import ru.torritra.torritra.editor.dialogs.WidgetSourceDialog
import ru.torritra.torritra.editor.overlay.BaseOverlay
import ru.torritra.torritra.editor.overlay.BaseTextOverlay
import ru.torritra.torritra.editor.overlay.EditorSourceImage
import ru.torritra.torritra.editor.overlay.EditorSourceUrl
import ru.torritra.torritra.editor.overlay.EditorSourceWidget
import ru.torritra.torritra.editor.overlay.EditorTextLabel
import ru.torritra.torritra.editor.overlay.OverlaysManager
import ru.torritra.torritra.editor.overlay.PairTextOverlay
import ru.torritra.torritra.editor.widget.ColorPickerView
import ru.torritra.torritra.editor.widget.EditorPanel
import ru.torritra.torritra.editor.widget.OverlaysEditorView
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.utils.DialogHelper
import ru.torritra.torritra.utils.UiUtils

/**
 * Implements every dialog, editor-view, panel, picker and cache callback that the editor screen
 * needs, and keeps no overlay list of its own. The overlays live in the activity's editor view and
 * panel, which this fragment only borrows while its view exists.
 */
class EditorFragment : Fragment(), AddCustomUrlDialog.UrlAddedListener, AddImageSourceDialog.OnImageSourceSelectedListener, AddSourceDialog.OnSourceSelectedListener, AddTorriTraWidgetSourceDialog.OnWidgetSelectedListener, WidgetSourceDialog.OnWidgetSelectedListener, AddTextSourceDialog.OnTextSourceSelectedListener, TextLabelDialog.OnTextAddListener, SourceChooserDialog.SourceSelectedListener, BitmapCache.BitmapListener, OverlaysEditorView.OverlayClickListener, OverlaysEditorView.OverlayLockListener, OverlaysEditorView.MenuItemClickListener, OverlaysEditorView.OverlayRemovedListener, OverlaysEditorView.OverlaySelectedListener, ImagePicker.ImagePickListener, EditorPanel.OnSourceClickListener, EditorPanel.OnOverlayPositionChangedListener, EditorPanel.OnOverlaySelectedListener {

    /**
     * Set in onCreate. Using it earlier throws UninitializedPropertyAccessException, so
     * onActivityResult and onImageSourceSelected depend on onCreate having run.
     */
    private lateinit var imagePicker: ImagePicker

    /**
     * Borrowed from mainActivity.editor in onViewCreated and set back to null in onDestroyView.
     * Every use is null-safe, so callbacks that arrive after the view is destroyed do nothing.
     */
    private var overlaysView: OverlaysEditorView? = null

    /**
     * The activity's menuPanel button, kept here so that the panel animations can slide it and
     * swap its icon.
     */
    var panelToggle: ImageView? = null
        private set

    /**
     * Points to mainActivity.editorPanel between onViewCreated and onDestroyView, and is null at
     * other times.
     */
    var editorPanel: EditorPanel? = null
        private set

    /**
     * Works only while the fragment is attached to a MainActivity. When activity is null or of
     * another type, the cast throws.
     */
    private val mainActivity: MainActivity
        get() = activity as MainActivity

    /**
     * The panel reports a drag reorder, and the same move is applied to the editor so that both
     * keep one order.
     */
    override fun onOverlayPositionChanged(fromPosition: Int, toPosition: Int) {
        overlaysView?.moveEditor(fromPosition, toPosition)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to imagePicker, which started the pick in onImageSourceSelected.
        // onImagePicked is then called through the listener set in onCreate.
        imagePicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBitmapLoaded(bitmap: Bitmap) {
        // A bitmap that finished loading in the cache only needs a redraw, because overlays read
        // their images from the cache while drawing.
        overlaysView?.invalidate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A ViewStub leaves its parent once it is inflated, and inflating it a second time throws.
        // The parent check and the null-safe lookup make re-creating the view skip a stub that is
        // already inflated.
        mainActivity.findViewById<ViewStub>(R.id.view_stub_widgets_editor)?.apply {
            if (this.parent != null) {
                inflate()
            }
        }

        val editorPanel = mainActivity.editorPanel.apply {
            onSourceClickListener = this@EditorFragment
            onOverlaySelectedListener = this@EditorFragment
            setOnOverlayPositionChangedListener(this@EditorFragment)
        }
        this@EditorFragment.editorPanel = editorPanel

        // The editor is made fully visible again here because onDestroyView hides it with GONE.
        val editor  = mainActivity.editor.apply {
            alpha = 1f
            visibility = View.VISIBLE
            setOnTouchListener(object : View.OnTouchListener{
                override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                    return when (motionEvent.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // The down event is consumed and the panel slides out when the panel
                            // is open or editorPanel is null. When the panel is closed the event
                            // returns false, so the editor handles it normally.
                            if (this@EditorFragment.editorPanel?.isOpen != false) {
                                hidePanel()
                                true
                            } else {
                                false
                            }
                        }
                        else -> {
                            false
                        }
                    }
                }
            })
            overlaySelectedChangedListener = this@EditorFragment
            overlayRemovedListener = this@EditorFragment
            clickListener = this@EditorFragment
            lockPositionListener = this@EditorFragment
            menuItemClickListener = this@EditorFragment
        }

        overlaysView = editor

        // The back button closes an open panel first. A later press pops the back stack, and only
        // when it has entries.
        mainActivity.backButton.visibility = View.VISIBLE
        mainActivity.backButton.setOnClickListener {
            if (this@EditorFragment.editorPanel?.isOpen == true) {
                hidePanel()
            } else {
                fragmentManager?.apply {
                    if (backStackEntryCount > 0) {
                        popBackStack()
                    }
                }
            }
        }

        // The same view becomes panelToggle through also, so togglePanel and hidePanel can animate
        // it.
        mainActivity.menuPanel.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                togglePanel()
            }
        }.also {
            panelToggle = it
        }

        // The start drawer is locked closed while the editor is shown. onDestroyView unlocks it.
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START)
    }

    /**
     * Marks the panel closed and slides it out to the right while the toggle slides back to its
     * resting place. For a viewWidth of 1000, the panel moves from 0 to 400 and the toggle from
     * -400 to 0. The panel is hidden with GONE and the toggle gets its open icon only when the
     * toggle animation ends. A null overlaysView gives a width of 0, and then nothing moves
     * visibly.
     */
    private fun hidePanel() {
        editorPanel?.isOpen = false
        val editorWidth = overlaysView?.viewWidth ?: 0
        editorPanel?.apply {
            translationX = 0f
            animate().translationX(editorWidth / 2.5f)
        }
        panelToggle?.apply {
            translationX = -editorWidth / 2.5f
            animate().translationX(0f).setListener(object : AnimatorListenerAdapter(){
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if (editorPanel != null) {
                        panelToggle?.let {
                            it.setImageResource(R.drawable.ic_editor_panel_open)
                            editorPanel?.visibility = View.GONE
                        }
                    }
                }
            })
        }
    }

    /**
     * Flips isOpen and animates in the matching direction. For a viewWidth of 1000, opening places
     * the panel at 400 and animates it to 0, and it must be made VISIBLE first because hidePanel
     * leaves it GONE.
     */
    private fun togglePanel() {
        val editorWidth = overlaysView?.viewWidth ?: 0
        editorPanel?.isOpen = editorPanel?.isOpen?.not() ?: true
        if (editorPanel?.isOpen == true) {
            editorPanel?.visibility = View.VISIBLE
            editorPanel?.apply {
                translationX = editorWidth / 2.5f
                animate().translationX(0f)
            }
            panelToggle?.apply {
                translationX = 0f
                // The toggle starts at 0 and moves by -editorWidth / 2.5, ending where hidePanel starts it.
                animate().translationXBy(-editorWidth / 2.5f).setListener(object : AnimatorListenerAdapter(){
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        panelToggle?.setImageResource(R.drawable.ic_editor_panel_close)
                    }
                })
            }
        } else {
            hidePanel()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment's own layout holds nothing the editor needs. The editor, panel and buttons
        // all belong to mainActivity.
        return inflater.inflate(R.layout.fragment_editor, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Picked images are stored under an overlay_images folder inside the app's data directory.
        // The folder is handed to ImagePicker together with the context.
        imagePicker = ImagePicker(context, File(context?.applicationInfo?.dataDir, "overlay_images"))
        imagePicker.setListener(this)
    }

    /**
     * The overlay keeps the whole pair but shows only its first value. It starts with white text
     * on a transparent background at size 16 with default margins, and is then added to the editor
     * and the panel like every other new overlay.
     */
    override fun onStatisticWidgetSelected(statisticWidget: Pair<String, String>) {
        val pairTextOverlay = PairTextOverlay(statisticWidget)
        pairTextOverlay.setText(statisticWidget.first)
        pairTextOverlay.textColor = Color.WHITE
        pairTextOverlay.backgroundColor = Color.TRANSPARENT
        pairTextOverlay.textSize = 16
        pairTextOverlay.applyDefaultMargins()
        overlaysView?.addOverlay(pairTextOverlay)
        editorPanel?.addOverlay(pairTextOverlay)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onDestroyView() {
        super.onDestroyView()
        // The editor view belongs to the activity and outlives this fragment, so it is cleared
        // here. Otherwise the next editor session would start with these overlays still present.
        overlaysView?.clear()
        overlaysView?.setOnTouchListener(null)
        overlaysView?.overlaySelectedChangedListener = null
        overlaysView?.overlayRemovedListener = null
        overlaysView?.clickListener = null
        overlaysView?.lockPositionListener = null
        overlaysView?.menuItemClickListener = null
        overlaysView?.visibility = View.GONE
        overlaysView = null

        editorPanel?.apply {
            isOpen = false
            translationX = 0f
            onSourceClickListener = null
            onOverlaySelectedListener = null
            setOnOverlayPositionChangedListener(null)
            animate().setListener(null).cancel()
        }
        editorPanel = null

        panelToggle?.apply {
            setImageResource(R.drawable.ic_editor_panel_open)
            translationX = 0f
            animate().setListener(null).cancel()
        }
        panelToggle = null

        BitmapCache.instance.clear()

        mainActivity.backButton.visibility = View.GONE
        mainActivity.backButton.setOnClickListener(null)
        mainActivity.menuPanel.visibility = View.GONE
        mainActivity.menuPanel.setOnClickListener(null)

        mainActivity.editorPanel.visibility = View.GONE
        mainActivity.setFullscreen(false)
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START)
        mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onImageSourceSelected(provider: Provider?) {
        // DEVICE opens the image picker and TORRITRA opens ImageSourceDialog. A null provider or
        // any other value does nothing.
        when (provider) {
            Provider.DEVICE -> imagePicker.pickImage(this)
            Provider.TORRITRA -> fragmentManager?.let { manager ->
                ImageSourceDialog().apply {
                    setTargetFragment(this@EditorFragment, 0)
                    show(manager, null)
                }
            }
            else -> {}
        }
    }

    override fun onSourceSelected(contentType: ContentType) {
        // The when has no else branch, so it has to list every ContentType, and each value opens
        // the next dialog in the add chain.
        val dialog = when (contentType) {
            ContentType.IMAGE -> AddImageSourceDialog()
            ContentType.TEXT -> AddTextSourceDialog()
            ContentType.WIDGET -> SourceChooserDialog()
        }
        // When fragmentManager is null, for example when the fragment is detached, the dialog is
        // built but never shown.
        fragmentManager?.let { manager ->
            dialog.apply {
                setTargetFragment(this@EditorFragment, 0)
                show(manager, null)
            }
        }
    }

    override fun selectedTextSource(labelType: LabelType?) {
        // A stream label needs saved user credentials. Without them a message is shown and no
        // dialog opens. A null or unlisted label type also returns without opening anything.
        val dialog = when (labelType) {
            LabelType.STREAMLABEL -> if (AppPreferences.hasUserCredentials(context)) {
                AddTorriTraWidgetSourceDialog()
            } else {
                DialogHelper.showMessage(activity, R.string.should_login_first_msg, R.string.got_it_button)
                return
            }
            LabelType.TEXT -> TextLabelDialog()
            else -> return
        }
        fragmentManager?.let { manager ->
            dialog.apply {
                setTargetFragment(this@EditorFragment, 0)
                show(manager, null)
            }
        }
    }

    override fun onSourceSelected(urlType: UrlType?) {
        val dialog = when (urlType) {
            UrlType.CUSTOM_URL -> AddCustomUrlDialog()
            UrlType.WIDGET -> {
                // Without credentials, a non-cancelable message is shown instead of the widget
                // dialog.
                if (!AppPreferences.hasUserCredentials(context)) {
                    DialogHelper.showMessage(activity, R.string.should_login_first_msg, R.string.got_it_button, cancelable = false)
                    return
                }
                // ids of the widget overlays already on the editor
                val existingWidgetIds =  (overlaysView?.overlays
                        ?.filter { it.mType == 0 }
                        ?.mapTo(ArrayList<Int>()) { (it as EditorSourceWidget).widgetId }) ?: return
                // The ids already in use are handed to the dialog. For example, overlays of widget
                // 3, a URL and widget 5 give [3, 5]. Overlays whose mType is 0 are cast to
                // EditorSourceWidget, and when overlaysView is null the method returns with no
                // dialog.
                WidgetSourceDialog.factory.newInstance(existingWidgetIds)
            }
            else -> return
        }
        fragmentManager?.let { manager ->
            dialog.apply {
                setTargetFragment(this@EditorFragment, 0)
                show(manager, null)
            }
        }
    }

    override fun onImagePicked(file: File) {
        // The overlay keeps the absolute path of the copied file, and that path is what gets saved
        // and reloaded later.
        val overlay = EditorSourceImage(file.absolutePath)
        overlaysView?.addOverlay(overlay)
        editorPanel?.addOverlay(overlay)
    }

    override fun onUrlAdded(url: String) {
        val editorSourceUrl = EditorSourceUrl(url)
        // URL overlays get a 30 percent margin on every side. Widget overlays use the same margin.
        editorSourceUrl.setMargins(Rect(30, 30, 30, 30))
        overlaysView?.addOverlay(editorSourceUrl)
        editorPanel?.addOverlay(editorSourceUrl)
    }

    override fun onTextAdded(value: String, textColor: Int, backgroundColor: Int, textSize: Int, fontType: Int) {
        // An empty value adds nothing. fitToText runs after the text, colours, size and font are
        // set, so the size it computes sees the final values.
        if (!value.isNullOrEmpty()) {
            val editorTextLabel = EditorTextLabel(value)
            editorTextLabel.setText(value)
            editorTextLabel.setTextColor(textColor)
            editorTextLabel.setBackgroundColor(backgroundColor)
            editorTextLabel.setTextSize(textSize)
            editorTextLabel.setFontType(fontType)
            editorTextLabel.fitToText()
            overlaysView?.addOverlay(editorTextLabel)
            editorPanel?.addOverlay(editorTextLabel)
        }
    }

    override fun onOverlayClick(baseOverlay: BaseOverlay): Boolean {
        // Overlays whose mType is 1 are cast to EditorSourceUrl. When isVisibility is true, the
        // click opens the filtered-source dialog and is consumed. Otherwise false is returned so
        // the editor handles the click itself.
        if (baseOverlay.mType == 1) {
            val urlOverlay = baseOverlay as EditorSourceUrl
            if (urlOverlay.isVisibility) {
                showFilteredSourceDialog(baseOverlay)
                return true
            }
        }
        return false
    }

    override fun onMenuItemClick(menuItem: Int, baseOverlay: BaseOverlay): Boolean {
        // Item 8 opens the text edit dialog, which expects an EditorTextLabel. Item 7 opens the
        // colour options and casts to BaseTextOverlay. Other items return false and are left to
        // the editor.
        return when (menuItem) {
            8 -> {
                showEditTextDialog(baseOverlay)
                true
            }
            7 -> {
                showColorOptions(baseOverlay as BaseTextOverlay)
                true
            }
            else -> {
                false
            }
        }
    }

    override fun onWidgetSelected(id: Int) {
        // Locales[0] is available from API 24 on. Older versions read the single locale field, and
        // only its language code is passed to the widget.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0]
        } else {
            resources.configuration.locale
        }
        val editorSourceWidget = EditorSourceWidget(locale.language, id)
        editorSourceWidget.setMargins(Rect(30, 30, 30, 30))
        overlaysView?.addOverlay(editorSourceWidget)
        editorPanel?.addOverlay(editorSourceWidget)
        // Adding widget 1 also starts a background request, and its result stores the goal widget
        // id in preferences.
        if (id == 1) {
            fetchFundraisingWidgets()
        }
    }

    override fun onLockPosition(baseOverlay: BaseOverlay) {
        // A locked overlay moves to the last row of the panel, and with it to the bottom of the
        // draw order, but stays drawn on the editor.
        if (baseOverlay.isLockedPosition) {
            editorPanel?.moveOverlayToEnd(baseOverlay)
        }
    }

    private fun fetchFundraisingWidgets() {
        // A new Retrofit client is built on each call, using the endpoint stored in preferences
        // and Gson for the JSON body.
        val retrofit = Retrofit.Builder().apply {
            baseUrl(AppPreferences.getApiEndpoint(context))
            addConverterFactory(GsonConverterFactory.create())
        }
        // The request carries the user agent, the Firebase instance token, the user id and the
        // auth signature. enqueue runs it asynchronously, and Retrofit on Android delivers the
        // callbacks on the main thread.
        retrofit.build().create(TorriTraApi::class.java).getFundraisingWidgets(
                UiUtils.getUserAgent(),
                AppPreferences.getFirebaseInstanceToken(),
                AppPreferences.getUserId(context),
                AppPreferences.getAuthSignature(context)
        ).enqueue(object : Callback<List<FundraisingWidgetsPOJO>> {

            override fun onFailure(call: Call<List<FundraisingWidgetsPOJO>>, t: Throwable) {

            }

            override fun onResponse(call: Call<List<FundraisingWidgetsPOJO>>, response: Response<List<FundraisingWidgetsPOJO>>) {
                // Failures and unsuccessful responses are ignored, and so are exceptions while
                // reading the body. The goal widget id stored is that of the first entry without
                // a target_id, if there is one.
                if (response.isSuccessful) {
                    try {
                        val fundraisingWidgets = response.body()
                        if (!fundraisingWidgets.isNullOrEmpty()) {
                            val goal = fundraisingWidgets.firstOrNull { it.target_id == null }
                            if (goal != null) {
                                val id = goal.id
                                AppPreferences.setGoalWidgetIdValue(context, id)
                            }
                        }
                    } catch (ignored: Exception) {

                    }

                }
            }
        })
    }

    override fun onAddSourceClick() {
        // Entry point of the add chain. AddSourceDialog calls back into
        // onSourceSelected(ContentType), and each later dialog calls back into the matching
        // handler here.
        fragmentManager?.let { manager ->
            AddSourceDialog().apply {
                setTargetFragment(this@EditorFragment, 0)
                show(manager, null)
            }
        }
    }

    override fun onOverlaySelected(baseOverlay: BaseOverlay) {
        // A selection made in the panel is mirrored onto the editor. onOverlaySelectedChanged
        // handles the other direction.
        overlaysView?.setActive(baseOverlay)
    }

    override fun onOverlayRemoved(baseOverlay: BaseOverlay) {
        // cleanUp runs before the overlay is taken out of both views. updateLabelText depends on
        // this when it removes a label and adds it back.
        baseOverlay.cleanUp()
        overlaysView?.removeOverlay(baseOverlay)
        editorPanel?.deleteOverlay(baseOverlay)
    }

    override fun onPause() {
        // The cache listener is detached before saving, so loads that finish while paused do not
        // redraw a view that is off screen. onResume attaches it again.
        BitmapCache.instance.setListener(null)
        overlaysView?.apply {
            OverlaysManager.saveOverlays(overlays)
        }
        super.onPause()
    }

    override fun onOverlaySelectedChanged(overlay: BaseOverlay?) {
        editorPanel?.setSelectedOverlay(overlay)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()
        mainActivity.setFullscreen(true)
        // Pairs with onPause, so bitmap loads trigger redraws only while the fragment is resumed.
        BitmapCache.instance.setListener(this)
        mainActivity.setToolbarTitle(R.string.menu_editor)
        // Locked to sensor landscape while the editor is shown. onDestroyView sets the orientation
        // back to unspecified.
        mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Overlays are loaded when the list is null or empty. When the view still holds overlays
        // after a pause, they are kept and nothing is reloaded over them.
        if (overlaysView?.overlays?.isEmpty() != false) {
            loadOverlays()
        }
    }

    private fun loadOverlays() {
        // Both views get the same list from OverlaysManager, so editor order and panel order start
        // out equal.
        val cachedOverlays = OverlaysManager.loadOverlays()
        overlaysView?.setData(cachedOverlays)
        editorPanel?.setData(cachedOverlays)
    }

    private fun showColorOptions(overlay: BaseTextOverlay) {
        // The colour choice is only shown while an activity is attached. Index 0 of the items
        // picks the text colour and index 1 the background colour.
        val activity = activity ?: return
        val builder = AlertDialog.Builder(activity, R.style.PopUpTheme)
        builder.setItems(arrayOf(getString(R.string.editor_edit_color_text_title), getString(R.string.editor_edit_color_background_title))) { _, which ->
            when (which) {
                0//text color
                -> pickTextColor(overlay)
                1//background
                -> pickBackgroundColor(overlay)
            }
        }
        builder.setTitle(R.string.update)
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    private fun pickTextColor(baseTextOverlay: BaseTextOverlay) {
        showColorPicker(baseTextOverlay, true)
    }

    private fun pickBackgroundColor(baseTextOverlay: BaseTextOverlay) {
        showColorPicker(baseTextOverlay, false)
    }

    private fun showColorPicker(baseTextOverlay: BaseTextOverlay, isText: Boolean) {
        // The root of the layout is cast to ColorPickerView. The picker starts at the overlay's
        // current text or background colour, with the alpha slider shown so translucent colours
        // can be chosen.
        val content = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null) as ColorPickerView
        content.setAlphaSliderVisible(true)
        content.setColor(if (isText) baseTextOverlay.textColor else baseTextOverlay.backgroundColor)
        val activity = activity ?: return
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
        builder.setView(content)
        // The colour is read from the picker only when Save is pressed. Cancel leaves the overlay
        // unchanged.
        builder.setPositiveButton(R.string.save) { dialog, which -> if (isText) setTextOverlayColor(baseTextOverlay, content.color) else setTextBackgroundColor(baseTextOverlay, content.color) }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    private fun setTextOverlayColor(baseTextOverlay: BaseTextOverlay, color: Int) {
        // The new colour is set on the overlay first, and then both views are told to refresh it.
        baseTextOverlay.textColor = color
        overlaysView?.setTextOverlay(baseTextOverlay)
        editorPanel?.setOverlay(baseTextOverlay)
    }

    private fun setTextBackgroundColor(baseTextOverlay: BaseTextOverlay, color: Int) {
        baseTextOverlay.backgroundColor = color
        overlaysView?.setTextOverlay(baseTextOverlay)
        editorPanel?.setOverlay(baseTextOverlay)
    }

    private fun showEditTextDialog(overlay: BaseOverlay?) {
        val content = layoutInflater.inflate(R.layout.dialog_editor_update_text, null)
        val inputView = content.findViewById<EditText>(R.id.edit_text)
        // The overlay must be an EditorTextLabel, because the cast throws for any other type. The
        // cursor is placed after the current text.
        val editorTextLabel = overlay as EditorTextLabel
        inputView.setText(editorTextLabel.text)
        inputView.setSelection(inputView.text.length)
        val activity = activity ?: return
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
        builder.setView(content)
        builder.setTitle(R.string.editor_update_text_title)
        builder.setPositiveButton(R.string.update) { dialog, which ->
            val newText = inputView.text.toString()
            // The label is rebuilt only when the text has actually changed.
            if (!editorTextLabel.text.equals(newText)) {
                updateLabelText(editorTextLabel, newText)
            }
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    // the label is removed and added again with the new text
    private fun updateLabelText(editorTextLabel: EditorTextLabel, newText: String?) {
        onOverlayRemoved(editorTextLabel)
        applyLabelText(editorTextLabel, newText)
    }

    private fun applyLabelText(editorTextLabel: EditorTextLabel, newText: String?) {
        // An empty new text does not re-add the label, so clearing the text in the edit dialog
        // leaves the label removed from both views.
        if (!newText.isNullOrEmpty()) {
            editorTextLabel.setText(newText)
            overlaysView?.addOverlay(editorTextLabel)
            editorPanel?.addOverlay(editorTextLabel)
        }
    }

    private fun showFilteredSourceDialog(baseOverlay: BaseOverlay) {
        val message = TextView(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The two-argument fromHtml exists from API 24 on. FROM_HTML_MODE_LEGACY is the legacy
            // parsing mode, and LinkMovementMethod below makes any links clickable.
            message.text = Html.fromHtml("The URL in this browser source has been filtered for security and terms of service violations", Html.FROM_HTML_MODE_LEGACY)
        } else {
            message.text = Html.fromHtml("The URL in this browser source has been filtered for security and terms of service violations")
        }
        message.movementMethod = LinkMovementMethod.getInstance()
        val displayMetrics = resources.displayMetrics
        // The 16 dp padding is converted to pixels, so a density of 2.0 gives 32 px on each side.
        val padding = (16 * displayMetrics.density).toInt()
        message.setPadding(padding, padding, padding, padding)
        message.textSize = 16f
        message.setTextColor(Color.WHITE)
        val activity = activity ?: return
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
        builder.setView(message)
        // Remove takes the same path as any other removal, through onOverlayRemoved.
        builder.setPositiveButton(R.string.editor_remove_title) { dialog, which -> onOverlayRemoved(baseOverlay) }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }
}
