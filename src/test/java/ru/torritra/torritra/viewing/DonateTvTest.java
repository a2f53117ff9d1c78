package ru.torritra.torritra.viewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.viewing.ViewingTesting.pageReports;
import static ru.torritra.torritra.viewing.ViewingTesting.waitFor;
import static ru.torritra.torritra.viewing.ViewingTesting.webView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.StandInServer;
import ru.torritra.torritra.donatetv.Data;
import ru.torritra.torritra.donatetv.DonateTVModel;
import ru.torritra.torritra.donatetv.DonateTVViewModel;
import ru.torritra.torritra.donatetv.MediaPlayerActivity;
import ru.torritra.torritra.donatetv.MediaPlayerViewModel;

/** DonateTV: the video list paged by tokens, and the video screen. */
@RunWith(RobolectricTestRunner.class)
public class DonateTvTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = ViewingTesting.setUp();
    }

    @Test
    public void videoCardsPageInByTokenRefreshAndOpenTheVideo() throws Exception {
        // The screen's host activity, which holds the list, the refresh layout and the empty-state
        // views.
        Activity host = ViewingTesting.open(R.id.nav_donate_tv).requireActivity();
        RecyclerView list = host.findViewById(R.id.donate_tv_list);
        // Two a page: the first page is within the scroll threshold, so the second one follows by its token at once.
        waitFor(() -> ViewingTesting.count(list) == 4 && list.getChildCount() > 0);
        // The first card shows the first video's title in its username field and its subtitle in
        // the description field.
        assertEquals("Best donations of May", ((TextView) list.getChildAt(0).findViewById(R.id.donate_tv_cardview_username)).getText().toString());
        assertEquals("Top moments of the month", ((TextView) list.getChildAt(0).findViewById(R.id.donate_tv_cardview_description)).getText().toString());
        // A thumbnail counts as loaded only once it holds a BitmapDrawable, so the test waits
        // instead of racing the image load.
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.donate_tv_cardview_thumbnail)).getDrawable() instanceof BitmapDrawable);
        // Scrolling far past the end crosses the paging threshold, and the third page, which holds
        // one video, arrives: 2 + 2 + 1 = 5.
        list.scrollBy(0, 100000);
        waitFor(() -> ViewingTesting.count(list) == 5);

        RecyclerView.Adapter<?> first = list.getAdapter();
        // SwipeRefreshLayout keeps its listener in the private field mListener, and calling
        // onRefresh on it directly runs the refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.findViewById(R.id.donate_tv_SwipeRefreshLayout))).onRefresh();
        // A new adapter instance shows the list was rebuilt, and a count of 4 shows that paging
        // restarted from the first token with two pages again.
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != first && ViewingTesting.count(list) == 4 && list.getChildCount() > 0);

        list.getChildAt(0).performClick();
        // The application's shadow records every activity started, and getNextStartedActivity
        // hands back the oldest one not yet taken.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("dtvVideo001", started.getStringExtra("videoId"));
    }

    @Test
    public void withoutANetworkTheNoResultTextShowsUntilARefreshBringsVideos() throws Exception {
        MainActivity main = ViewingTesting.startMain(null);
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Clearing the active network's capabilities makes the screen opened next find no usable
        // network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        Activity host = ViewingTesting.choose(main, R.id.nav_donate_tv).requireActivity();
        View noResult = host.findViewById(R.id.donate_tv_no_result_textview);
        // Without a network the load ends at once: the no-result text shows and the progress bar
        // is already hidden.
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(View.INVISIBLE, host.findViewById(R.id.pb_donate_tv_list).getVisibility());

        StandInServer.start();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.findViewById(R.id.donate_tv_SwipeRefreshLayout))).onRefresh();
        RecyclerView list = host.findViewById(R.id.donate_tv_list);
        waitFor(() -> ViewingTesting.count(list) == 4);
        // Once items arrive, the empty-state text is removed from the layout (GONE) rather than
        // only hidden.
        assertEquals(View.GONE, noResult.getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void recycledGridCardsTakeTheirOwnColumnMarginAndPicture() {
        Fragment screen = ViewingTesting.open(R.id.nav_donate_tv);
        RecyclerView list = screen.requireView().findViewById(R.id.donate_tv_list);
        // All five cards and every visible thumbnail must be loaded, so the views recycled later
        // really carry pictures.
        waitFor(() -> ViewingTesting.count(list) == 5 && list.getChildCount() > 0 && java.util.stream.IntStream.range(0, list.getChildCount()).allMatch(
                i -> ((ImageView) list.getChildAt(i).findViewById(R.id.donate_tv_cardview_thumbnail)).getDrawable() instanceof BitmapDrawable));
        // A last page of videos without pictures.
        List<Data> more = new ArrayList<>();
        for (int i = 0; i < 20; i++) more.add(new Data("dtvPlain" + i, "Clip " + i, "No picture", null));
        // Setting the holder's value feeds the screen directly without the server. The twenty
        // plain videos follow the five loaded ones, so they take positions 5 and up.
        ViewModelProviders.of(screen).get(DonateTVViewModel.class).getDonateTvHolder().setValue(new DonateTVModel(more, ""));
        int gap = ctx.getResources().getDimensionPixelOffset(R.dimen.fab_margin_half);
        // Scrolling to the end and back recycles card views in both directions, so each bound card
        // must reset its margin and picture rather than keep those of the holder's earlier item.
        for (int dy : new int[] {100000, -100000}) {
            list.scrollBy(0, dy);
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                int position = list.getChildAdapterPosition(card);
                // Even positions (left column) get a right margin of fab_margin_half, and odd ones
                // get 0; for example, position 6 gets the gap and position 7 gets 0.
                assertEquals(position % 2 == 0 ? gap : 0, ((ViewGroup.MarginLayoutParams) card.getLayoutParams()).rightMargin);
                // A card reused from a pictured video must end with no drawable, not the earlier
                // bitmap.
                if (position >= 5) assertNull(((ImageView) card.findViewById(R.id.donate_tv_cardview_thumbnail)).getDrawable());
            }
        }
    }

    @Test
    public void aVideoWithAPlayableRecordPlaysInTheYouTubePlayer() throws Exception {
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class,
                new Intent(ctx, MediaPlayerActivity.class).putExtra("videoId", "dtvVideo001")).setup().get();
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WebView web = webView(activity.findViewById(R.id.activity_media_player_youtube_player));
        MediaPlayerViewModel model = ViewModelProviders.of(activity).get(MediaPlayerViewModel.class);
        // The bridge object appears on the WebView once the player has set it up, and the video
        // record is loaded into the view model; both are needed before the ready call.
        waitFor(() -> shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") != null && model.getVideoLiveData().getValue() != null);
        // Acts as the player page calling sendReady, which lets the player start loading the
        // video.
        pageReports(web, "YouTubePlayerBridge", "sendReady");
        // The player loads the video through a javascript URL that calls loadVideo with the
        // video's id.
        waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("loadVideo('dtvVideo001'"));
        TextView name = activity.findViewById(R.id.activity_media_player_name_textview);
        waitFor(() -> name.getText().toString().equals("Best donations of May"));
    }

    @Test
    public void withoutAPlayableRecordTheWatchPageOpensOutsideAndTheScreenCloses() {
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class,
                new Intent(ctx, MediaPlayerActivity.class).putExtra("videoId", "dtvVideo004")).setup().get();
        // dtvVideo004 has no playable record, so the activity finishes itself.
        waitFor(activity::isFinishing);
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The outside link is the standard watch URL built from the video id.
        assertEquals("https://www.youtube.com/watch?v=dtvVideo004", outside.getDataString());
    }
}
