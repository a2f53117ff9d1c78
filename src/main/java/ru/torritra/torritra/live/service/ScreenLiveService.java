/*
 * Streams the device screen over RTMP on top of LiveStreamService. handleCommand builds a new
 * RtmpDisplay through initStreamController and then calls startEncoder. startEncoder picks codecs,
 * prepares audio and video, configures the overlay renderer, applies the stored mute and connects
 * to the platform URL. The RTMP callbacks then broadcast start or stop through the
 * StreamBroadcastReceiver. Pause draws a background overlay and cuts audio, and a delayed resume
 * undoes both; both use the filter-slot count set during video preparation. A floating camera is
 * shown on start when enabled, and released on stop and destroy.
 */
package ru.torritra.torritra.live.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pedro.encoder.utils.CodecUtil;
import com.pedro.rtplibrary.base.DisplayBase;
import com.pedro.rtplibrary.rtmp.RtmpDisplay;
import com.pedro.rtplibrary.view.GlInterface;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import ru.torritra.torritra.R;
import ru.torritra.torritra.camera.StreamBroadcastReceiver;
import ru.torritra.torritra.camera.StreamController;
import ru.torritra.torritra.camera.StreamEventListener;
import ru.torritra.torritra.callback.CameraSettings;
import ru.torritra.torritra.callback.FloatingCameraManager;
import ru.torritra.torritra.overlay.render.OverlayRenderer;
import ru.torritra.torritra.editor.overlay.BaseOverlay;
import ru.torritra.torritra.editor.overlay.OverlaysManager;
import ru.torritra.torritra.hover.HoverService;
import ru.torritra.torritra.live.settings.StreamQualitySettings;
import ru.torritra.torritra.live.settings.data.StreamSettings;
import ru.torritra.torritra.live.settings.data.YoutubeSettings;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.ToastHelper;
import ru.torritra.torritra.utils.UiUtils;

/**
 * Screen-capture variant of the live service. The RTMP connection callbacks arrive from
 * the encoder, which receives this service in its constructor.
 */
public final class ScreenLiveService extends LiveStreamService implements StreamEventListener, ConnectCheckerRtmp {
   private final StreamBroadcastReceiver broadcaster = new StreamBroadcastReceiver(this);
   /**
    * It starts as true and this class never changes it, so canPause returns true.
    */
   private boolean active = true;
   /**
    * Null until initStreamController runs; each handleCommand replaces it with a new RtmpDisplay.
    * Every read null-checks it.
    */
   private RtmpDisplay encoder;
   /**
    * Non-null only from an onStreamStart with the camera setting on until the next
    * releaseFloatingCamera.
    */
   private FloatingCameraManager floatingCamera;
   private String tag = ScreenLiveService.class.getSimpleName();

   /**
    * Returns the simple class name.
    */
   public String getLogTag() {
      return this.tag;
   }

   @Override
   public int getStatusTextRes() {
      return R.string.notification_live_stream_content_screen;
   }

   // Bitrate updates from the RTMP connection are ignored.
   @Override
   public void onNewBitrateRtmp(long bitrate) {
   }

   /**
    * data is the screen-capture result forwarded from handleCommand, and it reaches the encoder
    * with RESULT_OK before any prepare call. An audio or video prepare failure broadcasts the
    * error action and shows a toast. An IllegalArgumentException broadcasts the error action only.
    */
   private final void startEncoder(Intent data) {
      DisplayBase recorder = this.encoder;
      if (recorder != null) {
         recorder.setIntentResult(Activity.RESULT_OK, data);
      }

      // Runs before both prepare calls, so the forced codec types are already set when the
      // encoders are configured.
      this.selectCodecs();
      if (!this.prepareAudioEncoder()) {
         ToastHelper.showToast(this.getApplicationContext(), R.string.msg_audio_failed_error, Toast.LENGTH_SHORT);
         this.sendBroadcast(this.broadcaster.getError());
      } else {
         try {
            if (this.prepareVideoEncoder()) {
               OverlayRenderer renderer = OverlayRenderer.INSTANCE;
               Context context = this.getApplicationContext();
               String url = null;
               GlInterface view = recorder != null ? recorder.getGlInterface() : null;
               Integer width = recorder != null ? Integer.valueOf(recorder.getStreamWidth()) : null;
               // The renderer gets the encoder's GL view and stream size; with no encoder, all
               // three are null.
               renderer.configure(context, view, width, recorder != null ? Integer.valueOf(recorder.getStreamHeight()) : null, false);
               // The stored mute preference decides whether the stream connects with audio on or
               // off.
               boolean muted = AppPreferences.INSTANCE.isStreamAudioMuted(this.getApplicationContext());
               if (muted) {
                  recorder = this.encoder;
                  if (recorder != null) {
                     recorder.disableAudio();
                  }
               } else {
                  recorder = this.encoder;
                  if (recorder != null) {
                     recorder.enableAudio();
                  }
               }

               ToastHelper.showToast(this.getApplicationContext(), R.string.msg_try_to_connect, Toast.LENGTH_SHORT);
               StreamSettings settings = AppPreferences.INSTANCE.getStreamPlatformSettings(this.getApplicationContext());
               if (settings != null) {
                  // Without stored platform settings, url stays null when it is handed to
                  // startStream.
                  url = settings.getUrl(this.getApplicationContext());
               }

               recorder = this.encoder;
               if (recorder != null) {
                  recorder.startStream(url);
               }
            } else {
               this.sendBroadcast(this.broadcaster.getError());
               ToastHelper.showToast(this.getApplicationContext(), R.string.msg_stream_failed_error, Toast.LENGTH_SHORT);
            }
         } catch (IllegalArgumentException e) {
            this.sendBroadcast(this.broadcaster.getError());
         }

      }
   }

   @SuppressLint("NewApi")
   private final boolean prepareAudioEncoder() {
      // Objects.equals lets a null platform fall through to the general path.
      if (Objects.equals(AppPreferences.INSTANCE.getPlatform(this.getApplicationContext()), YoutubeSettings.instance.getLabel())) {
         return this.prepareYoutubeAudioEncoder();
      }

      boolean stereo = AppPreferences.INSTANCE.isAudioStereoEnabled(this.getApplicationContext());
      int audioSource = AppPreferences.INSTANCE.getAudioSource(this.getApplicationContext());
      int sampleRate = AppPreferences.INSTANCE.getAudioSampleRate(this.getApplicationContext());
      int bitrate = AppPreferences.INSTANCE.getAudioBitrate(this.getApplicationContext()) * 1024;
      boolean prepared = false;
      if (audioSource == -1) {
         DisplayBase recorder = this.encoder;
         if (recorder != null) {
            prepared = recorder.prepareAudio(bitrate, sampleRate, stereo);
         }
      } else {
         boolean enableNoiseCancellation = AppPreferences.INSTANCE.isAudioNoiseCancellationEnabled(this.getApplicationContext());
         boolean enableEchoCancellation = AppPreferences.INSTANCE.isAudioEchoCancellationEnabled(this.getApplicationContext());
         DisplayBase recorder = this.encoder;
         if (recorder != null) {
            prepared = recorder.prepareAudio(audioSource, bitrate, sampleRate, stereo, enableEchoCancellation, enableNoiseCancellation);
         }
      }

      return prepared;
   }

   // Audio setup for YouTube: limited sample rate and bitrate, mono.
   @SuppressLint("NewApi")
   private final boolean prepareYoutubeAudioEncoder() {
      int audioSource = AppPreferences.INSTANCE.getAudioSource(this.getApplicationContext());
      String latency = YoutubeSettings.instance.getLatencyPreference(this.getApplicationContext());
      int sampleRate;
      // Normal latency keeps the stored sample rate but caps it at 44100, so 48000 becomes 44100.
      // Any other latency value, including null, forces 16000.
      if ("normal".equals(latency)) {
         sampleRate = AppPreferences.INSTANCE.getAudioSampleRate(this.getApplicationContext());
         if (sampleRate > 44100) {
            sampleRate = 44100;
         }
      } else {
         sampleRate = 16000;
      }

      int bitrate;
      // Normal latency caps the stored bitrate at 128 before scaling: 160 gives 131072 and 96
      // gives 98304. Any other latency uses a fixed 65536.
      if ("normal".equals(latency)) {
         bitrate = AppPreferences.INSTANCE.getAudioBitrate(this.getApplicationContext());
         if (bitrate > 128) {
            bitrate = 131072;
         } else {
            bitrate *= 1024;
         }
      } else {
         bitrate = 65536;
      }

      boolean prepared = false;
      // The source rule is the same as in prepareAudioEncoder, but stereo is always false.
      if (audioSource == -1) {
         DisplayBase recorder = this.encoder;
         if (recorder != null) {
            prepared = recorder.prepareAudio(bitrate, sampleRate, false);
         }
      } else {
         boolean enableNoiseCancellation = AppPreferences.INSTANCE.isAudioNoiseCancellationEnabled(this.getApplicationContext());
         boolean enableEchoCancellation = AppPreferences.INSTANCE.isAudioEchoCancellationEnabled(this.getApplicationContext());
         DisplayBase recorder = this.encoder;
         if (recorder != null) {
            prepared = recorder.prepareAudio(audioSource, bitrate, sampleRate, false, enableEchoCancellation, enableNoiseCancellation);
         }
      }

      return prepared;
   }

   // Falls back to the first compatible AAC encoder when no encoders are reported.
   private final void selectCodecs() {
      Collection encoders = CodecUtil.getAllHardwareEncoders("audio/mp4a-latm");
      boolean noEncoders = encoders == null || encoders.isEmpty();

      // Audio uses hardware only when at least one hardware AAC encoder is reported.
      CodecUtil.Force audioForce = noEncoders ? CodecUtil.Force.FIRST_COMPATIBLE_FOUND : CodecUtil.Force.HARDWARE;
      DisplayBase recorder = this.encoder;
      if (recorder != null) {
         // Video is forced to hardware whatever the audio lookup found.
         recorder.setForce(CodecUtil.Force.HARDWARE, audioForce);
      }

   }

   /**
    * Reads density, orientation and quality settings, sets the filter-slot count from the stored
    * overlays, then prepares video. Returns false when display metrics are missing.
    */
   private final boolean prepareVideoEncoder() {
      Resources resources = this.getResources();
      DisplayMetrics metrics = resources.getDisplayMetrics();
      if (metrics != null) {
         // Landscape maps to 0 and any other orientation to 90.
         int orientation = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 90;
         int dpi = metrics.densityDpi;
         // The quality bitrate is multiplied by 1024, so 2500 becomes 2560000.
         int bitrate = StreamQualitySettings.INSTANCE.getBitrate() * 1024;
         List<BaseOverlay> overlays = OverlaysManager.INSTANCE.loadOverlays();
         boolean noOverlays = overlays == null || overlays.isEmpty();

         // The GL filter-slot count is 1, plus one slot per overlay.
         this.setFilterSlots(1);
         // For example, three saved overlays give 1 + 3 = 4 slots, while a null or empty list
         // leaves 1.
         if (!noOverlays) {
            // The count grows by the overlays and is passed to the encoder. Pause and resume hand
            // the same count to the renderer.
            this.setFilterSlots(this.getFilterSlots() + overlays.size());
         }

         Boolean isVideoPrepared;
         DisplayBase recorder = this.encoder;
         if (recorder != null) {
            isVideoPrepared = recorder.prepareVideo(StreamQualitySettings.INSTANCE.getResolution().getWidth(), StreamQualitySettings.INSTANCE.getResolution().getHeight(), StreamQualitySettings.INSTANCE.getFramerate(), bitrate, orientation, dpi, this.getFilterSlots());
         } else {
            isVideoPrepared = null;
         }

         return isVideoPrepared;
      }

      return false;
   }

   private final void releaseFloatingCamera() {
      // Works when no camera exists, and always leaves the field null.
      FloatingCameraManager camera = this.floatingCamera;
      if (camera != null) {
         camera.release();
      }

      this.floatingCamera = null;
   }

   @Override
   public void onStreamStart(Intent intent) {
      // The shared flag is set before anything else, so onStopStream's check sees it.
      LiveStreamService.Companion.setStreaming(true);
      this.vibrate("start");
      this.startForegroundNotification();
      this.registerNetworkCallback();
      this.sendStreamStat("start");
      if (CameraSettings.INSTANCE.isEnabled(this.getApplicationContext())) {
         // Any earlier camera is released first, so at most one FloatingCameraManager is held.
         this.releaseFloatingCamera();
         this.floatingCamera = new FloatingCameraManager(this);
         FloatingCameraManager camera = this.floatingCamera;
         if (camera != null) {
            camera.show();
         }
      }

      // A deferred start opens on the waiting scene.
      if (AppPreferences.INSTANCE.isStartStreamDeferred(this.getApplicationContext())) {
         this.sendBroadcast(this.broadcaster.getPause());
      }

      StreamController controller = this.getStreamController();
      if (controller != null) {
         controller.start();
      }

      Bundle bundle = new Bundle();
      bundle.putLong("time", System.currentTimeMillis());
      FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
      analytics.setUserProperty("platform", AppPreferences.INSTANCE.getPlatform(this.getApplicationContext()));
      analytics.logEvent("start_stream", bundle);
   }

   // RTMP authentication failed.
   @Override
   public void onAuthErrorRtmp() {
      // Broadcasts the stop action only; unlike onConnectionFailedRtmp, it does not stop the
      // encoder here.
      this.sendBroadcast(this.broadcaster.getStop());
      ToastHelper.showToast(this.getApplicationContext(), "Auth error", Toast.LENGTH_SHORT);
   }

   @Override
   public void handleCommand(Intent intent) {
      this.initStreamController();
      if (this.encoder != null) {
         // The capture result is the Intent stored under EXTRA_INTENT; a null command intent
         // passes null on to startEncoder.
         this.startEncoder(intent != null ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null);
      } else {
         this.sendBroadcast(this.broadcaster.getError());
      }

   }

   @Override
   public void onStopStream() {
      // The controller stops only while the shared flag is set. stopStreaming always runs, and
      // this class's override also releases the floating camera.
      if (LiveStreamService.Companion.isStreaming()) {
         StreamController controller = this.getStreamController();
         if (controller != null) {
            controller.stop();
         }
      }

      this.stopStreaming();
   }

   // RTMP connection failed.
   @Override
   public void onConnectionFailedRtmp(String reason) {
      // Stops the encoder and the base bookkeeping before telling the user and broadcasting stop.
      this.markStopped();
      // The library's failure reason is shown only when the network is up; otherwise a delayed
      // no-internet toast appears.
      if (UiUtils.INSTANCE.isNetworkAvailable(this.getApplicationContext())) {
         ToastHelper.showToast(this.getApplicationContext(), reason, Toast.LENGTH_SHORT);
      } else {
         UiUtils.showNoInternetToastDelayed(this.getApplicationContext());
      }

      this.sendBroadcast(this.broadcaster.getStop());
   }

   @Override
   public void onError() {
      this.stopStreaming();
   }

   @Override
   public boolean canPause() {
      return this.active;
   }

   // RTMP authentication succeeded.
   @Override
   public void onAuthSuccessRtmp() {
      ToastHelper.showToast(this.getApplicationContext(), "Auth success", Toast.LENGTH_SHORT);
   }

   @Override
   public void onStreamResume() {
      // The stored value is multiplied by 1000: a value of 3 gives the vibration at 3000 ms and
      // the ResumeTask at 4000 ms.
      long delayMs = AppPreferences.INSTANCE.getWaitingSceneDelay(this.getApplicationContext()) * 1000L;
      RtmpDisplay recorder = this.encoder;
      // Resume, pause and mic changes act only while the encoder streams.
      if (recorder != null && recorder.isStreaming()) {
         this.setPaused(false);
         // Each Handler binds to the calling thread's Looper, so this must be called on a thread
         // that has one.
         new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
               ScreenLiveService.this.vibrate("resume");
            }
         }, delayMs);
         // Overlay removal and the audio restore run one second after the resume vibration.
         new Handler().postDelayed(new ResumeTask(recorder, this), 1000L + delayMs);
         this.startForegroundNotification();
      }

   }

   @Override
   public void onStreamPause() {
      DisplayBase recorder = this.encoder;
      if (recorder != null && recorder.isStreaming()) {
         this.setPaused(true);
         // The background overlay is added before audio is switched off.
         OverlayRenderer.INSTANCE.addBackground(this.getApplicationContext(), recorder.getGlInterface(), this.getFilterSlots());
         recorder.disableAudio();
         this.vibrate("pause");
         this.startForegroundNotification();
      }

   }

   // RTMP connection established.
   @Override
   public void onConnectionSuccessRtmp() {
      this.sendBroadcast(this.broadcaster.getStart());
      ToastHelper.showToast(this.getApplicationContext(), R.string.msg_connection_success, Toast.LENGTH_SHORT);
      // HoverService is started only when user credentials are stored.
      if (AppPreferences.INSTANCE.hasUserCredentials(this.getApplicationContext())) {
         this.startService(new Intent(this.getApplicationContext(), HoverService.class));
      }

   }

   @Override
   public void markStopped() {
      DisplayBase recorder = this.encoder;
      if (recorder != null) {
         recorder.stopStream();
      }

      super.markStopped();
   }

   // RTMP connection closed.
   @Override
   public void onDisconnectRtmp() {
      // Only broadcasts stop; the encoder itself is not stopped here.
      this.sendBroadcast(this.broadcaster.getStop());
   }

   @Override
   public void onMicOn() {
      // Below API 23 this does nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         // Without the mic permission, only a toast is shown and the mute preference stays
         // unchanged.
         if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            DisplayBase recorder = this.encoder;
            // When the encoder is not streaming, nothing changes, not even the preference;
            // onMicOff follows the same rule.
            if (recorder != null && recorder.isStreaming()) {
               recorder.enableAudio();
               AppPreferences.INSTANCE.setStreamAudioMute(this.getApplicationContext(), false);
               this.startForegroundNotification();
            }
         } else {
            ToastHelper.showToast(this.getApplicationContext(), R.string.msg_stream_permissions_denied_error);
         }
      }

   }

   @Override
   public void initStreamController() {
      // This service is passed as the ConnectCheckerRtmp, so the RTMP callbacks land on this
      // class.
      this.encoder = new RtmpDisplay(this.getBaseContext(), true, this);
      super.initStreamController();
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcaster.registerActions(this);
   }

   @Override
   public void onDestroy() {
      // The floating camera is released before the receiver is unregistered and the base teardown
      // runs.
      this.releaseFloatingCamera();
      this.broadcaster.unregisterActions(this);
      super.onDestroy();
   }

   @Override
   public void onMicOff() {
      DisplayBase recorder = this.encoder;
      if (recorder != null && recorder.isStreaming()) {
         recorder.disableAudio();
         AppPreferences.INSTANCE.setStreamAudioMute(this.getApplicationContext(), true);
         this.startForegroundNotification();
      }

   }

   @Override
   public void stopStreaming() {
      // The camera is released first, then the base stop runs; both onStopStream and onError reach
      // this.
      this.releaseFloatingCamera();
      super.stopStreaming();
   }
}
