/*
 * Binds video Data to cards that show a name, a description and a thumbnail loaded by Picasso, and
 * opens MediaPlayerActivity with the item's id when a card is tapped. The fragment builds the
 * adapter with the first page and appends later pages through addItems. Each Holder is its own
 * coroutine scope on the main thread and uses it to slide cards in as they are bound. A scroll
 * listener, registered while the adapter is attached, clears the shared canAnimate flag; after
 * that, cards use a short fixed delay instead of one staggered by position. Recycling a holder
 * cancels its pending animation coroutine.
 */
package ru.torritra.torritra.donatetv

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import ru.torritra.torritra.R
import kotlin.coroutines.CoroutineContext

class DonateTVListAdapter(val items: List<Data>) : RecyclerView.Adapter<DonateTVListAdapter.Holder>() {

    private var gridLayout: Boolean = false
    /**
     * Cleared on the first scroll state change; nothing in this adapter sets it back to true.
     */
    var canAnimate: Boolean = true
    private val animationStopper = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            canAnimate = false
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Stable ids come from the hash of the item id; all items with a null id get 0.
     */
    override fun getItemId(position: Int): Long = items[position].id?.hashCode()?.toLong() ?: 0L

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The layout kind is read once here and decides whether onBindViewHolder sets the grid
        // margin.
        gridLayout = (recyclerView.layoutManager is GridLayoutManager)
        recyclerView.addOnScrollListener(animationStopper)
        super.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * Null or empty input returns without notifying. Appending 5 items to 10 notifies an insert of
     * 5 at position 10, covering positions 10 to 14. The cast below requires the constructor's
     * list to be mutable.
     */
    fun addItems(list: List<Data>?) {
        if (list.isNullOrEmpty()) return
        val oldSize = items.size
        val newSize = list.size
        (items as MutableList<Data>).addAll(list)
        notifyItemRangeInserted(oldSize, newSize)
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        super.onViewAttachedToWindow(holder)
        val context = holder.itemView.context
        // The position is read when the view attaches and is used by the click; the listener is
        // removed again on detach.
        val position  = holder.adapterPosition
        holder.itemView.setOnClickListener {
            val intent = Intent(context, MediaPlayerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("videoId", items[position].id)
            context.startActivity(intent)
        }
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        super.onViewDetachedFromWindow(holder)
        holder.itemView.setOnClickListener(null)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // In the two-column grid, even positions are in the left column. Their right margin makes
        // the gap between the columns; the right column has none.
        if (gridLayout) {
            val lp = holder.itemView.layoutParams as GridLayoutManager.LayoutParams
            lp.rightMargin = if (position % 2 == 0) holder.itemView.resources.getDimensionPixelOffset(R.dimen.fab_margin_half) else 0
        }
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.fragment_donate_tv_recyclerview, parent, false)
        return Holder(v)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeOnScrollListener(animationStopper)
    }

    override fun onViewRecycled(holder: Holder) {
        // Stops a slide-in that has not run yet, so it cannot move the view after it is reused for
        // another item.
        holder.cancelScope()
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view), CoroutineScope {

        val thumbnail: ImageView = view.findViewById(R.id.donate_tv_cardview_thumbnail)
        private val username: TextView = view.findViewById(R.id.donate_tv_cardview_username)
        private val description: TextView = view.findViewById(R.id.donate_tv_cardview_description)
        /**
         * Each holder has its own Job; launch on Dispatchers.Main posts the animation to run after
         * the current bind returns.
         */
        private val scope = Job() + Dispatchers.Main

        override val coroutineContext: CoroutineContext get() = scope

        // Slides the item in from the left; before the first scroll items are staggered by position.
        private fun addAnimation() {
            // Read before the coroutine starts. Position 2 with animation on becomes 3, giving a
            // 300 ms delay and a 100 ms duration; NO_POSITION (-1) gives the first timing of a 100
            // ms delay and 200 ms.
            var position = adapterPosition
            launch {
                // Once animation is turned off, position becomes NO_POSITION, so the "first"
                // timing below is used.
                if (!canAnimate) { position = RecyclerView.NO_POSITION }
                val first = position == RecyclerView.NO_POSITION
                position++
                itemView.translationX = -400f
                itemView.alpha = 0f
                val animatorSet = AnimatorSet()
                val animatorTranslationX = ObjectAnimator.ofFloat(itemView, "translationX", -400f, 0f)
                // With one value, the animator runs from the current alpha, which is set to 0
                // above, up to 1.
                val animatorAlpha = ObjectAnimator.ofFloat(itemView, "alpha", 1f)
                ObjectAnimator.ofFloat(itemView, "alpha", 0f).start()
                animatorTranslationX.startDelay =  if (first) 100 else position.times(100).toLong()
                animatorTranslationX.duration = if (first) 200 else 100
                animatorSet.playTogether(animatorTranslationX, animatorAlpha)
                animatorSet.start()
            }
        }

        fun bind(videoItem: Data) {
            addAnimation()
            val resources = itemView.context.resources
            val displayMetrics = resources.displayMetrics
            // Screens with density below 2 show two lines of name and description, all others
            // three.
            val maxLines: Int = if (displayMetrics.density < 2) 2 else 3
            username.maxLines = maxLines
            description.maxLines = maxLines
            username.text = videoItem.name
            description.text = videoItem.description
            // Reset on every bind, because onError below may have left a reused view at
            // CENTER_INSIDE.
            thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
            if (!videoItem.images?.original.isNullOrEmpty()) {
                val request = Picasso.with(itemView.context).load(videoItem.images?.original)
                request.error(R.drawable.ic_unknown_light)
                request.into(thumbnail, object : Callback {
                    override fun onError() {
                        // Shows the error drawable whole rather than cropped.
                        thumbnail.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    }
                    override fun onSuccess() {}
                })
            } else {
                // Cancels a load still running for this reused view, so an earlier item's image
                // cannot land here.
                Picasso.with(itemView.context).cancelRequest(thumbnail)
                thumbnail.setImageDrawable(null)
            }
        }

        /**
         * Only the children are cancelled; the Job stays active, so later binds can still launch
         * on it.
         */
        fun cancelScope() = coroutineContext.cancelChildren()

    }

}
