package ru.torritra.torritra.camera;

import android.content.Context;

import ru.torritra.torritra.R;
import ru.torritra.torritra.live.overlay.ChatOverlayView;
import ru.torritra.torritra.live.overlay.ResultListener;
import ru.torritra.torritra.live.platforms.facebook.FacebookChatClient;
import ru.torritra.torritra.live.platforms.facebook.FacebookManager;
import ru.torritra.torritra.live.settings.data.FacebookSettings;
import ru.torritra.torritra.live.viewers.ViewersReporter;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.ToastHelper;

/**
 * Connects chat for a live video ID from FacebookSettings and draws it through a ChatOverlayView.
 * It keeps at most one viewers reporter.
 */
public final class FacebookChatController
  implements ResultListener, StreamController
{
  private final Context context;
  private FacebookChatClient facebookConnection;
  private ChatOverlayView chatOutput;
  private ViewersReporter viewersReporter;
  
  public FacebookChatController(Context context)
  {
    this.context = context;
  }
  
  private final void disconnect()
  {
    // Can be called repeatedly. Nulling both fields makes the next connect build a fresh client
    // and onConnected a fresh overlay.
    if (facebookConnection != null) {
      facebookConnection.stop();
    }
    if (chatOutput != null) {
      chatOutput.release();
    }
    facebookConnection = null;
    chatOutput = null;
  }
  
  private final void connect()
  {
    String liveVideoId = FacebookSettings.instance.getLiveVideoId(context);
    // With a missing or empty live video ID, no client is created and chat stays off.
    if ((liveVideoId == null) || (liveVideoId.length() == 0)) {
      return;
    }
    facebookConnection = new FacebookChatClient(liveVideoId, this);
    facebookConnection.start();
  }
  
  @Override
  public void onConnected()
  {
    if (context != null)
    {
      // The overlay is created once and reused until disconnect clears it.
      if (chatOutput == null) {
        chatOutput = new ChatOverlayView(context);
      }
      // If there is no client (chat disabled or no ID), the overlay exists but is attached to
      // nothing.
      if (facebookConnection != null)
      {
        facebookConnection.addListener(chatOutput);
      }
    }
  }
  
  @Override
  public void onDisconnected(boolean failed, int attempts)
  {
    // The failure message is shown only when the flag is true. Disconnect happens in both cases.
    if (failed) {
      ToastHelper.showToast(context, R.string.chat_connection_failed_msg);
    }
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
    // Signs out before tearing down chat and viewers.
    FacebookManager.instance.signOut(context);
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
      viewersReporter = new ViewersReporter(context, videoId, FacebookSettings.instance);
    }
  }
}
