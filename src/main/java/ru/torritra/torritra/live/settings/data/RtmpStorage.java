package ru.torritra.torritra.live.settings.data;

/**
 * Single shared store for a custom RTMP server.
 */
public final class RtmpStorage
  extends BaseSettingsStore
{
  public static final RtmpStorage instance = new RtmpStorage();
  public static final RtmpStorage INSTANCE = instance;
  
  private RtmpStorage() {}
  
  @Override
  public String getDisplayName()
  {
    return "RTMP Server";
  }
  
  @Override
  public String getScheme()
  {
    return "rtmp";
  }
  
  @Override
  public String getUrlPrefix()
  {
    return "rtmp://";
  }
}
