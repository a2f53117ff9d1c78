package ru.torritra.torritra.viewing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.viewing.ViewingTesting.pageReports;
import static ru.torritra.torritra.viewing.ViewingTesting.waitFor;
import static ru.torritra.torritra.viewing.ViewingTesting.webView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.torritra.torritra.R;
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
        Activity host = ViewingTesting.open(R.id.nav_donate_tv).requireActivity();
        RecyclerView list = host.findViewById(R.id.donate_tv_list);
        // Two a page: the first page is within the scroll threshold, so the second one follows by its token at once.
        waitFor(() -> ViewingTesting.count(list) == 4 && list.getChildCount() > 0);
        assertEquals("Best donations of May", ((TextView) list.getChildAt(0).findViewById(R.id.donate_tv_cardview_username)).getText().toString());
        assertEquals("Top moments of the month", ((TextView) list.getChildAt(0).findViewById(R.id.donate_tv_cardview_description)).getText().toString());
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.donate_tv_cardview_thumbnail)).getDrawable() instanceof BitmapDrawable);
        list.scrollBy(0, 100000);
        waitFor(() -> ViewingTesting.count(list) == 5);

        RecyclerView.Adapter<?> first = list.getAdapter();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.findViewById(R.id.donate_tv_SwipeRefreshLayout))).onRefresh();
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != first && ViewingTesting.count(list) == 4 && list.getChildCount() > 0);

        list.getChildAt(0).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("dtvVideo001", started.getStringExtra("videoId"));
    }

    @Test
    public void aVideoWithAPlayableRecordPlaysInTheYouTubePlayer() throws Exception {
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class,
                new Intent(ctx, MediaPlayerActivity.class).putExtra("videoId", "dtvVideo001")).setup().get();
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WebView web = webView(activity.findViewById(R.id.activity_media_player_youtube_player));
        MediaPlayerViewModel model = ViewModelProviders.of(activity).get(MediaPlayerViewModel.class);
        waitFor(() -> shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") != null && model.getVideoLiveData().getValue() != null);
        pageReports(web, "YouTubePlayerBridge", "sendReady");
        waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("loadVideo('dtvVideo001'"));
        TextView name = activity.findViewById(R.id.activity_media_player_name_textview);
        waitFor(() -> name.getText().toString().equals("Best donations of May"));
    }

    @Test
    public void withoutAPlayableRecordTheWatchPageOpensOutsideAndTheScreenCloses() {
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class,
                new Intent(ctx, MediaPlayerActivity.class).putExtra("videoId", "dtvVideo004")).setup().get();
        waitFor(activity::isFinishing);
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.youtube.com/watch?v=dtvVideo004", outside.getDataString());
    }
}
