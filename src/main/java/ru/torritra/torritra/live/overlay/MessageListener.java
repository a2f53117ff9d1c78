/*
 * Receives chat messages as plain strings, one call per message.
 */
package ru.torritra.torritra.live.overlay;

public interface MessageListener {

    void onMessage(String message);
}
