/*
 * Runs a camera live stream on top of LiveStreamService. On start it sets the shared streaming
 * flag, shows the foreground notification, watches the network, sends a start stat and starts the
 * StreamController. On stop it stops the controller only while that flag is set, then runs the
 * base teardown. A StreamBroadcastReceiver is registered in onCreate and unregistered in
 * onDestroy. Mic changes only store the mute preference and refresh the notification.
 */
package ru.torritra.torritra.live.service;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.torritra.torritra.R;
import ru.torritra.torritra.camera.StreamBroadcastReceiver;
import ru.torritra.torritra.camera.StreamController;
import ru.torritra.torritra.camera.StreamEventListener;
import ru.torritra.torritra.utils.AppPreferences;

public final class CameraLiveService extends LiveStreamService implements StreamEventListener {
   private final StreamBroadcastReceiver broadcaster = new StreamBroadcastReceiver(this);
   /**
    * This class never assigns it, so it keeps its default of false and canPause returns false.
    */
   private boolean active;

   @Override
   public int getStatusTextRes() {
      return R.string.notification_live_stream_content_camera;
   }

   @Override
   public void onStreamStart(Intent intent) {
      // The flag is set first, so it is already true when the controller starts and when
      // onStopStream checks it.
      LiveStreamService.Companion.setStreaming(true);
      this.vibrate("start");
      this.startForegroundNotification();
      this.registerNetworkCallback();
      this.sendStreamStat("start");
      // A pause broadcast is sent right away when the stream start is deferred in preferences.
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

   @Override
   public void handleCommand(Intent intent) {
      // Only sets up the controller; unlike the screen variant, no encoder is built here.
      this.initStreamController();
   }

   @Override
   public void onStopStream() {
      // A stop without a prior start skips controller.stop but still runs stopStreaming.
      if (LiveStreamService.Companion.isStreaming()) {
         StreamController controller = this.getStreamController();
         if (controller != null) {
            controller.stop();
         }
      }

      this.stopStreaming();
   }

   @Override
   public void onStreamResume() {
   }

   @Override
   public void onStreamPause() {
   }

   @Override
   public void onError() {
      this.stopStreaming();
   }

   @Override
   public boolean canPause() {
      return this.active;
   }

   @Override
   public void onMicOn() {
      // Only the stored preference changes; no encoder audio is switched here.
      AppPreferences.INSTANCE.setStreamAudioMute(this.getApplicationContext(), false);
      this.startForegroundNotification();
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcaster.registerActions(this);
   }

   @Override
   public void onDestroy() {
      this.broadcaster.unregisterActions(this);
      super.onDestroy();
   }

   @Override
   public void onMicOff() {
      AppPreferences.INSTANCE.setStreamAudioMute(this.getApplicationContext(), true);
      this.startForegroundNotification();
   }
}
