package ru.torritra.torritra.camera;

import android.content.Context;

import ru.torritra.torritra.live.overlay.ChatOverlayView;
import ru.torritra.torritra.live.overlay.ResultListener;
import ru.torritra.torritra.live.platforms.twitch.TwitchChatClient;
import ru.torritra.torritra.live.settings.data.TwitchSettings;
import ru.torritra.torritra.live.viewers.ViewersReporter;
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
  private ViewersReporter viewersReporter;
  
  public TwitchChatController(Context context)
  {
    this.context = context;
  }
  
  private final void disconnect()
  {
    // Can be called repeatedly. Clearing the fields lets the next connect and onConnected start fresh.
    if (twitchConnection != null) {
      twitchConnection.disconnect();
    }
    if (chatOutput != null) {
      chatOutput.release();
    }
    twitchConnection = null;
    chatOutput = null;
  }
  
  private final void connect()
  {
    // Token and channel name are passed on unchecked, so a client is created whenever chat is
    // enabled.
    twitchConnection = new TwitchChatClient(TwitchSettings.INSTANCE.getApiToken(context), TwitchSettings.INSTANCE.getChannelName(context), this);
    twitchConnection.connect();
  }
  
  @Override
  public void onConnected()
  {
    if (context != null)
    {
      // The overlay is created once and reused until disconnect clears it. It is attached only if
      // a client exists.
      if (chatOutput == null) {
        chatOutput = new ChatOverlayView(context);
      }
      if (twitchConnection != null)
      {
        twitchConnection.addChatListener(chatOutput);
      }
    }
  }
  
  @Override
  public void onDisconnected(boolean failed, int attempts)
  {
    // Every disconnect tears down chat, and no message is shown.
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
    // Chat is torn down before the viewers reporter, and there is no sign-out here.
    disconnect();
    if (viewersReporter != null) {
      viewersReporter.release();
    }
    viewersReporter = null;
  }
  
  @Override
  public void startViewers(String videoId)
  {
    // A second call with another ID does nothing until stop() clears the reporter.
    if ((context != null) && (viewersReporter == null)) {
      viewersReporter = new ViewersReporter(context, videoId, TwitchSettings.INSTANCE);
    }
  }
}
