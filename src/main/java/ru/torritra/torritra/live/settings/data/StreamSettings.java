/*
 * Contract for one broadcast destination's settings, read and written through a Context, plus
 * DefaultImpls with shared clearing steps that the shown implementers call from their own
 * clearPreferences and clearPreferencesFile.
 */
package ru.torritra.torritra.live.settings.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.File;

import ru.torritra.torritra.utils.AppPreferences;

public interface StreamSettings
{
  Object fetchLiveStream(Context context, kotlin.coroutines.Continuation<? super String> continuation);
  
  void clearPreferences(Context context);
  
  String getChannel(Context context);
  
  String getChannelId(Context context);
  
  String getDescription(Context context);
  
  String getLabel();
  
  String getTitle(Context context);
  
  String getUrl(Context context);
  
  String getVideoId(Context context);
  
  void setDescription(Context context, String description);
  
  void setTitle(Context context, String title);
  
  final class DefaultImpls
  {
    public static void clearPreferences(StreamSettings settings, Context context)
    {
      // Delegates to AppPreferences for broadcast-output settings kept outside the destination
      // files; the settings argument is not used.
      AppPreferences.INSTANCE.clearBroadcastOutput(context);
    }
    
    // Clears the preferences file, then deletes it from disk
    @SuppressLint({"ApplySharedPref"})
    public static void clearPreferencesFile(StreamSettings settings, Context context, String filename)
    {
      // Cookies are removed from the shared CookieManager before the context check, so this step
      // runs even with a null context.
      CookieManager.getInstance().removeAllCookies(null);
      if (context != null) {
        try
        {
          SharedPreferences.Editor editor = context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit();
          editor.clear();
          // commit is synchronous, so the cleared contents are written before the file is deleted.
          editor.commit();
          File filesDir = context.getFilesDir();
          StringBuilder path = new StringBuilder();
          // The parent of getFilesDir is the app data directory, so filename "x" maps to that
          // directory's shared_prefs/x.xml.
          path.append(filesDir.getParent());
          path.append("/shared_prefs/");
          path.append(filename);
          path.append(".xml");
          new File(path.toString()).delete();
        }
        catch (Exception e) {
          // failures while clearing are ignored
        }
      }
    }
  }
}
