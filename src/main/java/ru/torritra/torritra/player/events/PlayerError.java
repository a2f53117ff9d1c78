/*
 * Kinds of player error passed to the listeners' onError callback.
 */
package ru.torritra.torritra.player.events;

public enum PlayerError {
    UNKNOWN,
    INVALID_PARAMETER_IN_REQUEST,
    HTML_5_PLAYER, VIDEO_NOT_FOUND,
    VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER,
}
