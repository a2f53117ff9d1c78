/*
 * Runs YouTube chat and viewer reporting for a stream. start begins YoutubeManager polling and,
 * when stream chat is enabled, a LiveChatPoller that gets this object as its ResultListener.
 * onConnected attaches a ChatOverlayView to the poller, onDisconnected and stop tear chat down,
 * and startViewers creates a ViewersReporter once. stop also completes the broadcast and releases
 * the reporter. It leaves every field null, so start can run again.
 */
package ru.torritra.torritra.camera;

import android.content.Context;

import ru.torritra.torritra.live.overlay.ChatOverlayView;
import ru.torritra.torritra.live.overlay.ResultListener;
import ru.torritra.torritra.live.platforms.youtube.LiveChatPoller;
import ru.torritra.torritra.live.platforms.youtube.YoutubeManager;
import ru.torritra.torritra.live.settings.data.YoutubeSettings;
import ru.torritra.torritra.live.viewers.ViewersReporter;
import ru.torritra.torritra.utils.AppPreferences;

/**
 * YouTube chat controller built on a LiveChatPoller keyed by the live chat ID from
 * YoutubeSettings.
 */
public final class YoutubeChatController
  implements ResultListener, StreamController
{
  /**
   * Set once, so the null checks in onConnected and startViewers matter only when the object was
   * built with a null context.
   */
  private final Context context;
  private LiveChatPoller youtubeConnection;
  private ChatOverlayView chatOutput;
  private ViewersReporter viewersReporter;
  
  /**
   * Nothing connects here; start does.
   */
  public YoutubeChatController(Context context)
  {
    this.context = context;
  }
  
  private final void disconnect()
  {
    // Can be called repeatedly. Clearing the fields lets the next connect and onConnected start fresh.
    if (youtubeConnection != null) {
      youtubeConnection.stop();
    }
    if (chatOutput != null) {
      chatOutput.release();
    }
    youtubeConnection = null;
    chatOutput = null;
  }
  
  private final void connect()
  {
    String liveChatId = YoutubeSettings.instance.getLivechatId(context);
    // With a missing or empty live chat ID, no poller is created, although YoutubeManager polling
    // has already started.
    if ((liveChatId == null) || (liveChatId.length() == 0)) {
      return;
    }
    youtubeConnection = new LiveChatPoller(liveChatId, context, this);
    youtubeConnection.startPolling();
  }
  
  @Override
  public void onConnected()
  {
    if (context != null)
    {
      // The overlay is created once and reused until disconnect clears it. It is attached only
      // when a poller exists.
      if (chatOutput == null) {
        chatOutput = new ChatOverlayView(context);
      }
      if (youtubeConnection != null)
      {
        youtubeConnection.addListener(chatOutput);
      }
    }
  }
  
  @Override
  public void onDisconnected(boolean failed, int attempts)
  {
    // Every disconnect tears down chat, whatever the arguments.
    disconnect();
  }
  
  @Override
  public void start()
  {
    // Manager polling starts even when stream chat is disabled.
    YoutubeManager.INSTANCE.startPolling(context);
    // The preference is read on every start, so a change takes effect at the next start.
    if (AppPreferences.INSTANCE.isStreamChatEnabled(context)) {
      connect();
    }
  }
  
  @Override
  public void stop()
  {
    // The broadcast is completed before chat and viewers are released.
    YoutubeManager.INSTANCE.completeBroadcast(context);
    disconnect();
    if (viewersReporter != null) {
      viewersReporter.release();
    }
    viewersReporter = null;
  }
  
  @Override
  public void startViewers(String videoId)
  {
    // Only the first call creates the reporter. Later IDs are ignored until stop() clears it.
    if ((context != null) && (viewersReporter == null)) {
      viewersReporter = new ViewersReporter(context, videoId, YoutubeSettings.instance);
    }
  }
}
