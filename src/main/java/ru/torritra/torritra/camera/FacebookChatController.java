package ru.torritra.torritra.camera;

import android.content.Context;

import ru.torritra.torritra.R;
import ru.torritra.torritra.live.overlay.ChatOverlayView;
import ru.torritra.torritra.live.overlay.ResultListener;
import ru.torritra.torritra.live.platforms.facebook.FacebookChatClient;
import ru.torritra.torritra.live.platforms.facebook.FacebookManager;
import ru.torritra.torritra.live.settings.data.FacebookSettings;
import ru.torritra.torritra.live.viewers.ViewersOverlay;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.ToastHelper;

/**
 * Connects chat for a live video ID from FacebookSettings and draws it through a ChatOverlayView.
 * It keeps at most one viewers overlay.
 */
public final class FacebookChatController
  implements ResultListener, StreamController
{
  private final Context context;
  private FacebookChatClient facebookConnection;
  private ChatOverlayView chatOutput;
  private ViewersOverlay viewersSession;
  
  public FacebookChatController(Context context)
  {
    this.context = context;
  }
  
  private final void disconnect()
  {
    // Can be called repeatedly. Nulling both fields makes the next connect build a fresh client
    // and onReset a fresh overlay.
    FacebookChatClient facebookChatClient = facebookConnection;
    if (facebookChatClient != null) {
      facebookChatClient.stop();
    }
    ChatOverlayView chatOverlayView = chatOutput;
    if (chatOverlayView != null) {
      chatOverlayView.release();
    }
    facebookConnection = null;
    chatOutput = null;
  }
  
  private final void connect()
  {
    String str = FacebookSettings.instance.getLiveVideoId(context);
    int i;
    // With a missing or empty live video ID, no client is created and chat stays off.
    if ((str == null) || (str.length() == 0)) {
      i = 1;
    } else {
      i = 0;
    }
    if (i != 0) {
      return;
    }
    facebookConnection = new FacebookChatClient(str, this);
    FacebookChatClient localFacebookChatClient = facebookConnection;
    if (localFacebookChatClient != null) {
      localFacebookChatClient.start();
    }
  }
  
  @Override
  public void onReset()
  {
    if (context != null)
    {
      // The overlay is created once and reused until disconnect clears it.
      if (chatOutput == null) {
        chatOutput = new ChatOverlayView(context);
      }
      FacebookChatClient facebookChatClient = facebookConnection;
      // If there is no client (chat disabled or no ID), the overlay exists but is attached to
      // nothing.
      if (facebookChatClient != null)
      {
        ChatOverlayView chatOverlayView = chatOutput;
        facebookChatClient.addListener(chatOverlayView);
      }
    }
  }
  
  @Override
  public void onStateChanged(boolean paramBoolean, int paramInt)
  {
    // The failure message is shown only when the flag is true. Disconnect happens in both cases.
    if (paramBoolean) {
      ToastHelper.showToast$default(ToastHelper.INSTANCE, context, Integer.valueOf(R.string.chat_connection_failed_msg), null, 0L, 12, null);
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
      viewersSession = new ViewersOverlay(context, videoId, FacebookSettings.instance);
    }
  }
}
