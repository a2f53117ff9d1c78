/*
 * Shows the news list. When the view is created it shows a Lottie progress animation, sets up the
 * RecyclerView and its padding, then observes the view model's news LiveData; a non-empty list
 * installs an adapter, fades the list in and hides the progress. Pull-to-refresh hides the swipe
 * spinner, shows the progress, fades the list out and asks the view model to reload. All view
 * lookups go through findCachedView, which memoizes findViewById results in a map cleared when the
 * view is destroyed.
 */
package ru.torritra.torritra.news;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.List;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;

public final class NewsFragment extends Fragment {

    /**
     * Set in onViewCreated and null before that, which is why the refresh callback and
     * onDestroyView check it.
     */
    private NewsViewModel viewModel;

    /**
     * Drops every cached view so findCachedView never hands out views from a destroyed hierarchy.
     */
    public void clearViewCache() {
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Progress stays visible until the observer receives a non-empty list.
        LottieAnimationView progress = (LottieAnimationView) findCachedView(R.id.pb_news_list);
        progress.setVisibility(View.VISIBLE);
        RecyclerView newsList = (RecyclerView) findCachedView(R.id.news_list);
        newsList.setLayoutManager(new LinearLayoutManager(getContext()));
        ((RecyclerView) findCachedView(R.id.news_list)).setHasFixedSize(true);
        // An extra-large screen quadruples the list padding. This must run before
        // applyListPadding, which takes the top padding as its base.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // With an outer padding of 16 px, every side becomes 64 px.
            int outerPadding = getResources().getDimensionPixelOffset(R.dimen.activity_outer_padding);
            ((RecyclerView) findCachedView(R.id.news_list)).setPadding(4 * outerPadding, 4 * outerPadding, 4 * outerPadding, 4 * outerPadding);
        }
        applyListPadding(getResources().getConfiguration());
        // Scoped to this fragment, so the same instance and its loaded data outlive a recreated
        // view.
        this.viewModel = ViewModelProviders.of(this).get(NewsViewModel.class);
        if (this.viewModel != null) {
            // getNewsData starts a request only while the stored list is null or empty.
            LiveData<List<News>> newsData = this.viewModel.getNewsData();
            if (newsData != null) {
                // Bound to the view lifecycle, so the observer goes away with the view; a value
                // already set is delivered right after observing.
                newsData.observe(getViewLifecycleOwner(), new Observer<List<News>>() {
                    @Override
                    public void onChanged(List<News> list) {
                        // A null or empty list leaves the progress showing and the list at its
                        // current alpha.
                        if (list != null && !list.isEmpty()) {
                            RecyclerView newsList = (RecyclerView) NewsFragment.this.findCachedView(R.id.news_list);
                            newsList.setAdapter(new NewsListAdapter(list));
                            ((RecyclerView) NewsFragment.this.findCachedView(R.id.news_list)).animate().setDuration(1000L).alpha(1.0f).start();
                            LottieAnimationView progress = (LottieAnimationView) NewsFragment.this.findCachedView(R.id.pb_news_list);
                            progress.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }
        ((SwipeRefreshLayout) findCachedView(R.id.news_swiperefreshlayout)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LottieAnimationView progress = (LottieAnimationView) NewsFragment.this.findCachedView(R.id.pb_news_list);
                progress.setVisibility(View.VISIBLE);
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) NewsFragment.this.findCachedView(R.id.news_swiperefreshlayout);
                // The swipe spinner is hidden at once; the Lottie animation serves as the loading
                // indicator until the observer gets new data.
                refreshLayout.setRefreshing(false);
                ((RecyclerView) NewsFragment.this.findCachedView(R.id.news_list)).animate().setDuration(500L).alpha(0.0f).start();
                if (NewsFragment.this.viewModel != null) {
                    // New data comes back through the observer registered above.
                    NewsFragment.this.viewModel.refreshNews();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // A cancelled call reaches the view model's failure callback, which skips the error toast
        // for cancelled calls.
        if (this.viewModel != null) {
            this.viewModel.cancelNewsRequest();
        }
        // These lookups still hit the cache, which is only cleared after super.onDestroyView.
        RecyclerView newsList = (RecyclerView) findCachedView(R.id.news_list);
        if (newsList != null) {
            newsList.removeAllViews();
        }
        RecyclerView listView = (RecyclerView) findCachedView(R.id.news_list);
        if (listView != null) {
            listView.setAdapter(null);
        }
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Returns the view with this id from the current fragment view, caching each result by id.
     * Returns null when the fragment has no view. A null lookup result is stored, but because a
     * null get counts as a miss it is looked up again on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View cachedView = (View) this.viewCache.get(id);
        if (cachedView != null) {
            return cachedView;
        }
        View view = getView();
        if (view == null) {
            return null;
        }
        View foundView = view.findViewById(id);
        this.viewCache.put(id, foundView);
        return foundView;
    }

    /**
     * Keyed by view id; created on first use by findCachedView and emptied in onDestroyView.
     */
    private HashMap viewCache;

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // Only a MainActivity host has its toolbar title set.
        if (activity != null && (activity instanceof MainActivity)) {
            ((MainActivity) activity).setToolbarTitle(R.string.menu_news);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyListPadding(newConfig);
    }

    // In landscape the list gets wide side padding; in portrait all sides use the top padding
    private final void applyListPadding(Configuration configuration) {
        RecyclerView newsList = (RecyclerView) findCachedView(R.id.news_list);
        int padding = newsList.getPaddingTop();
        Integer orientation = configuration != null ? configuration.orientation : null;
        // Any other orientation leaves the padding as it is.
        if (orientation != null && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int screenWidthDp = configuration.screenWidthDp;
            // With screenWidthDp 800: 800 / 4 = 200, and (800 - 200) / 2 = 300 is added to the
            // left and right padding. The top padding is never changed here, so repeated calls do
            // not accumulate.
            int sidePadding = (screenWidthDp - (screenWidthDp / 4)) / 2;
            ((RecyclerView) findCachedView(R.id.news_list)).setPadding(sidePadding + padding, padding, sidePadding + padding, padding);
        } else if (orientation != null && orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((RecyclerView) findCachedView(R.id.news_list)).setPadding(padding, padding, padding, padding);
        }
    }
}
