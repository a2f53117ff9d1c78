/*
 * Shows a paged list of streams: the fragment observes the streams LiveData of StreamsViewModel,
 * builds a StreamsListAdapter from the first non-empty result and appends later results to it. A
 * scroll listener requests the page at nextPageUrl once the user nears the end of the list. It
 * uses loading and previousTotal as a latch so that each page is asked for once. Swipe-to-refresh
 * drops the adapter and reloads. onDestroyView stores the listed items back into the view model
 * and then resets the paging state.
 */
package ru.torritra.torritra.streams

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.analytics.FirebaseAnalytics
import ru.torritra.torritra.MainActivity
import ru.torritra.torritra.R

class StreamsFragment : Fragment() {
    var viewModel: StreamsViewModel? = null
        private set

    var previousTotal = 0 // The total number of items in the dataset after the last load
    var firstVisibleItem : Int = 0
    var visibleItemCount : Int = 0
    var totalItemCount : Int = 0
    /**
     * Taken from each non-empty result; a null or empty value stops further page requests.
     */
    var nextPageUrl: String? = null
    var loading = true // True if we are still waiting for the last set of data to load.
    val visibleThreshold = 6 // The minimum amount of items to have below your current scroll position before loading more.

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_streams, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivity)?.setToolbarTitle(R.string.menu_streams)

        requireView().findViewById<LottieAnimationView>(R.id.pb_streams_list).visibility = View.VISIBLE

        val streamsNoResultTextView = requireView().findViewById<TextView>(R.id.streams_no_result_textview)
        streamsNoResultTextView.visibility = View.GONE

        // FireBase Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "torritra")
        context?.let {
            FirebaseAnalytics.getInstance(it).logEvent("stream_list_open", bundle)
        }

        // Masking keeps only the size bits of screenLayout, so XLARGE screens get a two-column
        // grid.
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        val layoutManager = if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // Extra large screen
            GridLayoutManager(context, 2)
        } else {
            // other screen size groups, including the undefined size
            LinearLayoutManager(context)
        }
        requireView().findViewById<RecyclerView>(R.id.streams_list).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.streams_list).setHasFixedSize(true) // Adapter changes do not resize the RecyclerView

        adjustPadding(resources.configuration)

        viewModel = ViewModelProviders.of(this).get(StreamsViewModel::class.java)
        viewModel?.streams?.observe(viewLifecycleOwner, object : Observer<StreamsModel> {
            override fun onChanged(streamsModel: StreamsModel?) {
                val list = streamsModel?.data
                // Null, missing or empty data shows the no-result text only while nothing is
                // listed, so an empty later page leaves the loaded items on screen.
                if (streamsModel == null || list == null || list.isEmpty()) {
                    if (requireView().findViewById<RecyclerView>(R.id.streams_list).adapter == null) {
                        requireView().findViewById<TextView>(R.id.streams_no_result_textview).visibility = View.VISIBLE
                    }
                    // A failed request (null) lets the next scroll ask for the page again.
                    if (streamsModel == null) loading = false
                } else {
                    requireView().findViewById<TextView>(R.id.streams_no_result_textview).visibility = View.GONE
                    nextPageUrl = streamsModel.next_page_url
                    val rvStreams = requireView().findViewById<RecyclerView>(R.id.streams_list)
                    // A null adapter means a first load or a refresh, so a new adapter is built
                    // and faded in from the zero alpha that refresh set; otherwise the page is
                    // appended.
                    if (rvStreams.adapter == null) {
                        streamsModel.data?.let {
                            val adapter = StreamsListAdapter(it)
                            adapter.setHasStableIds(true)
                            requireView().findViewById<RecyclerView>(R.id.streams_list).adapter = adapter

                            requireView().findViewById<RecyclerView>(R.id.streams_list).animate().setDuration(1000).alpha(1.0f).start()
                        }
                    } else {
                        (requireView().findViewById<RecyclerView>(R.id.streams_list).adapter as StreamsListAdapter).appendStreams(streamsModel.data)
                    }
                }

                requireView().findViewById<LottieAnimationView>(R.id.pb_streams_list).visibility = View.INVISIBLE
            }
        })

         requireView().findViewById<RecyclerView>(R.id.streams_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                visibleItemCount = recyclerView.childCount
                totalItemCount = recyclerView.layoutManager?.itemCount ?: visibleItemCount
                // The cast holds for both managers chosen above, since GridLayoutManager extends
                // LinearLayoutManager.
                firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                // After a request, loading stays set until the item count grows past the count
                // recorded earlier, so repeated scroll events do not ask for the same page twice.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false
                        previousTotal = totalItemCount
                    }
                }

                // Example: 20 items, 5 on screen and the first visible at position 9 give 15 <=
                // 15, so the next page is requested.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    if (nextPageUrl.isNullOrEmpty()) {
                        // Empty when there is no next page
                        return
                    } else {
                        // Load more
                        requireView().findViewById<LottieAnimationView>(R.id.pb_streams_list).visibility = View.VISIBLE
                        viewModel?.loadStreams(nextPageUrl)
                        loading = true
                    }
                }
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.streams_SwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The new first page starts the paging count over.
                previousTotal = 0
                loading = true
                viewModel?.reload()

                requireView().findViewById<LottieAnimationView>(R.id.pb_streams_list).visibility = View.VISIBLE
                // The swipe spinner is hidden at once; the Lottie view shows progress until the
                // observer hides it.
                requireView().findViewById<SwipeRefreshLayout>(R.id.streams_SwipeRefreshLayout).isRefreshing = false

                requireView().findViewById<RecyclerView>(R.id.streams_list).animate().setDuration(500).alpha(0.0f).start()
                // Clearing the adapter makes the observer build a new list for the reloaded first
                // page instead of appending to the old one.
                requireView().findViewById<RecyclerView>(R.id.streams_list).adapter = null
            }
        })
    }

    override fun onDestroyView() {
        viewModel?.cancelCall()
        // The held page becomes every listed stream, so a recreated view lists all loaded pages
        // and goes on from the next one, counting its pages afresh.
        (requireView().findViewById<RecyclerView>(R.id.streams_list)?.adapter as? StreamsListAdapter)?.let {
            viewModel?.streamsLiveData?.value = StreamsModel(null, it.items, nextPageUrl, null)
        }
        requireView().findViewById<RecyclerView>(R.id.streams_list)?.removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.streams_list)?.adapter = null
        // With these reset, the recreated view's scroll listener starts as it does on first open.
        nextPageUrl = null
        previousTotal = 0
        loading = true
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustPadding(newConfig)
    }

    /**
     * Portrait uses the top padding on all four sides, which also removes any landscape side
     * padding; other orientations leave the padding as it is.
     */
    private fun adjustPadding(newConfig: Configuration?) {
        newConfig?.let {
            val pad = requireView().findViewById<RecyclerView>(R.id.streams_list).paddingTop

            when (it.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> requireView().findViewById<RecyclerView>(R.id.streams_list).setPadding(pad,pad,pad,pad)
                Configuration.ORIENTATION_LANDSCAPE -> {
                    // Example: at screenWidthDp 900, (900 - 300) / 2 = 300 is added to each side,
                    // leaving the list the middle third of the width.
                    val padW = (it.screenWidthDp - (it.screenWidthDp / 3)) / 2
                    requireView().findViewById<RecyclerView>(R.id.streams_list).setPadding(pad+padW,pad,pad+padW,pad)
                }
            }
        }
    }
}
