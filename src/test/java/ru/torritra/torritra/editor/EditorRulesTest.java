/*
 * Saves and reloads a mixed list of editor overlays, checks how a SelectionFrame resizes an
 * overlay inside its surface with and without a locked aspect, and checks how OverlayRenderer puts
 * saved overlays into numbered filter slots of a GlInterface. Tests that touch storage call
 * OverlaysManager.initialize before saving, and sample builds the same five overlays for both the
 * save test and the render test. Margins act as percents of the surface size, as the expected
 * rectangles show.
 */
package ru.torritra.torritra.editor;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.input.gl.render.filters.NoFilterRender;
import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import com.pedro.rtplibrary.view.GlInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import ru.torritra.torritra.editor.models.SelectionFrame;
import ru.torritra.torritra.editor.overlay.*;
import ru.torritra.torritra.editor.widget.OverlayWebView;
import ru.torritra.torritra.overlay.render.OverlayRenderer;
import ru.torritra.torritra.overlay.render.TextOverlay;
import ru.torritra.torritra.overlay.render.TextureRenderer;

/** What the editor's jobs rest on: the saved list, the crop rules, and the overlays drawn into a stream. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Sets the margins and returns the same overlay with its own type, so building and placing an
     * overlay fit in one expression.
     */
    private static <T extends BaseOverlay> T at(T overlay, int l, int t, int r, int b) {
        overlay.setMargins(new Rect(l, t, r, b));
        return overlay;
    }

    private List<BaseOverlay> sample() throws Exception {
        // The image overlay keeps only a path, so the asset is first copied to a real file in the
        // files directory; the try-with-resources closes the stream before the path is used.
        File image = new File(ctx.getFilesDir(), "one.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            ctx.getAssets().open("images/1.png").transferTo(out);
        }
        EditorTextLabel text = at(new EditorTextLabel("Hi"), 5, 5, 80, 80);
        text.setText("Hi");
        text.setTextSize(30);
        text.setFontType(2);
        EditorSourceWidget widget = at(new EditorSourceWidget("en", 3), 30, 30, 30, 30);
        widget.setShowOnPreview(true);
        PairTextOverlay label = at(new PairTextOverlay(new Pair<>("Top donor", "502")), 30, 45, 30, 45);
        // The order here is the order that the load and render assertions expect: image, text,
        // url, widget, pair.
        return Arrays.asList(at(new EditorSourceImage(image.getPath()), 50, 50, 10, 10), text,
                at(new EditorSourceUrl("https://page.example/"), 10, 20, 30, 40), widget, label);
    }

    @Test
    public void overlaysAreSavedAndLoadedWithTheirTypesAndMargins() throws Exception {
        OverlaysManager.initialize(ctx);
        OverlaysManager.saveOverlays(sample());
        List<BaseOverlay> loaded = OverlaysManager.loadOverlays();
        assertEquals(Arrays.asList(EditorSourceImage.class, EditorTextLabel.class, EditorSourceUrl.class, EditorSourceWidget.class, PairTextOverlay.class), classes(loaded));
        assertEquals(new Rect(10, 20, 30, 40), loaded.get(2).getMargins());
        assertEquals(2, ((EditorTextLabel) loaded.get(1)).getFontType());
        assertTrue(((EditorSourceWidget) loaded.get(3)).isShowOnPreview());
        assertEquals("502", ((PairTextOverlay) loaded.get(4)).getPair().getSecond());

        // After a restore, loading gives back only the first three types, so the widget and pair
        // overlays are not in the restored list.
        OverlaysManager.restoreOverlays(ctx);
        assertEquals(Arrays.asList(EditorSourceImage.class, EditorTextLabel.class, EditorSourceUrl.class), classes(OverlaysManager.loadOverlays()));
    }

    @Test
    public void resizingStaysInBoundsAndKeepsTheLockedAspect() {
        SelectionFrame frame = new SelectionFrame(ctx, at(new EditorSourceUrl("https://page.example/"), 40, 40, 40, 40));
        // With margins of 40 on every side of a 1000x500 surface, left is 400 and right is
        // 1000-400=600, top is 200 and bottom is 500-200=300.
        frame.setSurfaceSize(1000, 500);
        assertEquals(new RectF(400, 200, 600, 300), frame.getRect());
        // The point (100,100) lies far outside that rectangle even with a tolerance of 20, so no
        // resizer is found.
        assertNull(frame.getSelection().findResizer(100, 100, 20));

        // (600,300) is the bottom-right corner; dragging it past the surface clamps the corner to
        // (1000,500), and the right and bottom margins drop to 0.
        assertTrue(frame.findHandle(600, 300, false));
        frame.drag(1400, 900);
        assertEquals(new RectF(400, 200, 1000, 500), frame.getRect());
        assertEquals(new Rect(40, 40, 0, 0), frame.getOverlay().getMargins());

        frame.getOverlay().setLockedAspectRatio(true);
        frame.getOverlay().setAspectRatio(2f);
        // With a 2:1 lock, pulling the right edge in to x=800 gives a width of 400, and the height
        // follows at 200.
        assertTrue(frame.findHandle(1000, 300, false));
        frame.drag(800, 300);
        RectF rect = frame.getRect();
        assertEquals(400f, rect.width(), 1f);
        assertEquals(200f, rect.height(), 1f);

        // Dragging from a point inside the frame to x=-300 stops the left edge at 0 instead of
        // letting it leave the surface.
        assertTrue(frame.findHandle(700, 350, false));
        frame.drag(-300, 350);
        assertEquals(0f, frame.getRect().left, 0.5f);
    }

    @Test
    public void lockedCornerDragsKeepTheDerivedEdgeInBounds() {
        // Margins of 40,60,40,20 give a 200x100 frame at (400,300)-(600,400); margins of
        // 40,20,40,60 give the same size at (400,100)-(600,200).
        SelectionFrame tall = new SelectionFrame(ctx, at(new EditorSourceUrl("https://page.example/"), 40, 60, 40, 20));
        SelectionFrame wide = new SelectionFrame(ctx, at(new EditorSourceUrl("https://page.example/"), 40, 20, 40, 60));
        for (SelectionFrame frame : Arrays.asList(tall, wide)) {
            frame.getOverlay().setLockedAspectRatio(true);
            frame.getOverlay().setAspectRatio(2f);
            frame.setSurfaceSize(1000, 500);
        }
        // Pulling the top-left corner to (390,0) asks for a height of 400 and so a width of 800,
        // which would put left at -200; the frame is held to 600x300, with left 0 and top 100.
        assertTrue(tall.findHandle(400, 300, false));
        tall.drag(390, 0);
        assertEquals(new RectF(0, 100, 600, 400), tall.getRect());
        // Here the corner goes to (0,80): a width of 600 would need a height of 300 and a top of
        // -100, so the frame is held to a height of 200 with top 0, a width of 400 and left 200.
        assertTrue(wide.findHandle(400, 100, false));
        wide.drag(0, 80);
        assertEquals(new RectF(200, 0, 600, 200), wide.getRect());
    }

    @Test
    public void labelsOfOnlyLineBreaksAreLaidOut() {
        // Text made only of line breaks must still lay out and fit; the test passes when no call
        // throws and the label ends with its aspect locked.
        EditorTextLabel label = new EditorTextLabel("\n");
        label.setTextSize(30);
        label.layoutText("\n\n");
        label.fitToText();
        assertTrue(label.isLockedAspectRatio());
    }

    @Test
    public void savedOverlaysAreDrawnIntoTheStreamInListOrder() throws Exception {
        OverlaysManager.initialize(ctx);
        OverlaysManager.saveOverlays(sample());
        ctx.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit().putString("widget_id", "wtok").commit();
        ShadowSettings.setCanDrawOverlays(true);
        Map<Integer, BaseFilterRender> slots = new TreeMap<>();
        // GlInterface is used here as a single-method type, so each filter the renderer sets lands
        // in a map keyed by slot; the TreeMap keeps the slots in ascending order for the
        // comparison below.
        GlInterface view = slots::put;

        OverlayRenderer.INSTANCE.configure(ctx, view, 1000, 500, false);
        // The five saved overlays fill slots 0, 1, 2 and 4; the fourth overlay, the widget, gets
        // no slot.
        assertEquals(Arrays.asList(0, 1, 2, 4), new ArrayList<>(slots.keySet()));
        assertEquals(Arrays.asList(ImageObjectFilterRender.class, TextOverlay.class, TextureRenderer.class, TextureRenderer.class), classes(new ArrayList<>(slots.values())));
        OverlayWebView url = TextureRenderer.getWidget((TextureRenderer) slots.get(2));
        // The URL overlay, with margins of 10,20,30,40 on a 1000x500 surface, is
        // 1000*(100-10-30)/100=600 wide and 500*(100-20-40)/100=200 high.
        assertEquals(600, url.getWidgetWidth());
        assertEquals(200, url.getWidgetHeight());

        // The background goes into slot -1, and removing overlay 0 afterwards puts a
        // NoFilterRender in that slot.
        OverlayRenderer.INSTANCE.addBackground(ctx, view, 0);
        assertTrue(slots.get(-1) instanceof ImageObjectFilterRender);
        OverlayRenderer.INSTANCE.removeOverlay(view, 0);
        assertTrue(slots.get(-1) instanceof NoFilterRender);
        // Releasing the widgets detaches the web view taken from slot 2.
        OverlayRenderer.INSTANCE.releaseWidgets();
        assertNull(url.getParent());
    }

    private static List<Class<?>> classes(List<?> items) {
        List<Class<?>> classes = new ArrayList<>();
        for (Object o : items) classes.add(o.getClass());
        return classes;
    }
}
