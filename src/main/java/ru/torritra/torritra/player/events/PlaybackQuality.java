/*
 * Playback quality levels a player event can report, plus unknown and default.
 */
package ru.torritra.torritra.player.events;

public enum PlaybackQuality {
    UNKNOWN,
    SMALL,
    MEDIUM,
    LARGE,
    HD720,
    HD1080,
    HIGH_RES,
    DEFAULT
}
