package ru.torritra.torritra.live.service;

import ru.torritra.torritra.overlay.render.OverlayRenderer;
import ru.torritra.torritra.utils.AppPreferences;

// Removes the pause overlay and re-enables audio unless it is muted.
final class ResumeTask implements Runnable {
   final d.f.b.c.a recorder;
   final ScreenLiveService service;

   ResumeTask(d.f.b.c.a recorder, ScreenLiveService service, long delayMs) {
      this.recorder = recorder;
      this.service = service;
   }

   @Override
   public final void run() {
      // The mute preference is read when the task runs, so a mic toggle during the delay is
      // honoured.
      OverlayRenderer.instance.removeOverlay(this.recorder.c(), this.service.getState());
      if (!AppPreferences.INSTANCE.isStreamAudioMuted(this.service.getApplicationContext())) {
         this.recorder.b();
      }

   }
}
