/*
 * Shows up to twenty news items as cards that open their link in a custom tab when tapped. Binding
 * starts a fade-in, loads the first image with Picasso, and parses the HTML title and description
 * on a background dispatcher before setting them on the main thread. Each holder is its own
 * coroutine scope on the main dispatcher, and recycling cancels its running coroutines. Click
 * listeners exist only while a view is attached to the window.
 */
package ru.torritra.torritra.news

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torritra.torritra.R
import ru.torritra.torritra.utils.BitmapUtils
import ru.torritra.torritra.utils.UiUtils
import ru.torritra.torritra.utils.customtabs.CustomTabsHelper
import ru.torritra.torritra.utils.customtabs.CustomTabsHelper.CustomTabsCallback

class NewsListAdapter
(private val news: List<News>) : RecyclerView.Adapter<NewsListAdapter.Holder>()
{
	// Cleared on the first scroll-state change and never set back, after which every fade-in uses
	// the fixed 250 ms delay.
	private var animationsEnabled = true

	override fun getItemCount(): Int
	{
		// Caps the list at 20 rows: 35 items show 20, and 7 show 7.
		return if(news.size <= 20) news.size else 20
	}

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView)
	{
		recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener()
		{
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int)
			{
				animationsEnabled = false
				super.onScrollStateChanged(recyclerView, newState)
			}
		})

		super.onAttachedToRecyclerView(recyclerView)
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView)
	{
		// Removes every scroll listener on the RecyclerView, not only the one added in
		// onAttachedToRecyclerView.
		recyclerView.clearOnScrollListeners()
		super.onDetachedFromRecyclerView(recyclerView)
	}

	override fun onViewAttachedToWindow(holder: Holder)
	{
		super.onViewAttachedToWindow(holder)
		val context = holder.itemView.context
		// Position is read once at attach time and reused by the click listener below.
		val position = holder.adapterPosition

		holder.itemView.setOnClickListener(object: View.OnClickListener
		{
			override fun onClick(v: View?)
			{
				val customTabsBuilder = CustomTabsIntent.Builder()
				customTabsBuilder.addDefaultShareMenuItem()
				customTabsBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.vk_color_blue))
				customTabsBuilder.setShowTitle(true)
				customTabsBuilder.enableUrlBarHiding()
				val customTabsIntent = customTabsBuilder.build()
				val uri = Uri.parse(news[position].link.orEmpty())

				CustomTabsHelper.launch(context, customTabsIntent, uri, object: CustomTabsCallback
				{
					override fun openUri(fallbackContext: Context?, uri: Uri)
					{
						// Opens the link through UiUtils only when it is neither null nor empty.
						if(!news[position].link.isNullOrEmpty())
							UiUtils.openLink(fallbackContext, news[position].link)
					}
				})
			}
		})
	}

	override fun onBindViewHolder(holder: Holder, position: Int)
	{
		holder.bind(news[position])
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder
	{
		val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_news_recyclerview, parent, false)
		return Holder(view)
	}

	override fun onViewDetachedFromWindow(holder: Holder)
	{
		super.onViewDetachedFromWindow(holder)
		// Drops the listener so a detached view keeps no reference to the position captured on
		// attach.
		holder.itemView.setOnClickListener(null)
	}

	override fun onViewRecycled(holder: Holder)
	{
		// Cancels the holder's running coroutines but keeps its Job, so the next bind can launch
		// again.
		holder.cancelScope()
	}

	inner class Holder
	(view: View): RecyclerView.ViewHolder(view), CoroutineScope
	{
		private val titleView: TextView = view.findViewById(R.id.cardview_news_title)
		private val descriptionView: TextView = view.findViewById(R.id.cardview_news_textview)
		private val dateView: TextView = view.findViewById(R.id.cardview_news_date)
		val imageView: ImageView = view.findViewById(R.id.cardview_image)

		private val imageWidth = BitmapUtils.getContentWidth(view.context)

		private val scope: CoroutineContext

		init
		{
			// The Job lets cancelScope cancel all children together; Main makes launched blocks
			// run on the UI thread.
			scope = Job() + Dispatchers.Main

			// Larger bottom margin and text sizes on extra-large screens
			if((itemView.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				val params = itemView.layoutParams as ViewGroup.MarginLayoutParams

				// On extra-large screens the bottom margin is five times the normal card margin
				// and the other margins are zero.
				params.setMargins(
						0,
						0,
						0,
						itemView.resources.getDimensionPixelOffset(R.dimen.card_layout_marginBottom) * 5)

				itemView.requestLayout()

				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.resources.getDimension(R.dimen.card_title_textsize_tablet))
				descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.resources.getDimension(R.dimen.card_textsize_tablet))
				dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.resources.getDimension(R.dimen.news_card_date_textsize_tablet))
			}
		}

		override val coroutineContext get() = scope

		private fun addAnimation()
		{
			val startPosition = adapterPosition

			// Hidden at once so the card stays invisible until its delayed fade begins.
			itemView.alpha = 0f

			launch {
				val isFirstShow = !animationsEnabled || startPosition == RecyclerView.NO_POSITION
				val position = startPosition + 1

				val set = AnimatorSet()

				val alpha = ObjectAnimator.ofFloat(itemView, "alpha", 0f, 0.5f, 1f)
				ObjectAnimator.ofFloat(itemView, "alpha", 0f).start()
				// Delay is (position + 1) * 500 / 3 ms in integer math: position 0 gives 166 and
				// position 2 gives 500; after any scroll, or with no position, it is 250.
				alpha.startDelay = if(isFirstShow) 250 else position.toLong() * 500 / 3
				alpha.duration = 500

				set.play(alpha)

				alpha.start()
			}
		}

		fun cancelScope()
		{
			coroutineContext.cancelChildren()
		}

		fun bind(item: News)
		{
			addAnimation()

			val images = item.images

			if(!images.isNullOrEmpty())
			{
				// Loads the first image at the holder's width, keeping aspect ratio through height
				// 0, never enlarging it and bypassing the memory and disk caches.
				Picasso.with(itemView.context)
						.load(images[0].bigUrl)
						.resize(imageWidth, 0)
						.memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE)
						.networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
						.onlyScaleDown()
						.noFade()
						.into(imageView, object: Callback.EmptyCallback()
						{
							// The image becomes visible only after a successful load; on failure
							// its visibility is left as it was.
							override fun onSuccess()
							{
								imageView.visibility = View.VISIBLE
							}
						})
			}
			else
				imageView.visibility = View.GONE

			// Title and description HTML are parsed on the Default dispatcher; API 24 and up use
			// legacy mode, and older versions use the one-argument form.
			launch {
				val title = withContext(Dispatchers.Default) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						Html.fromHtml(item.title, Html.FROM_HTML_MODE_LEGACY)
					else
						Html.fromHtml(item.title)
				}

				val text = withContext(Dispatchers.Default) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						Html.fromHtml(item.description, Html.FROM_HTML_MODE_LEGACY)
					else
						Html.fromHtml(item.description)
				}

				// Skips setting text if the holder was recycled and its coroutine cancelled in the
				// meantime.
				if(isActive)
				{
					titleView.text = title
					descriptionView.text = text
					dateView.text = item.shortDate
				}
			}
		}
	}
}
