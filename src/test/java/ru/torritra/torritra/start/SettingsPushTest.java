/*
 * Tests the settings screen's notification switches and FirebaseNotificationMessagingService.
 * Switch changes are sent only when the screen pauses, signed for logged-in user 1001, and are
 * found in the "start" recording in either key order. Push messages are built as Bundles of
 * gcm.n.* keys, the way Firebase delivers them. They become notifications whose content intents
 * reopen MainActivity with the message's action and source.
 */
package ru.torritra.torritra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.start.StartTesting.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.preference.SwitchPreference;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.notification.FirebaseNotificationMessagingService;
import ru.torritra.torritra.settings.SettingsActivity;
import ru.torritra.torritra.settings.SettingsFragment;

/** Notification settings and push messages/tokens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = StartTesting.setUp();
    }

    private static SwitchPreference pref(SettingsActivity a, String key) {
        // Finds the switch in the SettingsFragment hosted in fragment_settings; the cast fails if
        // the key is not a SwitchPreference.
        return ((SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_settings)).findPreference(key);
    }

    private static boolean recorded(String part) {
        return StartTesting.recorded("start").contains(part);
    }

    @Test
    public void loggedOutTheDonationsSwitchStaysDisabledWithTheUnauthorizedDialog() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Version 2.79", ((TextView) a.findViewById(R.id.activity_settings_version_name_tv)).getText().toString());
        // Without a login the donations switch is disabled, and the unauthorized dialog appears
        // asynchronously.
        assertFalse(pref(a, "notification_donates").isEnabled());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(ctx.getString(R.string.activity_settings_unauthorized_error_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void switchChangesAreSentSignedWhenLeaving() {
        StartTesting.logIn(ctx);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SwitchPreference donations = pref(screen.get(), "notification_donates");
        assertTrue(donations.isEnabled());
        // Each click flips one switch, and the record expected below has both news and donation
        // disabled.
        pref(screen.get(), "notification_news").performClick();
        donations.performClick();
        // Nothing is sent before pause, so the wait starts only after leaving the screen.
        screen.pause();
        // The key order in the recorded JSON is not fixed, so both orders are accepted.
        waitFor(() -> recorded("\"1001\":{\"news\":\"disabled\",\"donation\":\"disabled\"}")
                || recorded("\"1001\":{\"donation\":\"disabled\",\"news\":\"disabled\"}"));
    }

    @Test
    public void aMessageShowsANotificationThatOpensMainWithItsAction() throws Exception {
        FirebaseNotificationMessagingService service = Robolectric.setupService(FirebaseNotificationMessagingService.class);
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New donation");
        data.putString("gcm.n.body", "50.00 from viewer_two");
        data.putString("gcm.n.click_action", "donation");
        data.putString("from", "/topics/donation");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New donation", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(ctx.getString(R.string.push_notification_channel_id)).getImportance());
        // getSavedIntent gives the Intent wrapped in the PendingIntent without firing it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("donation", open.getAction());
        assertEquals("/topics/donation", open.getStringExtra("from"));

        // A second one with the same action: both open main when tapped, each with its own message.
        data.putString("from", "/topics/donation-2");
        // Both notifications share an action, and the checks below show that the first still
        // carries its own "from" after the second is posted.
        service.onMessageReceived(new RemoteMessage(data));
        n.contentIntent.send();
        shadowOf(nm).getNotification(1).contentIntent.send();
        // Robolectric hands back the latest start first.
        assertEquals("/topics/donation-2", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("from"));
        assertEquals("/topics/donation", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("from"));
    }

    @Test
    public void aNewTokenIsSavedOnThePushHost() {
        // The new token must be recorded under its own key with system android.
        Robolectric.setupService(FirebaseNotificationMessagingService.class).onNewToken("token-abc");
        waitFor(() -> recorded("\"token-abc\":{\"system\":\"android\""));
    }
}
