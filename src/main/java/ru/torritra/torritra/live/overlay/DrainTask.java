package ru.torritra.torritra.live.overlay;

import java.util.NoSuchElementException;

final class DrainTask implements Runnable {
    final ChatOverlayView renderer;

    DrainTask(ChatOverlayView view) {
        super();
        this.renderer = view;
    }

    @Override
    public final void run() {
        try {
            // pollFirst returns null on an empty queue, and null or empty messages are skipped.
            String message = (String)ChatOverlayView.getMessages(this.renderer).pollFirst();
            if (!(message == null || message.length() == 0)) {
                ChatOverlayView.displayMessage(this.renderer, message);
            }
        } catch (NoSuchElementException e) {
        }

        ChatOverlayView view = this.renderer;
        // The hide is scheduled after every run, even when nothing was shown.
        ChatOverlayView.scheduleHide(view, view.messageDelay);
    }
}
