package ru.torritra.torritra.editor.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ru.torritra.torritra.editor.OptionsPopup
import ru.torritra.torritra.editor.models.BaseTextRenderer
import ru.torritra.torritra.editor.models.ImageRenderer
import ru.torritra.torritra.editor.models.RadialMenu
import ru.torritra.torritra.editor.models.SelectionFrame
import ru.torritra.torritra.editor.models.StreamLabelRenderer
import ru.torritra.torritra.editor.models.WidgetRenderer
import ru.torritra.torritra.editor.models.TextLabelRenderer
import ru.torritra.torritra.editor.models.UrlWarningRenderer
import ru.torritra.torritra.editor.overlay.BaseOverlay
import ru.torritra.torritra.editor.overlay.BaseTextOverlay
import ru.torritra.torritra.editor.overlay.EditorSourceImage
import ru.torritra.torritra.editor.overlay.EditorSourceUrl
import ru.torritra.torritra.editor.overlay.EditorSourceWidget
import ru.torritra.torritra.editor.overlay.PairTextOverlay
import ru.torritra.torritra.editor.overlay.EditorTextLabel

class OverlaysEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle), RadialMenu.ClickHandler, OptionsPopup.ChangeListener, OptionsPopup.DeleteListener {

    fun interface MenuItemClickListener {
        fun onMenuItemClick(menuItemId: Int, overlay: BaseOverlay): Boolean
    }

    fun interface OverlayLockListener {
        fun onLockPosition(overlay: BaseOverlay)
    }

    fun interface OverlayRemovedListener {
        fun onOverlayRemoved(overlay: BaseOverlay)
    }

    fun interface OverlaySelectedListener {
        fun onOverlaySelectedChanged(overlay: BaseOverlay?)
    }

    fun interface OverlayClickListener {
        fun onOverlayClick(overlay: BaseOverlay): Boolean
    }

    fun interface UrlFilter {
        fun accept(url: String): Boolean
    }

    var overlaySelectedChangedListener: OverlaySelectedListener? = null
    var overlayRemovedListener: OverlayRemovedListener? = null
    var clickListener: OverlayClickListener? = null
    var lockPositionListener: OverlayLockListener? = null
    var menuItemClickListener: MenuItemClickListener? = null
    private var editors: MutableList<SelectionFrame>? = null
    private lateinit var radialMenu: RadialMenu
    private var popupMenu: OptionsPopup? = null
    var viewWidth = 0
        private set
    var viewHeight = 0
        private set
    private var urlFilter: UrlFilter? = null
    private var animation: Boolean = false

    /**
     * Перемещение выбранного редактора по координатам.
     *
     * @param x новая координата X.
     * @param y новая координата Y.
     */
    private fun dragSelected(x: Float, y: Float) {
        val editors = editors ?: return
        for (editor in editors) {
            if (editor.hasActiveHandle()) {
                editor.drag(x, y)
                // The radial menu follows the dragged editor on every move.
                updateButtonPosition(editor)
                // редактор найден, больше нет необходимости в поиске
                break
            }
        }
        invalidate()
    }

    /**
     * Ищет редактор, которого коснулись.
     *
     * @param x первая координата касания.
     * @param y вторая координата касания.
     * @param skipLocked флаг, передаваемый редактору при поиске.
     * @return `true`, если удалось найти.
     */
    private fun pressAt(x: Float, y: Float, skipLocked: Boolean): Boolean {
        // The first editor that reports a hit wins; list order matches drawing order, so a touch
        // on overlapping overlays goes to the one painted on top.
        for (editor in editors!!) {
            if (editor.findHandle(x, y, skipLocked)) {
                // проверяем, не перехватил ли обработку кто-нибудь еще
                if (clickListener != null) {
                    // A listener returning true consumes the tap: the hit editor's handle is
                    // cleared and nothing is selected, but the touch still counts as handled.
                    if (clickListener!!.onOverlayClick(editor.overlay)) {
                        // игнорируем текущий клик и сбрасываем состояние
                        editor.clearActiveHandle()
                        return true
                    }
                }
                selectEditor(editor)
                return true
            }
        }
        return false
    }

    /**
     * Создает список редакторов и настраивает объект [RadialMenu].
     */
    private fun initEditors() {
        editors = ArrayList()
        radialMenu = RadialMenu()
        radialMenu.setListener(this)
    }

    /**
     * Обработка касания.
     *
     * @param x первая координата касания.
     * @param y вторая координата касания.
     * @return `true`, если удалось удачно обработать.
     */
    private fun handleDown(x: Float, y: Float): Boolean {
        // The radial menu is tested before any editor, so a tap on a menu button lying over an
        // overlay never selects that overlay.
        radialMenu.let { menu ->
            // если пользователь попал кнопку - обрабатываем и выходим
            if (menu.handleTouch(x, y)) {
                clearSelection()
                invalidate()
                return true
            }

            // сброс состояния кнопки
            menu.resetState()
        }

        // убираем выделение
        editors!!.forEach { editor -> editor.isSelected = false }

        // Locked overlays are not skipped here, so they can still be tapped and selected.
        val found = pressAt(x, y, false)
        // вызываем слушатель только в том случае, когда
        // убираем выделение в результате нажатия в пустом месте
        if (!found && overlaySelectedChangedListener != null) {
            overlaySelectedChangedListener?.onOverlaySelectedChanged(null)
        }
        invalidate()
        return found
    }

    /**
     * Создает редактор для конкретного типа оверлея.
     *
     * @param overlay базовый оверлей.
     * @return созданный редактор оверлея.
     */
    private fun createEditor(overlay: BaseOverlay) = when (overlay.mType) {
        4 -> StreamLabelRenderer(context, overlay as PairTextOverlay)
        3 -> TextLabelRenderer(context, overlay as EditorTextLabel)
        1 -> {
            val urlOverlay = overlay as EditorSourceUrl
            UrlWarningRenderer(context, urlOverlay).apply {
                // Without a filter setFiltered is never called and the editor keeps its
                // default state.
                urlFilter?.let { setFiltered(it.accept(urlOverlay.link)) }
            }
        }

        0 -> {
            WidgetRenderer(context, overlay as EditorSourceWidget)
        }

        2 -> ImageRenderer(context, overlay as EditorSourceImage)
        else -> throw IllegalArgumentException("cannot create base editor for overlay: $overlay")
    }

    /**
     * Изменяет размеры всех редакторов.
     */
    private fun resizeEditors() {
        editors?.forEach { editor ->
            if (!editor.isRectSet) {
                editor.setSurfaceSize(viewWidth, viewHeight)
            }
        }
    }

    /**
     * Выделяет новый редактор.
     *
     * @param editor выделяемый редактор.
     */
    private fun selectEditor(editor: SelectionFrame) {
        editor.isSelected = true
        radialMenu.attachEditor(editor)
        updateButtonPosition(editor)
        if (overlaySelectedChangedListener != null) {
            overlaySelectedChangedListener!!.onOverlaySelectedChanged(editor.overlay)
        }
    }

    /**
     * Отпускает выделение и вызывает все соответствующие действия.
     */
    private fun stopDragging() {
        editors?.let { list ->
            list.forEach { editor ->
                if (editor.isSelected) {
                    editor.release()
                }
            }
            invalidate()
        }
    }

    /**
     * Обновляет позицию кнопки.
     *
     * @param baseEditor обновляемый редактор.
     */
    private fun updateButtonPosition(baseEditor: SelectionFrame) {
        radialMenu.positionAround(baseEditor.rect, viewWidth, viewHeight)
    }

    /**
     * Сбрасывает состояние кнопки и всех редакторов.
     */
    private fun clearSelection() {
        radialMenu.reattachEditor()
        editors?.forEach { editor -> editor.reset() }
    }

    /**
     *  Удаляет все элементы с холста.
     */
    fun clear() {
        // Each old editor gets onInit before the list is replaced with an empty one.
        editors?.forEach { editor -> editor.onInit() }
        editors = ArrayList()
        radialMenu.resetState()
        invalidate()
    }

    /**
     * Перемещение редактора из позиции [from] на позицию [to].
     */
    fun moveEditor(from: Int, to: Int) {
        val editor = editors?.get(from)
        // The target index applies to the list after removal: moving 0 to 2 in [A, B, C] gives [B,
        // C, A]. An out-of-range index throws.
        editor?.let { editors?.removeAt(from); editors?.add(to, editor) }
        invalidate()
    }

    override fun onDelete(baseEditor: SelectionFrame) {
        overlayRemovedListener?.onOverlayRemoved(baseEditor.overlay)
    }

    /**
     * Добавляет оверлей в список редактируемых.
     */
    fun addOverlay(overlay: BaseOverlay) {
        // добавляем в начало списка, чтобы новый оверлей был отображен поверх
        editors?.add(0, createEditor(overlay))
        resizeEditors()
        invalidate()
    }

    override fun onButtonClick(baseEditor: SelectionFrame, button: RadialMenu.RadialButton): Boolean {
        return when (button.itemId) {
            2 -> {
                popupMenu = OptionsPopup(context, baseEditor).apply {
                    setChangeListener(this@OverlaysEditorView)
                    setDeleteListener(this@OverlaysEditorView)
                    setMaxBounds(viewWidth, viewHeight)
                    // The popup opens at the bottom-right corner of the pressed button and is
                    // limited to the view size.
                    showAt(this@OverlaysEditorView, button.bounds!!.right.toInt(), button.bounds!!.bottom.toInt())
                }
                true
            }

            0 -> {
                lockPositionListener?.onLockPosition(baseEditor.overlay)
                true
            }

            else -> menuItemClickListener?.onMenuItemClick(button.itemId, baseEditor.overlay) ?: false
        }
    }

    override fun onChanged(editor: SelectionFrame) {
        invalidate()
        updateButtonPosition(editor)
        // The popup is re-anchored to the bottom-right corner of the last menu button, after
        // positionAround has moved the menu.
        val lastButton = radialMenu.getButton(radialMenu.buttonCount - 1)

        // обновляем расположение всплывающего меню
        popupMenu?.update(lastButton.bounds!!.right.toInt(), lastButton.bounds!!.bottom.toInt(),
            popupMenu!!.width, popupMenu!!.height)
    }

    /**
     * Удаляет выбранный оверлей из списка редактируемых.
     */
    fun removeOverlay(baseOverlay: BaseOverlay) {
        editors?.let {
            // Only the first editor with a matching id is removed.
            val iterator = editors!!.iterator()
            while (iterator.hasNext()) {
                val editor = iterator.next()
                // сравниваем идентификаторы и удаляем при нахождении
                if (editor.overlay.id == baseOverlay.id) {
                    iterator.remove()
                    break
                }
            }
        }

        // скрываем меню
        popupMenu?.dismiss()

        // отпускаем кнопку редактора
        radialMenu.resetState()
        invalidate()
    }

    /**
     * A new list is returned in editor order, with the topmost overlay first.
     */
    val overlays: List<BaseOverlay>
        get() = mutableListOf<BaseOverlay>().also { list ->
            editors?.forEach { editor ->
                list.add(editor.overlay)
            }
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawn from the end so index 0 is painted last and sits on top; addOverlay inserts at 0,
        // so the newest overlay covers older ones.
        for (i in editors!!.indices.reversed()) {
            editors!![i].draw(canvas)
        }
        radialMenu.draw(canvas)

        for (editor in editors!!) {
            val overlay = editor.overlay
            // Only type 4 editors are cast to StreamLabelRenderer; for those this cast relies on
            // createEditor having built a StreamLabelRenderer for that type.
            if(overlay.mType == 4) {
                val labelRenderer = editor as StreamLabelRenderer
                if (labelRenderer.isScrolling) {
                    // A scrolling label schedules another redraw of its own bounds from inside
                    // onDraw, so frames keep coming for as long as it scrolls.
                    invalidate(labelRenderer.getBounds())
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        // переинициализируем поверхности холста
        editors?.forEach { editor -> editor.clearRectSet() }
        // clearRectSet runs first, so after a measure every editor gets the new surface size, not
        // only the ones that never had one.
        resizeEditors()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While the animation flag is set, every touch is consumed and ignored, so no overlay can
        // be selected or moved.
        if (animation) return true

        // если событие обработано базовой реализацией - выходим
        if (super.onTouchEvent(event)) return true

        // события обрабатываются только тогда, когда представление включено
        if (!isEnabled) return false
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> handleDown(event.x, event.y)
            MotionEvent.ACTION_MOVE -> {
                dragSelected(event.x, event.y)
                // предотвращаем перехват событий родительскими элементами,
                // чтобы не обрабатывать свайпы, когда обрабатываем перемещение оверлея
                parent.requestDisallowInterceptTouchEvent(true)
                true
            }

            // ACTION_UP and ACTION_CANCEL both end the drag, so the parent may intercept touches
            // again even when the gesture is cancelled.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // при окончании действия вновь разрешаем перехват касаний
                parent.requestDisallowInterceptTouchEvent(false)
                stopDragging()
                true
            }

            else -> false
        }
    }

    /**
     * Выделяет редактор оверлея с тем же идентификатором и снимает
     * выделение с остальных.
     *
     * @param baseOverlay выделяемый оверлей.
     */
    fun setActive(baseOverlay: BaseOverlay) {
        radialMenu.resetState()
        editors?.forEach { editor ->
            if (editor.overlay.id.equals(baseOverlay.id)) {
                selectEditor(editor)
            } else {
                editor.isSelected = false
            }
        }
        invalidate()
    }

    fun setAnimation(animation: Boolean) {
        this.animation = animation
    }

    fun setBlacklist(filter: UrlFilter) {
        urlFilter = filter
    }

    fun setData(list: List<BaseOverlay>) {
        editors = mutableListOf()
        for (overlay in list) {
            // The given order is kept here, unlike addOverlay, so the first item in the list is
            // drawn on top.
            editors?.add(createEditor(overlay))
        }
        resizeEditors()
        invalidate()
    }

    /**
     * Переносит цвета в оверлей с тем же идентификатором и обновляет его редактор.
     */
    fun setTextOverlay(baseTextOverlay: BaseTextOverlay) {
        editors?.let { editors ->
            val editor = editors.firstOrNull { it.overlay.id == baseTextOverlay.id } ?: run {
                invalidate()
                return
            }
            // The matching editor's overlay must be a BaseTextOverlay and the editor a
            // BaseTextRenderer, otherwise the casts throw.
            val overlay = editor.overlay as BaseTextOverlay
            overlay.textColor = baseTextOverlay.textColor
            overlay.backgroundColor = baseTextOverlay.backgroundColor
            (editor as BaseTextRenderer).updateTextStyle()
            // The menu is reset and reattached so it is positioned around the restyled editor's
            // rect.
            radialMenu.reset()
            radialMenu.attachEditor(editor)
            updateButtonPosition(editor)
        }
        invalidate()
    }

    init {
        initEditors()
    }
}
