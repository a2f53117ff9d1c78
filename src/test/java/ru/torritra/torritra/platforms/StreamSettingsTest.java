/*
 * Exercises the stream settings screen through its preferences. Changing the platform shows and
 * hides groups and stores the RTMP and WASD.TV values, sub-screens opened by key pick a thumbnail
 * or waiting-scene image through an image picker, and the donate and quality screens fill in
 * defaults from stored user info and the screen size. setUp registers a gallery and a browser so
 * that the app's picker and link intents have an activity to go to, then opens the screen; tests
 * reach sub-screens through open and pick images through pick.
 */
package ru.torritra.torritra.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.platforms.PlatformsTesting.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.torritra.torritra.R;
import ru.torritra.torritra.live.settings.StreamQualitySettings;
import ru.torritra.torritra.live.settings.StreamSettingsActivity;
import ru.torritra.torritra.live.settings.StreamSettingsFragment;
import ru.torritra.torritra.live.settings.data.RtmpStorage;
import ru.torritra.torritra.live.settings.data.WasdTvSettings;
import ru.torritra.torritra.utils.AppPreferences;

/** The stream settings screen: platform choice, RTMP and WASD.TV, thumbnail, waiting scene, donate link, quality. */
@RunWith(RobolectricTestRunner.class)
public class StreamSettingsTest {
    private Context ctx;
    private StreamSettingsActivity settings;
    private StreamSettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        ctx = PlatformsTesting.setUp();
        ComponentName picker = new ComponentName("test.gallery", "test.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(picker, filter);
        // The browser takes https links, which the WASD.TV help dialog opens.
        ComponentName browser = new ComponentName("test.browser", "test.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(browser, web);
        settings = PlatformsTesting.settings();
        fragment = PlatformsTesting.fragment(settings);
    }

    private Preference pref(PreferenceFragmentCompat f, String key) {
        return f.findPreference(key);
    }

    private PreferenceFragmentCompat open(String key) {
        // Clicking a preference that leads to a sub-screen replaces the fragment in the container;
        // after idling, the new fragment is returned.
        fragment.onPreferenceTreeClick(pref(fragment, key));
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.stream_settings_container);
    }

    private void pick(PreferenceFragmentCompat f, String key, Object value, int w, int h) throws Exception {
        Preference p = pref(f, key);
        // A null value clicks the preference; any other value goes to its change listener, as
        // choosing from a list would.
        if (value == null) p.performClick();
        else p.callChangeListener(value);
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A blank PNG of the requested size is written to a temp file and returned as the picker's
        // result, so only its width and height matter.
        File image = File.createTempFile("pick", ".png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", image);
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        // The latest dialog must have a message view, or this line throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void choosesRtmpServerEditsItAndLogsOut() {
        // Choosing the RTMP platform shows its URL setting and hides the Twitch ingest and chat
        // groups.
        pref(fragment, "broadcast_output_platform").callChangeListener("RTMP Server");
        assertEquals("RTMP Server", AppPreferences.getPlatform(ctx));
        assertTrue(pref(fragment, "pref_key_broadcast_output_rtmp_settings_key").isVisible());
        assertFalse(pref(fragment, ctx.getString(R.string.pref_key_twitch_ingest)).isVisible());
        assertFalse(pref(fragment, "pref_stream_chat_key").isVisible());
        pref(fragment, "pref_key_broadcast_output_rtmp_settings_key").callChangeListener("rtmp://127.0.0.1:1935/live/key");
        pref(fragment, "broadcast_output_name").callChangeListener("Morning show");
        assertEquals("rtmp://127.0.0.1:1935/live/key", RtmpStorage.instance.getUrl(ctx));
        assertEquals("Morning show", RtmpStorage.instance.getTitle(ctx));

        // The change listener returns false for Logout, so the list keeps no value, and the RTMP
        // setting is hidden again.
        assertFalse(pref(fragment, "broadcast_output_platform").callChangeListener("Logout"));
        assertFalse(pref(fragment, "pref_key_broadcast_output_rtmp_settings_key").isVisible());
    }

    @Test
    public void wasdHelpDialogOpensTheStreamSettingsPage() {
        pref(fragment, "broadcast_output_platform").callChangeListener("WASD.TV");
        // Choosing WASD.TV stores its ingest URL at once and shows a help dialog.
        assertEquals("rtmp://push.rtmp.wasd.tv/live/", WasdTvSettings.INSTANCE.getUrl(ctx));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the page through the registered browser, and the started
        // intent carries the link.
        Intent opened = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://wasd.tv/stream-settings", opened.getDataString());
    }

    @Test
    public void thumbnailMustBeWideEnoughAndAtMostSixteenByNine() throws Exception {
        PreferenceFragmentCompat thumbnail = open("pref_thumbnail");
        // An image of 1280x720 is accepted and copied into the overlay_images folder.
        pick(thumbnail, "broadcast_thumbnail_image", null, 1280, 720);
        String saved = AppPreferences.getThumbnailImage(ctx);
        assertTrue(saved.contains("/overlay_images/") && new File(saved).length() > 0);
        // An image of 600x400 is too small and is rejected with the resolution message.
        pick(thumbnail, "broadcast_thumbnail_image", null, 600, 400);
        assertEquals(ctx.getString(R.string.pref_thumbnail_wrong_resolution_error, 1280, 720, 640), dialogText());
        // An image of 1400x700 is 2:1, wider than 16:9 (about 1.78), so the ratio message is
        // shown.
        pick(thumbnail, "broadcast_thumbnail_image", null, 1400, 700);
        assertEquals(ctx.getString(R.string.pref_thumbnail_wrong_ratio_error), dialogText());
        // A picker left without a choice keeps the thumbnail.
        pref(thumbnail, "broadcast_thumbnail_image").performClick();
        // The picker's result comes back cancelled with a null intent.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(saved, AppPreferences.getThumbnailImage(ctx));
    }

    @Test
    public void waitingSceneTakesACustomImageAndTheStartSwitchWarns() throws Exception {
        PreferenceFragmentCompat waiting = open("pref_waiting_scene_key");
        // The custom choice opens the picker, and a 640x360 image ends up stored as a PNG path.
        pick(waiting, "broadcast_waiting_scene", "custom", 640, 360);
        assertTrue(AppPreferences.getBroadcastWaitingScene(ctx).endsWith(".png"));
        pref(waiting, ctx.getString(R.string.pref_start_stream_immediately_key)).callChangeListener(true);
        assertEquals(ctx.getString(R.string.waiting_scene_notice_msg), dialogText());
        // Going back to the standard scene clears the stored image path to null.
        pref(waiting, "broadcast_waiting_scene").callChangeListener("standart");
        assertNull(AppPreferences.getBroadcastWaitingScene(ctx));
    }

    @Test
    public void donateLinkIsTheUsersPageAndQualityHasDefaults() {
        // The donate page reads the user id, private key and service id from USER_INFO, and the
        // link ends with the user id.
        ctx.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putString("user_id", "1001").putString("private_key", "k").putString("service_id", "7").commit();
        PreferenceFragmentCompat donate = open("pref_stream_donate_page_key");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://torritra.ru/don/1001",
                ((androidx.preference.EditTextPreference) pref(donate, ctx.getString(R.string.pref_stream_donate_page_link_key))).getText());

        // loadSettings fills in the resolution, bitrate and framerate, and the chosen resolution
        // is also written to AppPreferences.
        StreamQualitySettings.INSTANCE.loadSettings(ctx);
        // The 470x320 test screen has no 720p row: the largest row that fits is chosen.
        assertEquals("240p", StreamQualitySettings.INSTANCE.getResolution().toString());
        assertEquals("240p", AppPreferences.getResolution(ctx));
        assertEquals(1500, StreamQualitySettings.INSTANCE.getBitrate());
        assertEquals(30, StreamQualitySettings.INSTANCE.getFramerate());
    }
}
