/*
 * Player states delivered to the listeners' onStateChanged callback.
 */
package ru.torritra.torritra.player.events;

public enum PlayerState {
    UNKNOWN,
    UNSTARTED,
    PLAYING
}
