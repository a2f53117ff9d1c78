/*
 * Turns the app's stream control broadcasts into calls on a StreamEventListener. Senders take one
 * of the shared static action intents, through the instance getters or Companion, and broadcast
 * it. After registerActions, onReceive matches the action string and calls the matching listener
 * method. unregisterActions drops every registration of this receiver at once, so one call undoes
 * a whole registerActions.
 */
package ru.torritra.torritra.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class StreamBroadcastReceiver
  extends BroadcastReceiver
{
  /**
   * Each action has one shared Intent instance, and every getter returns that same object, so
   * extras put on it stay there for later senders.
   */
  private static final Intent errorIntent = new Intent("TORRITRA_ACTION_ERROR");
  private static final Intent micOffIntent = new Intent("TORRITRA_ACTION_MIC_OFF");
  private static final Intent micOnIntent = new Intent("TORRITRA_ACTION_MIC_ON");
  private static final Intent pauseIntent = new Intent("TORRITRA_ACTION_STREAM_PAUSE");
  private static final Intent resumeIntent = new Intent("TORRITRA_ACTION_STREAM_RESUME");
  private static final Intent startStreamIntent = new Intent("TORRITRA_ACTION_START_STREAM");
  private static final Intent stopStreamIntent = new Intent("TORRITRA_ACTION_STOP_STREAM");
  // Declared after the intents, which the Companion class copies when it is initialised.
  public static final Companion Companion = new Companion();
  private final StreamEventListener listener;
  
  public StreamBroadcastReceiver(StreamEventListener listener)
  {
    this.listener = listener;
  }
  
  public final Intent getError()
  {
    return errorIntent;
  }
  
  public final Intent getMicOff()
  {
    return micOffIntent;
  }
  
  public final Intent getMicOn()
  {
    return micOnIntent;
  }
  
  public final Intent getPause()
  {
    return pauseIntent;
  }
  
  public final Intent getStart()
  {
    return startStreamIntent;
  }
  
  public final Intent getStop()
  {
    return stopStreamIntent;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // A null action, or any action not listed below, is ignored and the listener is not called.
    String action = intent.getAction();
    if (action != null) {
      switch (action)
      {
      case "TORRITRA_ACTION_MIC_ON": 
        listener.onMicOn();
        break;
      case "TORRITRA_ACTION_STREAM_RESUME": 
        listener.onStreamResume();
        break;
      case "TORRITRA_ACTION_START_STREAM": 
        // Only the start action passes the intent on, so the listener can read its extras.
        listener.onStreamStart(intent);
        break;
      case "TORRITRA_ACTION_ERROR": 
        listener.onError();
        break;
      case "TORRITRA_ACTION_STREAM_PAUSE": 
        listener.onStreamPause();
        break;
      case "TORRITRA_ACTION_STOP_STREAM": 
        listener.onStopStream();
        break;
      case "TORRITRA_ACTION_MIC_OFF": 
        listener.onMicOff();
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Registers this receiver once per action, seven filters in all, and does nothing on a null
   * context.
   */
  public final void registerActions(Context context)
  {
    if (context != null) {
      registerLocal(context, "TORRITRA_ACTION_STOP_STREAM");
      registerLocal(context, "TORRITRA_ACTION_START_STREAM");
      registerLocal(context, "TORRITRA_ACTION_ERROR");
      registerLocal(context, "TORRITRA_ACTION_MIC_ON");
      registerLocal(context, "TORRITRA_ACTION_MIC_OFF");
      registerLocal(context, "TORRITRA_ACTION_STREAM_PAUSE");
      registerLocal(context, "TORRITRA_ACTION_STREAM_RESUME");
    }
  }
  
  private void registerLocal(Context context, String action)
  {
    IntentFilter filter = new IntentFilter(action);
    // From Android 13 (API 33) the not-exported flag limits delivery to broadcasts from this app.
    // Older versions take no flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(this, filter);
    }
  }
  
  public final void unregisterActions(Context context)
  {
    if (context != null) {
      try
      {
        // One call removes every filter registered for this receiver, so all seven actions stop at
        // once.
        context.unregisterReceiver(this);
      }
      catch (IllegalArgumentException e)
      {
        // The receiver was not registered.
      }
    }
  }
  
  /**
   * Static mirrors for callers that go through the Companion field. It has no start intent, and
   * each getter returns the same instance as the outer class's getters.
   */
  public static final class Companion
  {
    // The same intents as static fields, so Kotlin code reaches them as Companion.errorIntent etc.
    public static final Intent errorIntent = StreamBroadcastReceiver.errorIntent;
    public static final Intent micOffIntent = StreamBroadcastReceiver.micOffIntent;
    public static final Intent micOnIntent = StreamBroadcastReceiver.micOnIntent;
    public static final Intent pauseIntent = StreamBroadcastReceiver.pauseIntent;
    public static final Intent resumeIntent = StreamBroadcastReceiver.resumeIntent;
    public static final Intent stopIntent = StreamBroadcastReceiver.stopStreamIntent;
    
    private Companion() {}
    
    public final Intent getErrorIntent()
    {
      return errorIntent;
    }
    
    public final Intent getMicOffIntent()
    {
      return micOffIntent;
    }
    
    public final Intent getMicOnIntent()
    {
      return micOnIntent;
    }
    
    public final Intent getPauseIntent()
    {
      return pauseIntent;
    }
    
    public final Intent getResumeIntent()
    {
      return resumeIntent;
    }
    
    public final Intent getStopIntent()
    {
      return stopStreamIntent;
    }
  }
}
