package ru.torritra.torritra.camera;

import android.content.Context;

import ru.torritra.torritra.live.overlay.ChatOverlayView;
import ru.torritra.torritra.live.overlay.ResultListener;
import ru.torritra.torritra.live.platforms.youtube.LiveChatPoller;
import ru.torritra.torritra.live.platforms.youtube.YoutubeManager;
import ru.torritra.torritra.live.settings.data.YoutubeSettings;
import ru.torritra.torritra.live.viewers.ViewersOverlay;
import ru.torritra.torritra.utils.AppPreferences;

/**
 * YouTube chat controller built on a LiveChatPoller keyed by the live chat ID from
 * YoutubeSettings.
 */
public final class GenericChatController
  implements ResultListener, StreamController
{
  private final Context context;
  private LiveChatPoller platformConnection;
  private ChatOverlayView chatOutput;
  private ViewersOverlay viewersSession;
  
  public GenericChatController(Context context)
  {
    this.context = context;
  }
  
  private final void disconnect()
  {
    // Can be called repeatedly. Clearing the fields lets the next connect and onReset start fresh.
    LiveChatPoller liveChatPoller = platformConnection;
    if (liveChatPoller != null) {
      liveChatPoller.stop();
    }
    ChatOverlayView chatOverlayView = chatOutput;
    if (chatOverlayView != null) {
      chatOverlayView.release();
    }
    platformConnection = null;
    chatOutput = null;
  }
  
  private final void connect()
  {
    String str = YoutubeSettings.instance.getLivechatId(context);
    int i;
    // With a missing or empty live chat ID, no poller is created, although YoutubeManager polling
    // has already started.
    if ((str == null) || (str.length() == 0)) {
      i = 1;
    } else {
      i = 0;
    }
    if (i != 0) {
      return;
    }
    platformConnection = new LiveChatPoller(str, context, this);
    LiveChatPoller localLiveChatPoller = platformConnection;
    if (localLiveChatPoller != null) {
      localLiveChatPoller.startPolling();
    }
  }
  
  @Override
  public void onReset()
  {
    if (context != null)
    {
      // The overlay is created once and reused until disconnect clears it. It is attached only
      // when a poller exists.
      if (chatOutput == null) {
        chatOutput = new ChatOverlayView(context);
      }
      LiveChatPoller liveChatPoller = platformConnection;
      if (liveChatPoller != null)
      {
        ChatOverlayView chatOverlayView = chatOutput;
        liveChatPoller.addListener(chatOverlayView);
      }
    }
  }
  
  @Override
  public void onStateChanged(boolean paramBoolean, int paramInt)
  {
    // Any state change disconnects, whatever the arguments.
    disconnect();
  }
  
  @Override
  public void start()
  {
    // Manager polling starts even when stream chat is disabled.
    YoutubeManager.INSTANCE.startPolling(context);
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
    ViewersOverlay viewersOverlay = viewersSession;
    if (viewersOverlay != null) {
      viewersOverlay.release();
    }
    viewersSession = null;
  }
  
  @Override
  public void startViewers(String videoId)
  {
    // Only the first call creates the overlay. Later IDs are ignored until stop() clears it.
    if ((context != null) && (viewersSession == null)) {
      viewersSession = new ViewersOverlay(context, videoId, YoutubeSettings.instance);
    }
  }
}
