/*
 * Shows a paged list of videos from DonateTVViewModel. The first page observed builds a
 * DonateTVListAdapter, and later pages are appended to it. A scroll listener asks the view model
 * for the next page, by its token, once the end of the list is near. The observer, the scroll
 * listener, the refresh listener and onDestroyView all share the fields previousTotal, loading and
 * nextPageToken; the last two reset them so paging starts over. Pull to refresh reloads from the
 * view model and drops the adapter, so the next page observed builds a new one, and in landscape
 * extra side padding narrows the list.
 */
package ru.torritra.torritra.donatetv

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
import ru.torritra.torritra.MainActivity
import ru.torritra.torritra.R

class DonateTVFragment : Fragment() {

    private var viewModel: DonateTVViewModel? = null
    /**
     * Item count recorded when the last requested page arrived; a larger count shows that the page
     * has been added.
     */
    private var previousTotal = 0
    /**
     * True from the start and from each request until the list grows past previousTotal, so no
     * second request is sent while one is pending.
     */
    private var loading = true
    /**
     * How many items may remain past the first visible one before the next page is asked for.
     */
    private val visibleThreshold = 6
    private var firstVisibleItem: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Token of the page after the last one received; when it is null or empty, no further page is
     * requested.
     */
    private var nextPageToken: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_donate_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LottieAnimationView>(R.id.pb_donate_tv_list).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.donate_tv_no_result_textview).visibility = View.GONE
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // Extra large screens get a two-column grid, all others a single column.
        val spanCount: Int = if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) 2 else 1
        requireView().findViewById<RecyclerView>(R.id.donate_tv_list).layoutManager = when (spanCount) {
            2 -> GridLayoutManager(context, 2)
            else -> LinearLayoutManager(context)
        }
        requireView().findViewById<RecyclerView>(R.id.donate_tv_list).setHasFixedSize(true)
        updatePadding(resources.configuration)
        viewModel = ViewModelProviders.of(this).get(DonateTVViewModel::class.java)
        val donateTvLiveData = viewModel?.getDonateTvLiveData()
        donateTvLiveData?.observe(viewLifecycleOwner, Observer<DonateTVModel> { page ->
            if (page != null && !page.data.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.donate_tv_no_result_textview).visibility = View.GONE
                // Kept for the scroll listener and for onDestroyView, which stores it with the
                // listed items.
                nextPageToken = page.nextPageToken
                // No adapter means this is the first page for this view or the first page after a
                // refresh. It gets a new adapter, and the list fades in to full alpha, undoing the
                // fade-out on refresh. Later pages go to addItems, which casts the adapter's list
                // to MutableList, so the list passed here must be mutable.
                if (requireView().findViewById<RecyclerView>(R.id.donate_tv_list).adapter == null) {
                    val adapter = DonateTVListAdapter(page.data!!)
                    adapter.setHasStableIds(true)
                    requireView().findViewById<RecyclerView>(R.id.donate_tv_list).adapter = adapter
                    requireView().findViewById<RecyclerView>(R.id.donate_tv_list).animate().setDuration(1000).alpha(1f).start()
                } else {
                    (requireView().findViewById<RecyclerView>(R.id.donate_tv_list).adapter as DonateTVListAdapter).addItems(page.data)
                }
            } else {
                // Null or empty data shows the no-result text while nothing is listed. The progress
                // indicator is hidden in both branches.
                if (requireView().findViewById<RecyclerView>(R.id.donate_tv_list).adapter == null) {
                    requireView().findViewById<TextView>(R.id.donate_tv_no_result_textview).visibility = View.VISIBLE
                }
                // A failed request (null) lets the next scroll ask for the page again.
                if (page == null) loading = false
            }
            requireView().findViewById<LottieAnimationView>(R.id.pb_donate_tv_list).visibility = View.INVISIBLE
        })
        requireView().findViewById<RecyclerView>(R.id.donate_tv_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                visibleItemCount = recyclerView.childCount
                totalItemCount = recyclerView.layoutManager?.itemCount ?: visibleItemCount
                // The cast also holds for the grid, because GridLayoutManager extends
                // LinearLayoutManager.
                firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                if (loading) {
                    // A count larger than the one at the last request means that page came in, so
                    // further requests may go out.
                    if (totalItemCount > previousTotal) {
                        loading = false
                        previousTotal = totalItemCount
                    }
                }
                // Request the next page once the end of the list comes within the threshold
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // With 20 items, 5 on screen and the first visible at position 9, 20 - 5 = 15
                    // is not above 9 + 6 = 15, so the request is made if a token remains.
                    if (!nextPageToken.isNullOrEmpty()) {
                        requireView().findViewById<LottieAnimationView>(R.id.pb_donate_tv_list).visibility = View.VISIBLE
                        viewModel?.loadDonateTv(nextPageToken)
                        // Set only when a request is really sent, so an empty token leaves loading
                        // false.
                        loading = true
                    }
                }
            }
        })
        requireView().findViewById<SwipeRefreshLayout>(R.id.donate_tv_SwipeRefreshLayout).setOnRefreshListener(
                object : SwipeRefreshLayout.OnRefreshListener{
                    override fun onRefresh() {
                        // The new first page starts the paging count over.
                        previousTotal = 0
                        loading = true
                        viewModel?.reload()
                        requireView().findViewById<LottieAnimationView>(R.id.pb_donate_tv_list).visibility = View.VISIBLE
                        // The swipe spinner stops at once; the Lottie indicator shows progress
                        // instead.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.donate_tv_SwipeRefreshLayout).isRefreshing = false
                        requireView().findViewById<RecyclerView>(R.id.donate_tv_list).animate().setDuration(500).alpha(0f).start()
                        // Dropping the adapter makes the observer build a new one from the
                        // reloaded first page.
                        requireView().findViewById<RecyclerView>(R.id.donate_tv_list).adapter = null
                    }
                }
        )
    }

    private fun updatePadding(configuration: Configuration?) {
        if (configuration != null) {
            // Top padding is only ever set back to itself here, so using it as the base keeps
            // repeated calls from adding the landscape offset a second time.
            val basePadding: Int = requireView().findViewById<RecyclerView>(R.id.donate_tv_list).paddingTop
            when (configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    requireView().findViewById<RecyclerView>(R.id.donate_tv_list).setPadding(basePadding, basePadding, basePadding, basePadding)
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    // With screenWidthDp 900, offset is (900 - 900 / 3) / 2 = 300, which is added
                    // to basePadding on the left and the right.
                    val offset: Int = (configuration.screenWidthDp - (configuration.screenWidthDp / 3)) / 2
                    requireView().findViewById<RecyclerView>(R.id.donate_tv_list).setPadding(offset + basePadding, basePadding, offset + basePadding, basePadding)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pending request is cancelled and the held page becomes every listed video with the
        // next page's token, so a recreated view lists them all, goes on from there and counts
        // its pages afresh.
        viewModel?.cancelRequest()
        (view?.findViewById<RecyclerView>(R.id.donate_tv_list)?.adapter as? DonateTVListAdapter)?.let {
            viewModel?.donateTvHolder?.value = DonateTVModel(it.items, nextPageToken)
        }
        view?.findViewById<RecyclerView>(R.id.donate_tv_list)?.removeAllViews()
        view?.findViewById<RecyclerView>(R.id.donate_tv_list)?.adapter = null
        nextPageToken = null
        previousTotal = 0
        loading = true
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.setToolbarTitle(R.string.menu_donate_tv)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Padding follows the new orientation.
        updatePadding(newConfig)
    }

}
