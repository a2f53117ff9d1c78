package ru.torritra.torritra.camera;

import android.content.Context;

import ru.torritra.torritra.live.overlay.ChatOverlayView;
import ru.torritra.torritra.live.overlay.ResultListener;
import ru.torritra.torritra.live.platforms.twitch.TwitchChatClient;
import ru.torritra.torritra.live.settings.data.TwitchSettings;
import ru.torritra.torritra.live.viewers.ViewersOverlay;
import ru.torritra.torritra.utils.AppPreferences;

/**
 * Twitch version of the chat controller. It uses the token and channel name from TwitchSettings.
 */
public final class TwitchChatController
  implements ResultListener, StreamController
{
  private final Context context;
  private TwitchChatClient twitchConnection;
  private ChatOverlayView chatOutput;
  private ViewersOverlay viewersSession;
  
  public TwitchChatController(Context context)
  {
    this.context = context;
  }
  
  private final void disconnect()
  {
    // Can be called repeatedly. Clearing the fields lets the next connect and onReset start fresh.
    TwitchChatClient twitchChatClient = twitchConnection;
    if (twitchChatClient != null) {
      twitchChatClient.disconnect();
    }
    ChatOverlayView chatOverlayView = chatOutput;
    if (chatOverlayView != null) {
      chatOverlayView.release();
    }
    twitchConnection = null;
    chatOutput = null;
  }
  
  private final void connect()
  {
    // Token and channel name are passed on unchecked, so a client is created whenever chat is
    // enabled.
    TwitchChatClient localTwitchChatClient = new TwitchChatClient(TwitchSettings.INSTANCE.getApiToken(context), TwitchSettings.INSTANCE.getChannelName(context), this);
    twitchConnection = localTwitchChatClient;
    if (localTwitchChatClient != null) {
      localTwitchChatClient.connect();
    }
  }
  
  @Override
  public void onReset()
  {
    if (context != null)
    {
      // The overlay is created once and reused until disconnect clears it. It is attached only if
      // a client exists.
      if (chatOutput == null) {
        chatOutput = new ChatOverlayView(context);
      }
      TwitchChatClient twitchChatClient = twitchConnection;
      if (twitchChatClient != null)
      {
        ChatOverlayView chatOverlayView = chatOutput;
        twitchChatClient.addChatListener(chatOverlayView);
      }
    }
  }
  
  @Override
  public void onStateChanged(boolean paramBoolean, int paramInt)
  {
    // Any state change disconnects, and no message is shown.
    disconnect();
  }
  
  @Override
  public void start()
  {
    if (AppPreferences.INSTANCE.isStreamChatEnabled(context)) {
      connect();
    }
  }
  
  @Override
  public void stop()
  {
    // Chat is torn down before the viewers overlay, and there is no sign-out here.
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
    // A second call with another ID does nothing until stop() clears the overlay.
    if ((context != null) && (viewersSession == null)) {
      viewersSession = new ViewersOverlay(context, videoId, TwitchSettings.INSTANCE);
    }
  }
}
