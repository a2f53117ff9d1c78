/*
 * Lifecycle shared by chat controllers: start chat, attach viewers reporting, stop.
 */
package ru.torritra.torritra.camera;

public interface StreamController
{
  void start();
  
  void startViewers(String videoId);
  
  void stop();
}
