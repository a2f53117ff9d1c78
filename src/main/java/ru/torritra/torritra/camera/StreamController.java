package ru.torritra.torritra.camera;

/**
 * Implementations release in stop() whatever start() and startViewers() created.
 */
public abstract interface StreamController
{
  public abstract void start();
  
  public abstract void startViewers(String paramString);
  
  public abstract void stop();
}
