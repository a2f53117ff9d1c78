/*
 * Tests MainActivity's navigation under Robolectric: the first screen chosen from the launch
 * intent, drawer items and header buttons, the storage permission path to the editor, the rate
 * dialog, the header avatar download and the double back press to exit. Every test gets a fresh
 * activity from start, and screens are read back through TestSupport.shown, which looks up the
 * fragment in the main container.
 */
package ru.torritra.torritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.TestSupport.choose;
import static ru.torritra.torritra.TestSupport.shown;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.torritra.torritra.account.AccountFragment;
import ru.torritra.torritra.auth.AuthFragment;
import ru.torritra.torritra.camera.LiveFragment;
import ru.torritra.torritra.donatetv.DonateTVFragment;
import ru.torritra.torritra.editor.EditorFragment;
import ru.torritra.torritra.help.HelpFragment;
import ru.torritra.torritra.news.NewsFragment;
import ru.torritra.torritra.settings.SettingsActivity;
import ru.torritra.torritra.streams.StreamsFragment;
import ru.torritra.torritra.support.SupportFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Goes through TestSupport.startMain, so the server, Firebase and network setup are done and
     * the looper has run 300 ms before a test inspects the screen.
     */
    private static MainActivity start(Intent intent) {
        return TestSupport.startMain(intent);
    }

    @Test
    public void startScreenFollowsThePushAction() {
        // A null intent gives the default screen, the streams list.
        assertTrue(shown(start(null)) instanceof StreamsFragment);
        // The "news" action is followed only when the "from" extra is "push".
        Intent news = new Intent("news").putExtra("from", "push");
        assertTrue(shown(start(news)) instanceof NewsFragment);
        // Without "from" the action is not read.
        assertTrue(shown(start(new Intent("news"))) instanceof StreamsFragment);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // Granting storage up front lets the editor item open at once; the next test leaves it
        // ungranted to show the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start(null);
        // items[i] must match screens[i], so both arrays keep the same length and order.
        int[] items = {R.id.nav_news, R.id.nav_donate_tv, R.id.nav_live, R.id.nav_support, R.id.nav_help,
                R.id.nav_streams, R.id.nav_editor};
        Class<?>[] screens = {NewsFragment.class, DonateTVFragment.class, LiveFragment.class, SupportFragment.class,
                HelpFragment.class, StreamsFragment.class, EditorFragment.class};
        for (int i = 0; i < items.length; i++) {
            choose(main, items[i]);
            assertEquals(screens[i], shown(main).getClass());
        }
        // The editor went on the back stack; the current screen chosen again changes nothing.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        choose(main, R.id.nav_editor);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void deniedStorageShowsDialogAndStillOpensEditor() {
        // Storage is not granted here, so choosing the editor keeps the streams screen until the
        // permission result arrives.
        MainActivity main = start(null);
        choose(main, R.id.nav_editor);
        assertTrue(shown(main) instanceof StreamsFragment);
        // Feeds a denial for request code 7634 by hand; after 300 ms of looper time the dialog is
        // up and the editor is shown anyway.
        main.onRequestPermissionsResult(7634, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle(300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(main) instanceof EditorFragment);
    }

    @Test
    public void headerOpensLoginOrAccountAndSettings() {
        MainActivity main = start(null);
        View header = ((NavigationView) main.findViewById(R.id.nav_view_left)).getHeaderView(0);
        // With no user stored in USER_INFO, the account area of the header opens the login screen.
        header.findViewById(R.id.nav_left_header_account_wrapper).performClick();
        TestSupport.idle(500);
        assertTrue(shown(main) instanceof AuthFragment);

        // commit() writes synchronously, so the next tap already sees user_id, private_key and
        // service_id and opens the account screen instead.
        main.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putString("user_id", "1").putString("private_key", "k").putString("service_id", "2").commit();
        header.findViewById(R.id.nav_left_header_account_wrapper).performClick();
        TestSupport.idle(500);
        assertTrue(shown(main) instanceof AccountFragment);

        header.findViewById(R.id.nav_settings).performClick();
        TestSupport.idle(500);
        // Settings is a separate activity, so it is checked as the next started intent rather than
        // as the shown fragment.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateDialogOnEverySeventhOpeningWhileReviewsAreAsked() {
        Context context = RuntimeEnvironment.getApplication();
        // With reviews asked, a stored opening_counter of 6 gives no dialog on start, while 7
        // gives the rate dialog.
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putBoolean("ask_for_review", true).putInt("opening_counter", 6).commit();
        start(null);
        // No dialog has been shown yet in this test, so the latest dialog is still null.
        assertEquals(null, ShadowDialog.getLatestDialog());
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putInt("opening_counter", 7).commit();
        start(null);
        assertTrue(Launcher.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                context.getString(R.string.rate_dialog_message)));
    }

    @Test
    public void headerAvatarIsDownloadedWhenNoCachedFileExists() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putString("user_id", "1001").putString("private_key", "k").putString("service_id", "7")
                .putString("user_avatar_url", "https://mobapi.service.example/static/img/avatar-1001.png").commit();
        // avatar.png in the private "assets" directory does not exist yet, so starting must
        // download it from user_avatar_url.
        File avatar = new File(context.getDir("assets", Context.MODE_PRIVATE), "avatar.png");
        start(null);
        // Polls for up to 30 s of wall time until the file has bytes.
        TestSupport.waitFor(() -> avatar.length() > 0);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity main = start(null);
        // A first back press only shows the toast and leaves the activity running.
        main.onBackPressed();
        TestSupport.idle(10);
        assertEquals(main.getString(R.string.msg_click_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2100 ms is past the two-second window, so the next press counts as a first press again
        // and only the one after it finishes.
        TestSupport.idle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
