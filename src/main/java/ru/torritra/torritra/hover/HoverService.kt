/*
 * Runs the floating control widget as a started service. The first accepted start command builds a
 * HoverView in an overlay window, gives it a one-tab menu and shows it. The started flag guards
 * both building and teardown, so the view is created once and removed once. Stream errors, a
 * stream stop, the view's exit listener and onDestroy all end in stopHover. stopHover hides and
 * removes the view and stops the service.
 */
package ru.torritra.torritra.hover

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import ru.torritra.torritra.R
import ru.torritra.torritra.camera.StreamBroadcastReceiver
import ru.torritra.torritra.camera.StreamEventListener
import ru.torritra.torritra.hover.layout.HoverLayoutParams
import ru.torritra.torritra.hover.permission.OverlayPermissionChecker
import ru.torritra.torritra.hover.window.OverlayWindowManager

/**
 * Контейнер для отображения виджита управления.
 */
class HoverService : Service(), StreamEventListener {
    /**
     * Delivers stream events to this service; registered in onCreate and unregistered in
     * onDestroy.
     */
    private val registrar = StreamBroadcastReceiver(this)
    /**
     * True from the first accepted start until stopHover; it also tells whether the lateinit
     * hoverView has been assigned, so it can be read safely.
     */
    private var started = false

    lateinit var hoverView: HoverView

    override fun onMicOn() {
    }

    override fun onMicOff() {
    }

    override fun onError() {
        stopHover()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        registrar.registerActions(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without overlay permission the service stops before drawing anything.
        if (!OverlayPermissionChecker.isGranted(getApplicationContext())) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The system passes a null intent when it restarts a sticky service, so such a restart
        // ends the service instead of rebuilding the view.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Further start commands while running do not build a second view.
        if (!started) {
            started = true
            startHover(intent)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        registrar.unregisterActions(this)
        // Does nothing if the widget never started or was already stopped.
        stopHover()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The old window is removed and a new one is built for the new configuration, but only
        // once a start command got through.
        if (started) {
            hoverView.remove()
            startHover(null)
        }
    }

    override fun onStreamPause() {
    }

    override fun onStreamResume() {
    }

    override fun onStreamStart(intent: Intent) {
    }

    override fun onStopStream() {
        stopHover()
    }

    /**
     * Создание и отображение окна
     */
    private fun startHover(intent: Intent?) {
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        hoverView = HoverView.create(
            this,
            OverlayWindowManager(windowManager),
            HoverLayoutParams(1, 0.5f)
        )
        // Exiting from the view stops the whole service.
        hoverView.setOnExitListener { stopHover() }
        // Prepared before configureView sets the menu and shows the view.
        hoverView.prepare()
        configureView(hoverView)
    }

    /**
     * Закрытие окна
     */
    fun stopHover() {
        if (started) {
            hoverView.hide()
            hoverView.remove()
            // Clearing the flag turns the later stopHover call from onDestroy, which follows
            // stopSelf, into a no-op.
            started = false
            stopSelf()
        }
    }
    private fun configureView(view: HoverView) {
        view.menu = createMenu()
        view.show()
    }

    private fun createMenu(): HoverMenu {
        val appContext = getApplicationContext()
        return SingleSectionMenu(appContext)
    }

    /**
     * A menu with exactly one tab, at position 0, whose item has id "1".
     */
    private class SingleSectionMenu(private val context: Context) : HoverMenu() {
        private val sectionName: String = "singlesectionmenu"
        private val itemId = "1"
        private val item: Item
        private val tabCount = 1

        /**
         * Built in init because createIcon and createContent need the context from the
         * constructor.
         */
        init {
            item = Item(ItemId(itemId), createIcon(), createContent())
        }

        override val menuName: String
            get() = sectionName

        override fun getTabCount() = tabCount

        /**
         * Both lookups return null for any position or id other than the single item's.
         */
        override fun getItem(tabPosition: Int): Item? {
            return if (tabPosition == 0) item else null
        }

        override fun getItem(id: ItemId): Item? {
            return if (id == item.id) item else null
        }

        private fun createIcon(): View {
            val icon = ImageView(context)
            icon.setImageResource(R.drawable.tab_background)
            // CENTER_INSIDE scales the drawable down to fit the tab if needed, but never up.
            icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
            return icon
        }

        private fun createContent(): HoverContent {
            return HoverTabContent(context)
        }
    }
}
