/*
 * Checks the News, Help and Support screens opened through StartTesting.open, reading rows back
 * from RecyclerView children and started activities from the ShadowApplication queue. Links open
 * in a Custom Tab when installCustomTabs has registered a provider, and otherwise through a plain
 * ACTION_VIEW. A news item or help answer without a link starts nothing. Two tests skip the
 * screen: one sets NewsViewModel's LiveData directly, the other parses a HelpItem with Gson.
 */
package ru.torritra.torritra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.start.StartTesting.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import ru.torritra.torritra.R;
import ru.torritra.torritra.help.HelpItem;
import ru.torritra.torritra.news.News;
import ru.torritra.torritra.news.NewsViewModel;

/** News, help and support screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {
    private Context ctx;
    private ShadowApplication app;

    @Before
    public void setUp() {
        ctx = StartTesting.setUp();
        // Activities started by the screens are queued on this shadow and read with
        // getNextStartedActivity.
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads a text view from a laid-out row; it fails if the row is not yet attached, so callers
     * wait for the child count first.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** An installed app that provides the Custom Tabs service. */
    private void installCustomTabs() {
        // Any component with the CustomTabsService action filter counts as a provider, which is
        // what the app looks for before opening a tab.
        ComponentName tabs = new ComponentName("test.tabs", "test.tabs.Service");
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(ctx.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    @Test
    public void newsListRefreshesAndOpensAnItemInACustomTab() throws Exception {
        installCustomTabs();
        Activity host = StartTesting.open(R.id.nav_news).requireActivity();
        RecyclerView list = host.findViewById(R.id.news_list);
        // Each row fills its title on its own, so both are awaited.
        waitFor(() -> list.getChildCount() == 2 && text(list, 1, R.id.cardview_news_title).equals("Server maintenance")
                && !text(list, 0, R.id.cardview_news_title).isEmpty());
        assertEquals("Version 2.79 is out", text(list, 0, R.id.cardview_news_title));
        assertEquals("2026-12-10", text(list, 0, R.id.cardview_news_date));
        // The image shows only after it loads, later than the text.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.cardview_image).getVisibility() == View.VISIBLE);

        // The old adapter is kept so that the refresh can be recognised by a new adapter instance.
        RecyclerView.Adapter<?> first = list.getAdapter();
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.findViewById(R.id.news_swiperefreshlayout))).onRefresh();
        waitFor(() -> list.getAdapter() != first && list.getChildCount() == 2);

        list.getChildAt(0).performClick();
        Intent tab = app.getNextStartedActivity();
        assertEquals("https://mobapi.service.example/news/279", tab.getDataString());
        // The package names the registered provider, so the item opened in a Custom Tab.
        assertEquals("test.tabs", tab.getPackage());
    }

    @Test
    public void faqShowsAnswersAndALinkedAnswerOpensTheBrowser() {
        Activity host = StartTesting.open(R.id.nav_help).requireActivity();
        RecyclerView list = host.findViewById(R.id.help_questions_list);
        waitFor(() -> list.getChildCount() == 2 && text(list, 1, R.id.cardview_help_textview).startsWith("See the guide"));
        assertEquals("How do I start a stream?", text(list, 0, R.id.cardview_help_title));
        assertEquals("Open Live, pick a platform and press the start button.", text(list, 0, R.id.cardview_help_textview));

        list.getChildAt(0).performClick();
        // The first answer has no link, so clicking it starts nothing; the second opens the
        // donations help page.
        assertEquals(null, app.getNextStartedActivity());
        list.getChildAt(1).performClick();
        assertEquals("https://mobapi.service.example/help/donations", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void supportMailsTheSupportAddressAndOpensTheCommunityPage() {
        Activity host = StartTesting.open(R.id.nav_support).requireActivity();
        host.findViewById(R.id.support_email_textview).performClick();
        // The start can come after a post, so peek waits for it without taking it off the queue.
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent mail = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        host.findViewById(R.id.support_social_button).performClick();
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent page = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://community.example/tipora", page.getDataString());
        // With no package this is a plain view intent, not a Custom Tab.
        assertTrue(page.getPackage() == null);
    }

    @Test
    public void aNewsItemWithoutALinkOpensNothing() {
        Fragment news = StartTesting.open(R.id.nav_news);
        RecyclerView list = news.requireView().findViewById(R.id.news_list);
        waitFor(() -> list.getChildCount() == 2);
        // Replacing the LiveData value with a single item that has no link redraws the list to one
        // row.
        ViewModelProviders.of(news).get(NewsViewModel.class).getMutableLiveData().setValue(Arrays.asList(
                new Gson().fromJson("[{\"title\": \"Stream tips\", \"description\": \"Soon\", \"date\": \"2026-12-11 09:00\"}]", News[].class)));
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        assertNull(app.getNextStartedActivity());
        // Even with a provider installed, the item without a link still opens nothing.
        installCustomTabs();
        list.getChildAt(0).performClick();
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void anAnswerWithAnEmbeddedVideoKeepsItsTextAroundTheVideoLink() {
        HelpItem item = new Gson().fromJson("{\"answer\": \"Watch <iframe width=\\\"560\\\" src=\\\"https://video.example/embed/a1\\\"></iframe> and <b>subscribe</b>.\"}", HelpItem.class);
        // The iframe is replaced by its src, while other markup such as the b tag is kept as it
        // is.
        assertEquals("Watch https://video.example/embed/a1 and <b>subscribe</b>.", item.getProcessedAnswer());
    }
}
