/*
 * Side panel that lists overlays as layers in a RecyclerView and switches between an empty
 * placeholder and that list. onFinishInflate wires everything up: the RecyclerView gets a linear
 * layout manager, an OverlayListAdapter, an ItemTouchHelper driven by MoveSwipeCallback and a
 * DividerDecoration. The public methods then pass through to the adapter, and whenever a selection
 * changes, the selected position is handed to the divider decoration so it can skip that row. The
 * add-source button and overlay taps are reported through the listener properties, and the panel
 * consumes every touch it receives.
 */
package ru.torritra.torritra.editor.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ru.torritra.torritra.R
import ru.torritra.torritra.editor.DividerDecoration
import ru.torritra.torritra.editor.overlay.BaseOverlay
import ru.torritra.torritra.editor.overlay.BaseTextOverlay

class EditorPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle), View.OnClickListener {

    private var emptyContainer: View? = null
    private var layersContainer: View? = null
    private var sourceRecyclerView: RecyclerView? = null

    private var open = false

    /**
     * The cast throws when the RecyclerView or its adapter is missing, so every adapter-backed
     * method needs onFinishInflate to have run first.
     */
    private val adapter: OverlayListAdapter
        get() = sourceRecyclerView?.adapter as OverlayListAdapter

    var onSourceClickListener: OnSourceClickListener? = null
    var onOverlaySelectedListener: OnOverlaySelectedListener? = null

    /**
     * The adapter is always updated, but the containers are switched only on the change from an
     * empty list to a non-empty one.
     */
    fun addOverlay(overlay: BaseOverlay) {
        adapter.addOverlay(overlay)
        // A null layersContainer also returns here, because null is not equal to GONE.
        if (layersContainer?.visibility != GONE)
            return

        emptyContainer?.visibility = GONE
        layersContainer?.visibility = VISIBLE
    }

    /**
     * Only stores the flag; nothing in the panel reads it or changes its own layout from it.
     */
    var isOpen: Boolean
        get() = open
        set(open) {
            this.open = open
        }

    // moves the overlay to the last position of the list
    fun moveOverlayToEnd(overlay: BaseOverlay) {
        val overlayIndex = adapter.indexOfOverlay(overlay)

        if (overlayIndex >= 0) {
            // For example, an overlay at index 1 in a list of 4 is moved to index 3; an index
            // below zero is ignored.
            adapter.onItemMoved(overlayIndex, adapter.itemCount - 1)
        }
    }

    /**
     * When the last overlay is removed, the panel switches back to the empty placeholder.
     */
    fun deleteOverlay(overlay: BaseOverlay) {
        adapter.removeOverlay(overlay)

        if (adapter.itemCount == 0) {
            emptyContainer?.visibility = VISIBLE
            layersContainer?.visibility = GONE
        }
    }

    /**
     * Returns the first DividerDecoration on the RecyclerView, which onFinishInflate adds, and
     * throws if none is attached.
     */
    fun getItemDecoration(): DividerDecoration {
        for (i in 0 until sourceRecyclerView!!.itemDecorationCount) {
            val itemDecoration = sourceRecyclerView!!.getItemDecorationAt(i)
            if (itemDecoration is DividerDecoration) {
                return itemDecoration
            }
        }
        throw IllegalStateException("cannot find DividerItemDecoration")
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Only the add-source button is handled; clicks from any other view are ignored.
            R.id.add_source -> onSourceClickListener?.onAddSourceClick()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        emptyContainer = findViewById(R.id.empty_container)
        layersContainer = findViewById(R.id.layers_container)
        sourceRecyclerView = findViewById(R.id.source_layers_recycler_view)

        sourceRecyclerView?.layoutManager = LinearLayoutManager(context)
        val addSource = findViewById<FloatingActionButton>(R.id.add_source)
        addSource.setOnClickListener(this)
        // If the RecyclerView is missing, setup stops here and no adapter, touch helper or divider
        // is installed.
        val recyclerView = sourceRecyclerView ?: return
        val overlayListAdapter = OverlayListAdapter()

        // The adapter and the touch helper reference each other: the callback moves and swipes
        // items in the adapter, and the adapter receives the helper so it can start a drag itself.
        val itemTouchHelper = ItemTouchHelper(MoveSwipeCallback(overlayListAdapter))
        overlayListAdapter.setItemTouchHelper(itemTouchHelper)
        itemTouchHelper.attachToRecyclerView(sourceRecyclerView)

        // Selection changes made inside the adapter update the divider; setSelectedOverlay does
        // the same for selections made from outside.
        overlayListAdapter.setSelectionListener(DecorationSyncListener())
        overlayListAdapter.setOverlaySelectionListener(OverlayClickListener())
        recyclerView.adapter = overlayListAdapter

        sourceRecyclerView?.addItemDecoration(
            DividerDecoration(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.divider_source_layers
                )
            )
        )
    }

    // the panel takes the given width divided by 2.5
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(
                (MeasureSpec.getSize(widthMeasureSpec) / 2.5f).toInt(),
                MeasureSpec.EXACTLY
            ),
            heightMeasureSpec
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true consumes every touch that reaches the panel, so those events go no
        // further up the view hierarchy.
        return true
    }

    /**
     * For an empty list, only the placeholder is shown, and the adapter keeps whatever overlays it
     * held before.
     */
    fun setData(overlays: List<BaseOverlay>) {
        if (overlays.isEmpty()) {
            emptyContainer?.visibility = VISIBLE
            layersContainer?.visibility = GONE
        } else {
            emptyContainer?.visibility = GONE
            layersContainer?.visibility = VISIBLE
            adapter.setOverlays(overlays)
        }
    }

    fun setOnOverlayPositionChangedListener(listener: OnOverlayPositionChangedListener?) {
        adapter.setMoveListener(listener)
    }

    /**
     * Passes an overlay whose text changed to the adapter so its row can show the new text.
     */
    fun setOverlay(updated: BaseTextOverlay) {
        adapter.updateOverlayText(updated)
    }

    /**
     * A null overlay is passed to the adapter as is, and the position it returns becomes the
     * divider's skip position.
     */
    fun setSelectedOverlay(activeOverlay: BaseOverlay?) {
        val position = adapter.selectOverlay(activeOverlay)
        getItemDecoration().setSkipPosition(position)
    }

    interface OnOverlayPositionChangedListener {
        fun onOverlayPositionChanged(fromPosition: Int, toPosition: Int)
    }

    interface OnSourceClickListener {
        fun onAddSourceClick()
    }

    interface OnOverlaySelectedListener {
        fun onOverlaySelected(overlay: BaseOverlay)
    }

    inner class DecorationSyncListener : OverlayListAdapter.OnSelectionChangedListener {
        override fun onSelectionChanged(position: Int) {
            getItemDecoration().setSkipPosition(position)
        }
    }

    inner class OverlayClickListener : OverlayListAdapter.OverlaySelectionListener {
        override fun onOverlaySelected(overlay: BaseOverlay) {
            onOverlaySelectedListener?.onOverlaySelected(overlay)
        }
    }
}
