/*
 * Keeps title, status text and stream URL for a custom RTMP target in one private preferences
 * file, reading with fallbacks to resource defaults or the subclass URL prefix. Subclasses supply
 * the display name, scheme and URL prefix; getLabel returns the display name and getChannel
 * returns the scheme. Every accessor gets the preferences through getPreferences, so a null
 * context makes reads return null or an empty string and writes do nothing. Writes use apply, so
 * they return before the data reaches disk.
 */
package ru.torritra.torritra.live.settings.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ru.torritra.torritra.R;

public abstract class BaseSettingsStore
  implements StreamSettings
{
  /**
   * Returns null at once and never uses the continuation, so this store offers no live stream
   * lookup.
   */
  @Override
  public Object fetchLiveStream(Context context, kotlin.coroutines.Continuation<? super String> continuation)
  {
    return null;
  }
  
  @Override
  public void clearPreferences(Context context)
  {
    // Runs the shared broadcast-output clear first, then wipes and deletes this store's own
    // preferences file.
    StreamSettings.DefaultImpls.clearPreferences(this, context);
    clearPreferencesFile(context, "ru.torritra.pref.CUSTOM_RTMP_PREFERENCES");
  }
  
  @SuppressLint({"ApplySharedPref"})
  public void clearPreferencesFile(Context context, String filename)
  {
    StreamSettings.DefaultImpls.clearPreferencesFile(this, context, filename);
  }
  
  public abstract String getDisplayName();
  
  @Override
  public String getChannel(Context context)
  {
    return getScheme();
  }
  
  @Override
  public String getChannelId(Context context)
  {
    return null;
  }
  
  @Override
  public String getDescription(Context context)
  {
    // A null context yields an empty string rather than the default text, since the resource
    // lookup needs a context.
    String description = "";
    if (context != null)
    {
      SharedPreferences preferences = getPreferences(context);
      if (preferences != null)
      {
        String stored = preferences.getString("rtmp_status", context.getResources().getString(R.string.settings_broadcast_output_status_default));
        if (stored != null)
          description = stored;
      }
    }
    return description;
  }
  
  @Override
  public String getLabel()
  {
    return getDisplayName();
  }
  
  public SharedPreferences getPreferences(Context context)
  {
    if (context != null) {
      // Returns null without a context, and every reader and writer then does nothing.
      return context.getSharedPreferences("ru.torritra.pref.CUSTOM_RTMP_PREFERENCES", Context.MODE_PRIVATE);
    }
    return null;
  }
  
  public abstract String getScheme();
  
  @Override
  public String getTitle(Context context)
  {
    String title = "";
    if (context != null)
    {
      SharedPreferences preferences = getPreferences(context);
      if (preferences != null)
      {
        String stored = preferences.getString("rtmp_name", context.getResources().getString(R.string.settings_broadcast_output_name_default));
        if (stored != null)
          title = stored;
      }
    }
    return title;
  }
  
  @Override
  public String getUrl(Context context)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null) {
      return preferences.getString("rtmp_url", getUrlPrefix());
    }
    return null;
  }
  
  public abstract String getUrlPrefix();
  
  @Override
  public String getVideoId(Context context)
  {
    return null;
  }
  
  @Override
  public void setDescription(Context context, String description)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // Stored without checks, so an empty description is kept as an empty string and
        // getDescription returns it instead of the default.
        SharedPreferences.Editor updated = editor.putString("rtmp_status", description);
        if (updated != null)
          updated.apply();
      }
    }
  }
  
  @Override
  public void setTitle(Context context, String title)
  {
    SharedPreferences preferences = getPreferences(context);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // As with descriptions, an empty title is stored as is and then shadows the default name
        // text.
        SharedPreferences.Editor updated = editor.putString("rtmp_name", title);
        if (updated != null)
          updated.apply();
      }
    }
  }
  
  // An empty url removes the stored one
  public void setUrl(Context context, String url)
  {
    boolean isEmpty = (url == null) || (url.length() == 0);
    SharedPreferences preferences = getPreferences(context);
    SharedPreferences.Editor updated;
    if (!isEmpty)
    {
      if (preferences == null) {
        return;
      }
      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null) {
        return;
      }
      updated = editor.putString("rtmp_url", url);
      if (updated == null) {
        return;
      }
    }
    else
    {
      if (preferences == null) {
        return;
      }
      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null) {
        return;
      }
      updated = editor.remove("rtmp_url");
      if (updated == null) {
        return;
      }
    }
    updated.apply();
  }
}
