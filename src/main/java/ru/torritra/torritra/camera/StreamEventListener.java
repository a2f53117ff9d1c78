package ru.torritra.torritra.camera;

import android.content.Intent;

/**
 * Receives the seven actions dispatched by StreamBroadcastReceiver. Only onStreamStart is given
 * the intent.
 */
public abstract interface StreamEventListener
{
  public abstract void onError();
  
  public abstract void onMicOff();
  
  public abstract void onMicOn();
  
  public abstract void onStopStream();
  
  public abstract void onStreamPause();
  
  public abstract void onStreamResume();
  
  public abstract void onStreamStart(Intent paramIntent);
}
