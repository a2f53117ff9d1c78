/*
 * Checks pieces of the app shared by every screen: the manifest application class with its native
 * library, the keep-screen-on flag restored on resume, ShapeFrameLayout clipping children to its
 * shape, and ToastHelper ignoring a null context.
 */
package ru.torritra.torritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.torritra.torritra.callback.ShapeFrameLayout;
import ru.torritra.torritra.donatetv.MediaPlayerActivity;
import ru.torritra.torritra.utils.NativeHelper;
import ru.torritra.torritra.utils.ToastHelper;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
    @Test
    public void manifestApplicationStartsWithItsNativeLibrary() {
        // Robolectric builds the application class the manifest names, so this also proves the
        // manifest points at MainApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        // MainApp's static block loaded the library, so its methods answer from their setting.
        assertEquals(System.getenv("NATIVE_D"), NativeHelper.d());
    }

    @Test
    public void baseScreenKeepsTheScreenOnAgainWhenResumed() {
        ActivityController<MediaPlayerActivity> screen = Robolectric.buildActivity(MediaPlayerActivity.class).setup();
        // The flag is checked only after a pause and resume, so it shows that resuming sets it
        // again.
        screen.pause().resume();
        assertTrue((screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void shapeLayoutWithABackgroundClipsItsChildrenToTheShape() {
        // A 200 by 100 layout: the circle's diameter is the shorter side, 100, centred at x 100,
        // so its bounds run from 50 to 150 across and 0 to 100 down.
        ShapeFrameLayout circle = new ShapeFrameLayout(RuntimeEnvironment.getApplication(), null, "circle", Color.TRANSPARENT);
        circle.setBackgroundColor(Color.BLUE);
        circle.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        circle.layout(0, 0, 200, 100);
        RectF clip = new RectF();
        // Only clipPath is overridden; each call overwrites clip with the path's bounds, so the
        // assertion sees the last clip drawn.
        circle.draw(new Canvas() {
            @Override
            public boolean clipPath(Path path) {
                path.computeBounds(clip, true);
                return true;
            }
        });
        // The last clip is the one the children and border get: the centred circle.
        assertEquals(new RectF(50, 0, 150, 100), clip);
    }

    @Test
    public void simpleErrorWithoutAContextShowsNothing() {
        ToastHelper.showSimpleError(null);
        // idle(0) runs whatever is already due on the main looper, so a toast posted from the call
        // would have appeared.
        TestSupport.idle(0);
        assertNull(ShadowToast.getLatestToast());
    }
}
