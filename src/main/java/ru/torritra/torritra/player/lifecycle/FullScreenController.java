/*
 * Switches one view between filling its parent and content height, and notifies the registered
 * listeners after each switch. A boolean flag holds the current mode. Enter and exit return early
 * when the view is already in the requested mode, so listeners hear only real transitions.
 * Listeners sit in a HashSet, so a listener added twice is called once and the notify order is not
 * defined.
 */
package ru.torritra.torritra.player.lifecycle;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

import ru.torritra.torritra.player.listeners.FullScreenListener;

public final class FullScreenController {

    private final View targetView;
    private final Set<FullScreenListener> fullScreenListeners;
    private boolean fullScreen;

    public FullScreenController(View targetView) {
        this.targetView = targetView;
        fullScreenListeners = new HashSet<FullScreenListener>();
    }

    public final void enterFullScreen() {
        if (fullScreen) {
            return;
        }
        // The flag is set before listeners run, so a listener that calls toggleFullScreen switches
        // the view straight back.
        fullScreen = true;

        // The view must already have layout params; the same object is edited and passed back so a
        // new layout pass is requested.
        ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
        // The view fills its parent in both directions.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        targetView.setLayoutParams(layoutParams);
        for (FullScreenListener listener : fullScreenListeners) listener.onEnterFullScreen();
    }

    public final boolean addFullScreenListener(FullScreenListener fullScreenListener) {
        // Returns false when an equal listener is already registered.
        return fullScreenListeners.add(fullScreenListener);
    }

    public final void exitFullScreen() {
        if (!fullScreen) {
            return;
        }
        fullScreen = false;

        ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
        // The height returns to content size while the width still matches the parent.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        targetView.setLayoutParams(layoutParams);
        for (FullScreenListener listener : fullScreenListeners) listener.onExitFullScreen();
    }

    /**
     * Starting from content height, the first call enters full screen and the next exits.
     */
    public final void toggleFullScreen() {
        if (fullScreen) {
            exitFullScreen();
        } else {
            enterFullScreen();
        }
    }
}
