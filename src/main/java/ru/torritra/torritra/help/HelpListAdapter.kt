/*
 * Shows a list of help questions and answers as fading-in cards, one HelpItem per row. Binding
 * sets the question at once and converts the answer's HTML to styled text on a background
 * dispatcher, then writes it back on the main thread through the holder's own coroutine scope. A
 * scroll listener flips a flag shared by all holders, so each card's fade-in delay stops growing
 * with its position. Cards whose answer holds a link get a click listener while attached, which is
 * removed on detach, and recycling cancels the holder's pending coroutines.
 */
package ru.torritra.torritra.help

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torritra.torritra.R
import ru.torritra.torritra.utils.UiUtils
import kotlin.coroutines.CoroutineContext

class HelpListAdapter(private val faq: List<HelpItem>) : RecyclerView.Adapter<HelpListAdapter.Holder>() {

    /**
     * Shared by every holder; the first scroll state change sets it to false and nothing in this
     * adapter sets it back to true.
     */
    private var animateEnabled = true

    override fun getItemCount(): Int = faq.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                animateEnabled = false
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        super.onViewAttachedToWindow(holder)
        val context = holder.itemView.context
        // The position is captured here, so the click listener below looks up the item that was
        // bound when the view was attached.
        val position = holder.adapterPosition
        faq[position].processedAnswer?.let { answer ->
            if (UiUtils.containsLink(answer)) {
                holder.itemView.setOnClickListener {
                    holder.itemView.findViewById<TextView>(R.id.cardview_help_textview).visibility = View.VISIBLE
                    UiUtils.openLink(context, UiUtils.extractUrl(faq[position].processedAnswer!!))
                }
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(faq[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.fragment_help_recyclerview, parent, false)
        return Holder(layout)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Removes every scroll listener on the RecyclerView, not only the one added in
        // onAttachedToRecyclerView.
        recyclerView.clearOnScrollListeners()
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        super.onViewDetachedFromWindow(holder)
        holder.itemView.setOnClickListener(null)
    }

    /**
     * Cancelling the children stops a pending answer parse or fade-in from touching a view that is
     * being rebound to another item.
     */
    override fun onViewRecycled(holder: Holder) = holder.cancelJobs()

    inner class Holder(view: View) : RecyclerView.ViewHolder(view), CoroutineScope {
        private val titleView = view.findViewById<TextView>(R.id.cardview_help_title)
        private val descriptionView = view.findViewById<TextView>(R.id.cardview_help_textview)
        // Each holder owns its Job, so cancelling it affects only this row's coroutines.
        private val scope = Job() + Dispatchers.Main

        override val coroutineContext: CoroutineContext
            get() = scope

        init {
            // The mask keeps only the size bits of screenLayout, so the comparison sees the screen
            // size class alone.
            val layoutSize = view.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            if (layoutSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                val params = itemView.layoutParams as ViewGroup.MarginLayoutParams

                // Tablet cards get five times the usual bottom margin.
                params.setMargins(0, 0, 0, itemView.resources.getDimensionPixelOffset(R.dimen.card_layout_marginBottom) * 5)
                view.requestLayout()
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.resources.getDimension(R.dimen.card_title_textsize_tablet))
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.resources.getDimension(R.dimen.card_textsize_tablet))
            }
        }

        fun cancelJobs() = coroutineContext.cancelChildren()

        @SuppressLint("ObjectAnimatorBinding")
        private fun addAnimation() {
            // Position 3 becomes 4, so the delay is 4 * 500 / 3 = 666 ms by integer division;
            // after a scroll, NO_POSITION (-1) becomes 0 and the delay is 250 ms.
            var animatePosition = adapterPosition
            // Hide the view until it fades in
            itemView.alpha = 0f
            // The flag is read when the coroutine runs on the main dispatcher, so a scroll that
            // starts before then already gives the fixed delay.
            launch {
                // Once the list has been scrolled, use the fixed delay
                if (!animateEnabled) animatePosition = RecyclerView.NO_POSITION
                val useFixedDelay = animatePosition == RecyclerView.NO_POSITION
                animatePosition++

                // Create a new animator
                val animator = AnimatorSet()
                val alphaAnimator = ObjectAnimator.ofFloat(itemView, "alpha", 0f, 0.5f, 1.0f)
                ObjectAnimator.ofFloat(itemView, "alpha", 0.0f).start()

                // Delay grows with the item position, fixed delay after scrolling
                alphaAnimator.startDelay = if (useFixedDelay) FIXED_DELAY else animatePosition * DELAY_ALPHA / 3
                alphaAnimator.duration = ALPHA_DURATION
                animator.play(alphaAnimator)
                alphaAnimator.start()
            }
        }

        fun bind(faqItem: HelpItem) {
            // Add a fade in animation to the view
            addAnimation()
            // Set the title of the view
            titleView.text = faqItem.question
            // A reused holder drops the previous item's answer
            descriptionView.text = null
            // Parse the description HTML off the main thread
            faqItem.processedAnswer?.let {
                // An empty answer leaves the description cleared and starts no parse.
                if (it.isEmpty()) return@let
                launch {
                    // HTML parsing runs on the Default dispatcher, and the coroutine resumes on
                    // the main dispatcher to touch the view.
                    val description = withContext(Dispatchers.Default) {
                        // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the
                        // deprecated single-argument overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
                        else
                            @Suppress("DEPRECATION")
                            Html.fromHtml(it)
                    }
                    // The text is set only if the coroutine is still active, so a result that
                    // arrives after cancelJobs does not overwrite a rebound view.
                    if (isActive) descriptionView.text = description
                }
            }
        }
    }

    /**
     * All three values are milliseconds, as used for the animator's duration and start delay.
     */
    companion object {
        private const val ALPHA_DURATION = 500L
        private const val DELAY_ALPHA = 500L
        private const val FIXED_DELAY = 250L
    }
}
