/*
 * Shows the FAQ list. The progress bar is made visible first, and the RecyclerView is padded for
 * screen size and orientation. The fragment then observes HelpViewModel's FAQ LiveData, and
 * requesting that data is what starts a load while it is empty. When a non-empty list arrives, the
 * list gets a HelpListAdapter, fades in, and the progress bar is hidden. View lookups go through a
 * cache tied to getView(). On view destruction the request is cancelled, the adapter detached and
 * the cache cleared.
 */
package ru.torritra.torritra.help;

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

import java.util.HashMap;
import java.util.List;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;

public final class HelpFragment extends Fragment {

	/**
	 * Raw map from view id to view. It must be emptied whenever the view hierarchy goes away, or
	 * later lookups would return views from the old hierarchy.
	 */
	private HashMap viewCache;
	private HelpViewModel viewModel;

	public void clearViewCache() {
		if (viewCache != null) {
			viewCache.clear();
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void applyListPadding(Configuration configuration) {
		// The top padding serves as the base for all sides. Landscape never changes the top, so
		// repeated calls give the same result instead of growing.
		final int normalPadding = findCachedView(R.id.help_questions_list).getPaddingTop();
		final Integer orientation = configuration != null ? configuration.orientation : null;
		if (orientation != null && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Side padding is three eighths of the width number. For example, screenWidthDp 800
			// gives quarter 200 and side (800-200)/2 = 300. Left and right then become the top
			// padding plus 300.
			final int quarterWidth = configuration.screenWidthDp / 4;
			final int sidePadding = (configuration.screenWidthDp - quarterWidth) / 2;
			((RecyclerView) findCachedView(R.id.help_questions_list)).setPadding(
				normalPadding + sidePadding, normalPadding,
				normalPadding + sidePadding, normalPadding);

		} else if (orientation != null && orientation == Configuration.ORIENTATION_PORTRAIT) {
			((RecyclerView) findCachedView(R.id.help_questions_list)).setPadding(
				normalPadding, normalPadding, normalPadding, normalPadding);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_help, container, false);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findCachedView(R.id.pb_help_list).setVisibility(View.VISIBLE);
		((RecyclerView) findCachedView(R.id.help_questions_list)).setLayoutManager(
			new LinearLayoutManager(getContext()));
		((RecyclerView) findCachedView(R.id.help_questions_list)).setHasFixedSize(true);

		// On extra-large screens every side gets four times the outer padding. applyListPadding
		// then uses that as its base.
		if ((getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK)
			>= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			final int shiftPadding =
				getResources().getDimensionPixelOffset(R.dimen.activity_outer_padding)
					* 4;
			findCachedView(R.id.help_questions_list).setPadding(
				shiftPadding, shiftPadding, shiftPadding, shiftPadding);
		}

		applyListPadding(getResources().getConfiguration());

		// Scoped to this fragment, so the loaded list survives the view being recreated.
		viewModel = ViewModelProviders.of(this).get(HelpViewModel.class);
		if (viewModel != null) {
			final LiveData<List<HelpItem>> liveData = viewModel.getFaqLiveData();
			if (liveData != null) {
				// Bound to the view lifecycle, so the observer is dropped in onDestroyView and
				// re-added with the next view.
				liveData.observe(getViewLifecycleOwner(), new Observer<List<HelpItem>>() {
					@Override
					public void onChanged(List<HelpItem> helpItems) {
						onItemsLoaded(helpItems);
					}

					private void onItemsLoaded(List<HelpItem> items) {
						// A null or empty list leaves the progress bar visible and the adapter
						// unset.
						if (!(items == null || items.isEmpty())) {
							((RecyclerView) findCachedView(R.id.help_questions_list)).setAdapter(
								new HelpListAdapter(items));
							findCachedView(R.id.help_questions_list).animate()
								.setDuration(1000)
								.alpha(1f)
								.start();
							findCachedView(R.id.pb_help_list).setVisibility(View.INVISIBLE);
						}
					}

				});
			}
		}
	}

	@Override
	public void onDestroyView() {
		if (viewModel != null) {
			// Cancelled first, so a response cannot arrive while the views below are being
			// detached.
			viewModel.cancelRequest();
		}
		if (findCachedView(R.id.help_questions_list) != null) {
			((RecyclerView) findCachedView(R.id.help_questions_list)).removeAllViews();
		}
		if (findCachedView(R.id.help_questions_list) != null) {
			((RecyclerView) findCachedView(R.id.help_questions_list)).setAdapter(null);
		}
		super.onDestroyView();
		// Cleared after super, so the next onViewCreated looks up views in the new hierarchy.
		clearViewCache();
	}

	public View findCachedView(int id) {
		if (viewCache == null) {
			viewCache = new HashMap();
		}

		View result = (View) viewCache.get(id);
		if (result == null) {
			View view = getView();
			// Before the view exists, this returns null and caches nothing, so a later call can
			// still find the view.
			if (view == null) {
				return null;
			}
			result = view.findViewById(id);
			viewCache.put(id, result);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		final FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			((MainActivity) activity).setToolbarTitle(R.string.menu_help);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyListPadding(newConfig);
	}

}
