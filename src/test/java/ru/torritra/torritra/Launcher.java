/*
 * A Robolectric test that walks the app's start path. It starts StandInServer and sets up
 * SplashActivity, then advances the main looper until the splash starts another activity.
 * MainActivity is built from that intent, and the text of both screens, plus any dialog still
 * showing, is printed. runLooper is the step shared by both waits, and shows is a helper for
 * checking visible text.
 */
package ru.torritra.torritra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its users do, with Robolectric as the host: the stand-in server, then the
 * launcher activity, following the activities it starts and printing what each screen shows.
 * Run it with `mvn -B test -Dtest=Launcher` (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        StandInServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        Intent next = null;
        // At most 200 rounds, each advancing the looper by 100 ms and sleeping 50 ms, so up to 20
        // s of looper time and 10 s of real time pass before the splash is judged stuck.
        for (int i = 0; i < 200 && next == null; i++) {
            runLooper();
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError("SplashActivity started no activity");
        // MainActivity is built from the captured intent, so its extras arrive as they would in a
        // real launch.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A fixed 100 rounds, 10 s of looper time, lets MainActivity's loading settle before its
        // screen is printed.
        for (int i = 0; i < 100; i++) runLooper();
        show(main);
    }

    /** Lets the main looper run for a while, so answers from the server's threads arrive. */
    static void runLooper() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        // Only the most recent dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    /** Whether the view or one of its visible children shows the text. */
    static boolean shows(View view, String text) {
        // A view that is not visible hides its whole subtree, so the search stops there.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // TextViews with text print that text. Other views print their resource entry name in
        // brackets only when their id is above the threshold, so views without such an id print
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of the view tree adds two spaces of indent.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
