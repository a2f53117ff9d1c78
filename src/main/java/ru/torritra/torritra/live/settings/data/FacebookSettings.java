/*
 * Singleton store for one streaming platform's broadcast settings, kept in its own private
 * preferences file: account, channel and its id, title, description, privacy status, video ids and
 * the RTMP URL. Readers fall back to the label, resource defaults or fixed strings when nothing is
 * stored, and most writers skip empty input. fetchLiveStream and part of the clearing hand off to
 * the FacebookLiveApi singleton. A null context makes readers return null, an empty string or a
 * fixed default, and writers return without storing.
 */
package ru.torritra.torritra.live.settings.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import ru.torritra.torritra.R;
import ru.torritra.torritra.live.platforms.facebook.FacebookLiveApi;
import ru.torritra.torritra.utils.ToastHelper;

public final class FacebookSettings
  implements StreamSettings
{
  /**
   * Created eagerly when the class loads; the private constructor keeps this the only instance.
   */
  public static final FacebookSettings instance = new FacebookSettings();
  /**
   * Both constants refer to the same object, so either name may be used.
   */
  public static final FacebookSettings INSTANCE = instance;
  public static final String LABEL = "Facebook";
  
  private FacebookSettings() {}
  
  /**
   * Falls back to the label text when no account is stored; returns null without a context.
   */
  private final String getAccount(Context context)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null) {
      return preferences.getString("facebook_account", getLabel());
    }
    return null;
  }
  
  @Override
  public Object fetchLiveStream(Context context, kotlin.coroutines.Continuation<? super String> continuation)
  {
    // Delegates entirely, passing the continuation through, so the result is whatever
    // FacebookLiveApi returns.
    return FacebookLiveApi.INSTANCE.fetchLiveStream(context, continuation);
  }
  
  @Override
  public void clearPreferences(Context context)
  {
    StreamSettings.DefaultImpls.clearPreferences(this, context);
    // Unlike BaseSettingsStore, this store also resets the FacebookLiveApi singleton between the
    // shared clear and the file wipe.
    FacebookLiveApi.INSTANCE.reset();
    clearPreferencesFile(context, "ru.torritra.pref.FACEBOOK_PREFERENCES");
  }
  
  @SuppressLint({"ApplySharedPref"})
  public void clearPreferencesFile(Context context, String filename)
  {
    StreamSettings.DefaultImpls.clearPreferencesFile(this, context, filename);
  }
  
  /**
   * Removes the stream id, live video id and URL in one edit, so the three keys go together;
   * account, channel, title, description and privacy settings stay.
   */
  public final void clearLiveData(Context context)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // Each editor call is null-checked; a null at any step stops before apply, so none of the
        // three removals is saved.
        SharedPreferences.Editor withoutId = editor.remove("facebook_id");
        if (withoutId != null)
        {
          SharedPreferences.Editor withoutLiveVideo = withoutId.remove("facebook_live_video_id");
          if (withoutLiveVideo != null)
          {
            SharedPreferences.Editor withoutUrl = withoutLiveVideo.remove("rtmp_url");
            if (withoutUrl != null) {
              withoutUrl.apply();
            }
          }
        }
      }
    }
  }
  
  @Override
  public final String getChannel(Context context)
  {
    SharedPreferences preferences = getPreferences(context);
    String channel;
    if (preferences != null)
    {
      // Fallback chain: stored channel, else the stored account, else the label; with no keys
      // stored this returns "Facebook".
      channel = preferences.getString("facebook_channel", getAccount(context));
      if (channel != null) {
        return channel;
      }
    }
    // Without a context this returns null, because getAccount does the same.
    return getAccount(context);
  }
  
  @Override
  public final String getChannelId(Context context)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null) {
      // Defaults to the label text when no id is stored.
      return preferences.getString("facebook_channel_id", getLabel());
    }
    return null;
  }
  
  @Override
  public final String getDescription(Context context)
  {
    // Same empty-string result without a context as in getTitle.
    String description = "";
    if (context != null)
    {
      SharedPreferences preferences = getPreferences(context);
      if (preferences != null)
      {
        // The description default is the status default text, as in the other stores.
        description = preferences.getString("facebook_description", context.getResources().getString(R.string.settings_broadcast_output_status_default));
        if (description != null) {
          return description;
        }
      }
      // Covers a missing preferences object or a null stored value with the same default text.
      description = context.getResources().getString(R.string.settings_broadcast_output_status_default);
      return description;
    }
    return description;
  }
  
  @Override
  public String getLabel()
  {
    return "Facebook";
  }
  
  public final String getLiveVideoId(Context context)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null) {
      // Null default: callers see null both when no id is stored and when there is no context.
      return preferences.getString("facebook_live_video_id", null);
    }
    return null;
  }
  
  public SharedPreferences getPreferences(Context context)
  {
    if (context != null) {
      return context.getSharedPreferences("ru.torritra.pref.FACEBOOK_PREFERENCES", Context.MODE_PRIVATE);
    }
    return null;
  }
  
  public final String getPrivacyStatus(Context context)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      // Defaults to "EVERYONE" when unset; any string written by setPrivacyStatus is returned
      // unchecked.
      String status = preferences.getString("facebook_privacy_status", "EVERYONE");
      if (status != null) {
        return status;
      }
    }
    return "EVERYONE";
  }
  
  @Override
  public final String getTitle(Context context)
  {
    // Without a context this returns an empty string, since the default text needs resources.
    String title = "";
    if (context != null)
    {
      SharedPreferences preferences = getPreferences(context);
      if (preferences != null)
      {
        // The title default is the name default text.
        title = preferences.getString("facebook_title", context.getResources().getString(R.string.settings_broadcast_output_name_default));
        if (title != null) {
          return title;
        }
      }
      // Same fallback as in getDescription, using the name default text.
      title = context.getResources().getString(R.string.settings_broadcast_output_name_default);
      return title;
    }
    return title;
  }
  
  @Override
  public final String getUrl(Context context)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null) {
      // Unlike BaseSettingsStore, there is no prefix default, so an unset URL reads as null.
      return preferences.getString("rtmp_url", null);
    }
    return null;
  }
  
  @Override
  public final String getVideoId(Context context)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null) {
      return preferences.getString("facebook_video_id", null);
    }
    return null;
  }
  
  public final void setAccount(Context context, String account)
  {
    // A null account is ignored, but an empty string is stored and then overrides the label
    // default in getAccount.
    if (account == null) {
      return;
    }
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        SharedPreferences.Editor updated = editor.putString("facebook_account", account);
        if (updated != null) {
          updated.apply();
        }
      }
    }
  }
  
  public final void setChannel(Context context, String channel)
  {
    // Empty or null input keeps the previous channel, so a channel cannot be cleared through this
    // method; clearPreferences wipes it with the rest of the file.
    boolean isEmpty = (channel == null) || (channel.length() == 0);
    if (isEmpty) {
      return;
    }
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        SharedPreferences.Editor updated = editor.putString("facebook_channel", channel);
        if (updated != null) {
          updated.apply();
        }
      }
    }
  }
  
  public final void setChannelId(Context context, String channelId)
  {
    // Same rule: empty input keeps the stored id, and getChannelId keeps returning its previous
    // value.
    boolean isEmpty = (channelId == null) || (channelId.length() == 0);
    if (isEmpty) {
      return;
    }
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        SharedPreferences.Editor updated = editor.putString("facebook_channel_id", channelId);
        if (updated != null) {
          updated.apply();
        }
      }
    }
  }
  
  // An empty description falls back to the default text
  @Override
  public void setDescription(Context context, String description)
  {
    if (context != null)
    {
      boolean isEmpty = (description == null) || (description.length() == 0);
      SharedPreferences.Editor updated;
      if (!isEmpty)
      {
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
          return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
          return;
        }
        updated = editor.putString("facebook_description", description);
        if (updated == null) {
          return;
        }
      }
      else
      {
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
          return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
          return;
        }
        // Stores the resolved default text rather than removing the key, so getDescription keeps
        // returning this text even if the resource later resolves differently, for example after a
        // locale change.
        updated = editor.putString("facebook_description", context.getResources().getString(R.string.settings_broadcast_output_status_default));
        if (updated == null) {
          return;
        }
      }
      updated.apply();
    }
  }
  
  public final void setLiveVideoId(Context context, String liveVideoId)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // No emptiness check: any value, including null or empty, is passed to putString.
        SharedPreferences.Editor updated = editor.putString("facebook_live_video_id", liveVideoId);
        if (updated != null) {
          updated.apply();
        }
      }
    }
  }
  
  public final void setPrivacyStatus(Context context, String privacyStatus)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // Also unchecked, so any string becomes what getPrivacyStatus returns.
        SharedPreferences.Editor updated = editor.putString("facebook_privacy_status", privacyStatus);
        if (updated != null) {
          updated.apply();
        }
      }
    }
  }
  
  // Titles of 254 characters or more are rejected; an empty title falls back to the default text
  @Override
  public void setTitle(Context context, String title)
  {
    // The context check comes first, so without a context even an over-long title shows no toast.
    if (context == null) {
      return;
    }
    boolean isEmpty = (title == null) || (title.length() == 0);
    SharedPreferences.Editor updated;
    if (!isEmpty)
    {
      // A 253-character title is stored; at 254 a toast is shown and the stored title stays as it
      // was.
      if (title.length() >= 254)
      {
        ToastHelper.showToast(context, "Title must be between 1 to 254 characters long!");
        return;
      }
      SharedPreferences preferences = getPreferences(context);
      if (preferences == null) {
        return;
      }
      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null) {
        return;
      }
      updated = editor.putString("facebook_title", title);
      if (updated == null) {
        return;
      }
    }
    else
    {
      SharedPreferences preferences = getPreferences(context);
      if (preferences == null) {
        return;
      }
      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null) {
        return;
      }
      // As for descriptions, the resolved name default text is stored, not removed.
      updated = editor.putString("facebook_title", context.getResources().getString(R.string.settings_broadcast_output_name_default));
      if (updated == null) {
        return;
      }
    }
    updated.apply();
  }
  
  public void setUrl(Context context, String url)
  {
    // Returns before the emptiness check because the toast below needs a context.
    if (context == null) {
      return;
    }
    // Unlike BaseSettingsStore.setUrl, empty input does not remove the stored URL; it only shows
    // the invalid link message and keeps the old value.
    boolean isEmpty = (url == null) || (url.length() == 0);
    if (!isEmpty)
    {
      SharedPreferences preferences = getPreferences(context);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          SharedPreferences.Editor updated = editor.putString("rtmp_url", url);
          if (updated != null) {
            updated.apply();
          }
        }
      }
      return;
    }
    ToastHelper.showToast(context, R.string.rtmp_invalid_link_msg, Toast.LENGTH_LONG);
  }
  
  public final void setVideoId(Context context, String videoId)
  {
    // Empty input is ignored, so getVideoId keeps returning the last non-empty id.
    boolean isEmpty = (videoId == null) || (videoId.length() == 0);
    if (isEmpty) {
      return;
    }
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        SharedPreferences.Editor updated = editor.putString("facebook_video_id", videoId);
        if (updated != null) {
          updated.apply();
        }
      }
    }
  }
}
