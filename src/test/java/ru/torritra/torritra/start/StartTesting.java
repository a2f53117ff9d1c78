package ru.torritra.torritra.start;

import android.content.Context;

import java.lang.reflect.Field;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.StandInServer;
import ru.torritra.torritra.TestSupport;

/** Test support: the stand-in server, a network, installed browser/mail apps and the drawer header's account row. */
final class StartTesting extends TestSupport {
    static final String USER = "1001";
    static final String KEY = "k3y-1001-c0ffee";

    private StartTesting() {
    }

    static Context setUp() {
        StandInServer.start();
        // On a device the view-model factory's static application is the one application; here each test has its own.
        try {
            // The field is private and static, so it is reached by reflection and set with a null
            // receiver; a library without the field fails the test at once through
            // IllegalStateException.
            Field app = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            app.setAccessible(true);
            app.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Context ctx = RuntimeEnvironment.getApplication();
        install(ctx, "browser", "android.intent.action.VIEW", "https");
        install(ctx, "mail", "android.intent.action.SENDTO", "mailto");
        return ctx;
    }

    static void logIn(Context ctx) {
        // commit() rather than apply() writes synchronously, so the user id, key and names are
        // stored before the activity that reads them starts.
        ctx.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putString("user_id", USER).putString("private_key", KEY).putString("service_id", "7")
                .putString("user_name", "Demo Streamer").putString("user_username", "demo_streamer").commit();
    }

    /** Opens MainActivity and taps the drawer header's account row, as a user does: login, or the account once logged in. */
    static MainActivity account() {
        MainActivity main = startMain(null);
        ((NavigationView) main.findViewById(R.id.nav_view_left)).getHeaderView(0)
                .findViewById(R.id.nav_left_header_account_wrapper).performClick();
        idle(500);
        return main;
    }

}
