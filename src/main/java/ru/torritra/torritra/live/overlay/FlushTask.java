package ru.torritra.torritra.live.overlay;

/**
 * Holds only the view; each run starts its slide-out to the left.
 */
final class FlushTask implements Runnable {
    final ChatOverlayView renderer;

    FlushTask(ChatOverlayView view) {
        super();
        this.renderer = view;
    }

    @Override
    public final void run() {
        this.renderer.slideOutLeft();
    }
}
