package ru.torritra.torritra.viewing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.viewing.ViewingTesting.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.streams.StreamPlayerActivity;
import ru.torritra.torritra.streams.StreamsFragment;
import ru.torritra.torritra.streams.StreamsModel;

/** The streams list (start screen): paging, refresh, empty state, and a card opening the player. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = ViewingTesting.setUp();
    }

    /**
     * Scrolls far beyond the end, which always crosses the paging threshold whatever the card
     * height.
     */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, 100000);
    }

    @Test
    public void onlineStreamsShowAndACardOpensThePlayerWithItsExtras() {
        Activity host = ViewingTesting.open(R.id.nav_streams).requireActivity();
        RecyclerView list = host.findViewById(R.id.streams_list);
        // The first page has ten streams; a child view must also exist before a card can be read.
        waitFor(() -> ViewingTesting.count(list) == 10 && list.getChildCount() > 0);
        assertEquals("Speedrun night", ((TextView) list.getChildAt(0).findViewById(R.id.streams_cardview_title)).getText().toString());

        list.getChildAt(0).performClick();
        // The host activity's shadow records the intent the card click starts.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(StreamPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.youtube.com/live/yt1stream01", started.getStringExtra("stream_link"));
        assertEquals("runner_one", started.getStringExtra("channel_name"));
        assertEquals("101", started.getStringExtra("id"));
        assertEquals("Any% attempts until sunrise", started.getStringExtra("description"));
    }

    @Test
    public void nextPageLoadsAtTheScrollThresholdAlsoAfterARefreshAndANewViewKeepsThePages() throws Exception {
        Fragment streams = ViewingTesting.open(R.id.nav_streams);
        Activity host = streams.requireActivity();
        RecyclerView list = host.findViewById(R.id.streams_list);
        waitFor(() -> ViewingTesting.count(list) == 10 && list.getChildCount() > 0);
        // Far from the end of the page: no second page is asked for.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(10, ViewingTesting.count(list));
        scrollToEnd(list);
        // The second page adds two streams: 10 + 2 = 12.
        waitFor(() -> ViewingTesting.count(list) == 12);

        RecyclerView.Adapter<?> first = list.getAdapter();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.findViewById(R.id.streams_SwipeRefreshLayout))).onRefresh();
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != first && list.getChildCount() > 0);
        // The refresh restarts from the first page, so the count drops back to 10 before paging
        // again.
        assertEquals(10, ViewingTesting.count(list));
        scrollToEnd(list);
        waitFor(() -> ViewingTesting.count(list) == 12);

        // The view goes and comes back (as under a screen on the back stack): both pages are listed again.
        streams.getParentFragmentManager().beginTransaction().detach(streams).commitNow();
        streams.getParentFragmentManager().beginTransaction().attach(streams).commitNow();
        RecyclerView again = streams.requireView().findViewById(R.id.streams_list);
        waitFor(() -> again.getChildCount() > 0);
        // The new list shows all 12 streams at once, so the loaded pages were kept outside the
        // destroyed view.
        assertEquals(12, ViewingTesting.count(again));
    }

    @Test
    public void noNetworkOrAnEmptyFirstPageShowsTheNoResultText() {
        // Clearing the active network's capabilities makes the first load find no usable network.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkCapabilities(
                ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork(), null);
        // MainActivity starts on the streams screen (the drawer's streams item), here without a network.
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        StreamsFragment fragment = (StreamsFragment) ViewingTesting.shown(host);
        // The load without a network ends at once: the progress goes and the no-result text shows.
        assertEquals(View.INVISIBLE, host.findViewById(R.id.pb_streams_list).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.streams_no_result_textview).getVisibility());
        // An empty list of streams posted as a first page keeps the no-result text showing.
        fragment.getViewModel().getStreamsLiveData().setValue(new StreamsModel("1", new ArrayList<>(), null, "0"));
        assertEquals(View.VISIBLE, host.findViewById(R.id.streams_no_result_textview).getVisibility());
    }
}
