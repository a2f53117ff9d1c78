/*
 * Callbacks that StreamBroadcastReceiver invokes, one per recognised action. Only stream start
 * receives the intent.
 */
package ru.torritra.torritra.camera;

import android.content.Intent;

public interface StreamEventListener
{
  void onError();
  
  void onMicOff();
  
  void onMicOn();
  
  void onStopStream();
  
  void onStreamPause();
  
  void onStreamResume();
  
  void onStreamStart(Intent intent);
}
