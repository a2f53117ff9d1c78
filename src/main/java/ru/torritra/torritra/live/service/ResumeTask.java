/*
 * Finishes a resume for ScreenLiveService, posted to a Handler one second after the resume
 * vibration. It holds the encoder and the service it acts on.
 */
package ru.torritra.torritra.live.service;

import com.pedro.rtplibrary.rtmp.RtmpDisplay;

import ru.torritra.torritra.overlay.render.OverlayRenderer;
import ru.torritra.torritra.utils.AppPreferences;

// Removes the pause overlay and re-enables audio unless it is muted.
final class ResumeTask implements Runnable {
   final RtmpDisplay recorder;
   final ScreenLiveService service;

   ResumeTask(RtmpDisplay recorder, ScreenLiveService service) {
      this.recorder = recorder;
      this.service = service;
   }

   @Override
   public final void run() {
      // The slot count is read from the service at run time, the same value addBackground received
      // on pause.
      OverlayRenderer.INSTANCE.removeOverlay(this.recorder.getGlInterface(), this.service.getFilterSlots());
      if (!AppPreferences.INSTANCE.isStreamAudioMuted(this.service.getApplicationContext())) {
         this.recorder.enableAudio();
      }

   }
}
