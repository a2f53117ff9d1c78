/*
 * Drives the overlay editor through MainActivity on a landscape 960 x 540 dp configuration. Tests
 * open it from the drawer, add overlays through the panel's chooser dialogs, check saving and
 * loading through OverlaysManager, load label and widget lists over the network, and move and edit
 * overlays with gestures on the canvas. open() logs in, builds the activity and selects the editor
 * item. dialog, click and choose find fragments and press views, idling after each step so
 * fragment transactions and posted work finish. Overlays are compared as lists of getId values,
 * with the newest overlay first.
 */
package ru.torritra.torritra.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSettings;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.StandInServer;
import ru.torritra.torritra.TestSupport;
import ru.torritra.torritra.editor.dialogs.*;
import ru.torritra.torritra.editor.overlay.*;
import ru.torritra.torritra.editor.widget.ColorPickerView;
import ru.torritra.torritra.editor.widget.OverlaysEditorView;

/** The editor's jobs, from the drawer of MainActivity through its dialogs to the canvas and the panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class EditorJobsTest {
    /**
     * controller and main are set only by open(), so every test calls it before using the panel or
     * the dialogs.
     */
    private Context ctx;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Each test starts with write storage permission and overlay drawing already granted.
        StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private OverlaysEditorView open() {
        logIn();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class).setAction("donation").putExtra("from", "drawer")).setup();
        main = controller.get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_editor));
        idle();
        // Confirms the editor fragment replaced the main content before handing back its view.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof EditorFragment);
        return main.getEditor();
    }

    private void logIn() {
        // One test removes user_id to check the login gate and then calls this again.
        ctx.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putString("user_id", "1001").putString("private_key", "k3y-1001-c0ffee").putString("service_id", "7").putString("widget_id", "wtok").commit();
    }

    private static void idle() {
        TestSupport.idle(200);
    }

    /**
     * Idles first so a pending dialog transaction has been committed. Returns the first fragment
     * of the type, or fails with the class name.
     */
    private <T extends DialogFragment> T dialog(Class<T> type) {
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The id is looked up in the dialog's own window, not in the activity.
     */
    private void click(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        idle();
    }

    /** The panel's add button, then the chooser's row for the content type. */
    private void choose(int contentId) {
        main.getEditorPanel().findViewById(R.id.add_source).performClick();
        click(dialog(AddSourceDialog.class), contentId);
    }

    private int panelRows() {
        RecyclerView list = main.getEditorPanel().findViewById(R.id.source_layers_recycler_view);
        return list.getAdapter().getItemCount();
    }

    /**
     * Measures and lays out the dialog's list at exactly 800 x 2000 px, so the adapter binds its
     * rows and getChildAt can return them.
     */
    private static RecyclerView laidOut(DialogFragment dialog) {
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list;
    }

    private static void touch(View view, int action, float x, float y) {
        // Times are zero: these are single presses and drags, where tap timing does not matter.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Taps radial button `index` of `count`, laid out in a row above the selected overlay's frame. */
    private static void tapButton(View editor, RectF frame, int index, int count) {
        // The buttons are 2 * large wide with small gaps between them, and the row is centred on
        // the frame. For example, with large 20, small 10 and count 5, the row is 5 * 40 + 4 * 10
        // = 240 wide, left = cx - 120, and button 2 is at cx - 120 + 2 * 50 + 20 = cx. y sits
        // large + small above the frame's top.
        float large = EditorStyle.instance.getLargeTextSize(), small = EditorStyle.instance.getSmallTextSize();
        float left = frame.centerX() - (count * 2 * large + (count - 1) * small) / 2;
        float x = left + index * (2 * large + small) + large;
        float y = frame.top - small - large;
        touch(editor, MotionEvent.ACTION_DOWN, x, y);
        idle();
    }

    @Test
    public void savedOverlaysShowOnResumeAndAreSavedOnPause() {
        // Storage must be initialized before the saved list is written for open() to load.
        OverlaysManager.initialize(ctx);
        EditorSourceUrl url = new EditorSourceUrl("https://page.example/");
        url.setMargins(new Rect(10, 20, 30, 40));
        OverlaysManager.saveOverlays(Arrays.asList(url, new EditorSourceWidget("en", 4)));
        OverlaysEditorView editor = open();
        // Saved order is kept; the widget's id is its number as text.
        assertEquals(Arrays.asList("https://page.example/", "4"), ids(editor.getOverlays()));
        assertEquals(2, panelRows());
        assertEquals(View.VISIBLE, editor.getVisibility());

        choose(R.id.add_widget);
        click(dialog(SourceChooserDialog.class), R.id.custom_url);
        AddCustomUrlDialog urlDialog = dialog(AddCustomUrlDialog.class);
        ((TextView) urlDialog.getDialog().findViewById(R.id.custom_url)).setText("https://other.example/");
        click(urlDialog, R.id.add);
        // Pausing the activity saves the overlays, with the one just added first.
        controller.pause();
        List<BaseOverlay> saved = OverlaysManager.loadOverlays();
        assertEquals(Arrays.asList("https://other.example/", "https://page.example/", "4"), ids(saved));
        // The newly added URL overlay starts with equal margins of 30 on every side.
        assertEquals(new Rect(30, 30, 30, 30), saved.get(0).getMargins());
    }

    @Test
    public void panelAddsTextLabelAndReordersLayers() {
        OverlaysEditorView editor = open();
        // The empty placeholder shows while no overlay exists.
        assertEquals(View.VISIBLE, main.getEditorPanel().findViewById(R.id.empty_container).getVisibility());
        main.getMenuPanel().performClick();
        assertTrue(main.getEditorPanel().isOpen());
        for (String text : new String[]{"One", "Two"}) {
            choose(R.id.add_text);
            click(dialog(AddTextSourceDialog.class), R.id.textlabel);
            TextLabelDialog label = dialog(TextLabelDialog.class);
            assertTrue(label.getShowsDialog() && label.getDialog().isShowing());
            label.getTextView().setText(text);
            click(label, R.id.add);
        }
        // Each new label goes in front, so the one added last comes first.
        assertEquals(Arrays.asList("Two", "One"), ids(editor.getOverlays()));
        assertEquals(2, panelRows());
        assertEquals(View.GONE, main.getEditorPanel().findViewById(R.id.empty_container).getVisibility());

        RecyclerView list = main.getEditorPanel().findViewById(R.id.source_layers_recycler_view);
        ((ru.torritra.torritra.editor.widget.OverlayListAdapter) list.getAdapter()).onItemMoved(0, 1);
        // Moving panel row 0 to position 1 reorders the editor's overlays as well.
        assertEquals(Arrays.asList("One", "Two"), ids(editor.getOverlays()));
    }

    @Test
    public void imagesComeFromTheLibraryAndTheDevice() throws Exception {
        OverlaysEditorView editor = open();
        choose(R.id.add_image);
        click(dialog(AddImageSourceDialog.class), R.id.torritra_library);
        ImageSourceDialog library = dialog(ImageSourceDialog.class);
        // The library lists 19 images.
        assertEquals(19, laidOut(library).getAdapter().getItemCount());
        library.onImageSelected("images/3.png");
        idle();

        ComponentName picker = new ComponentName("test.gallery", "test.gallery.Pick");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(picker, filter);
        choose(R.id.add_image);
        click(dialog(AddImageSourceDialog.class), R.id.device);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        Uri picked = Uri.parse("content://test.gallery/picked.png");
        shadowOf(ctx.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The result goes straight to the editor fragment with its request code and the picked
        // URI, whose stream returns three bytes.
        main.getSupportFragmentManager().findFragmentById(R.id.fragment_main).onActivityResult(23251, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(2, editor.getOverlays().size());
        for (BaseOverlay o : editor.getOverlays()) {
            // Both images are copied as files into an overlay_images folder, and the source id is
            // the copy's path.
            File file = new File(((EditorSourceImage) o).getSourceId());
            assertEquals("overlay_images", file.getParentFile().getName());
            assertTrue(file.exists());
        }
        assertEquals(2, panelRows());
    }

    @Test
    public void streamLabelsAndWidgetsNeedLoginAndComeFromTheApi() throws Exception {
        OverlaysEditorView editor = open();
        // Without user_id, choosing a stream label opens no widget dialog.
        ctx.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit().remove("user_id").commit();
        choose(R.id.add_text);
        click(dialog(AddTextSourceDialog.class), R.id.streamlabel);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) assertFalse(f instanceof AddTorriTraWidgetSourceDialog);

        logIn();
        choose(R.id.add_text);
        click(dialog(AddTextSourceDialog.class), R.id.streamlabel);
        AddTorriTraWidgetSourceDialog labels = dialog(AddTorriTraWidgetSourceDialog.class);
        // The adapter is set only after the list has loaded, so the test polls for it.
        TestSupport.waitFor(() -> laidOut(labels).getAdapter() != null);
        RecyclerView list = laidOut(labels);
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 1 shows the label's name and its id; picking it stores "502" as the pair's second
        // value, and the text is white.
        TextView row = (TextView) list.getChildAt(1);
        assertEquals("Top donor (#502)", row.getText().toString());
        row.performClick();
        idle();
        PairTextOverlay label = (PairTextOverlay) editor.getOverlays().get(0);
        assertEquals("502", label.getPair().getSecond());
        assertEquals(Color.WHITE, label.getTextColor());

        choose(R.id.add_widget);
        click(dialog(SourceChooserDialog.class), R.id.torritra_widget);
        RecyclerView widgets = laidOut(dialog(WidgetSourceDialog.class));
        assertEquals(6, widgets.getAdapter().getItemCount());
        // Picking row 1 adds a widget with id 1, and the goal widget id "702" is then stored in
        // the background.
        widgets.getChildAt(1).performClick();
        idle();
        assertEquals(1, ((EditorSourceWidget) editor.getOverlays().get(0)).getWidgetId());
        TestSupport.waitFor(() -> "702".equals(ru.torritra.torritra.utils.AppPreferences.getGoalWidgetId(ctx)));
    }

    @Test
    public void canvasMovesLocksEditsRecoloursAndDeletes() {
        OverlaysManager.initialize(ctx);
        EditorTextLabel label = new EditorTextLabel("Hi");
        label.setText("Hi");
        // Margins are percentages of the view: 30 on each side gives a frame from 30% to 70%.
        label.setMargins(new Rect(30, 30, 30, 30));
        label.setTextColor(Color.WHITE);
        label.setTextSize(40);
        OverlaysManager.saveOverlays(Arrays.asList(label));
        OverlaysEditorView editor = open();
        label = (EditorTextLabel) editor.getOverlays().get(0);
        float w = editor.getViewWidth(), h = editor.getViewHeight();

        // Drags from the centre by 10% of each side. Left and top grow from 30 to 40 and right and
        // bottom shrink to 20, so the frame becomes 40% to 80%, matching frame below.
        touch(editor, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(editor, MotionEvent.ACTION_MOVE, w * 0.6f, h * 0.6f);
        touch(editor, MotionEvent.ACTION_UP, w * 0.6f, h * 0.6f);
        assertEquals(new Rect(40, 40, 20, 20), label.getMargins());

        RectF frame = new RectF(w * 0.4f, h * 0.4f, w * 0.8f, h * 0.8f);
        // The row has five buttons; index 2 locks the position.
        tapButton(editor, frame, 2, 5);
        assertTrue(label.isLockedPosition());

        // Index 1 opens a list; item 0 opens a colour picker preset to the current white, and OK
        // applies red.
        tapButton(editor, frame, 1, 5);
        latestDialog().getListView().performItemClick(null, 0, 0);
        idle();
        androidx.appcompat.app.AlertDialog picker = latestDialog();
        ColorPickerView colors = picker.findViewById(R.id.color_picker);
        assertEquals(Color.WHITE, colors.getColor());
        colors.setColor(Color.RED);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.RED, label.getTextColor());

        // Index 0 opens the text editor, and OK replaces the label's text.
        tapButton(editor, frame, 0, 5);
        androidx.appcompat.app.AlertDialog edit = latestDialog();
        ((TextView) edit.findViewById(R.id.edit_text)).setText("Hello");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Hello", ((EditorTextLabel) editor.getOverlays().get(0)).getText());

        touch(editor, MotionEvent.ACTION_DOWN, w * 0.6f, h * 0.6f);
        touch(editor, MotionEvent.ACTION_UP, w * 0.6f, h * 0.6f);
        // Index 4 opens the options popup, and its X field opens a key popup. Five backspaces
        // clear the value, so the left margin becomes 0.
        tapButton(editor, frame, 4, 5);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.options_popup_x).performClick();
        // The key popup is fetched as the latest popup window, separate from the options popup
        // still held in popup.
        View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < 5; i++) keys.findViewById(R.id.keycode_backspace).performClick();
        keys.findViewById(R.id.done).performClick();
        assertEquals(0, label.getMargins().left);
        // Delete in the options popup removes the overlay from both the editor and the panel.
        popup.getContentView().findViewById(R.id.delete).performClick();
        idle();
        assertTrue(editor.getOverlays().isEmpty());
        assertEquals(0, panelRows());
    }

    private static androidx.appcompat.app.AlertDialog latestDialog() {
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private static List<String> ids(List<BaseOverlay> overlays) {
        List<String> ids = new ArrayList<>();
        for (BaseOverlay o : overlays) ids.add(o.getId());
        return ids;
    }
}
