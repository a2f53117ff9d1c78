/*
 * Holds one integer resource identifier constant for the player.
 */
package ru.torritra.torritra.player;

public final class PlayerResourceIds {

    public static final int atp_twitch_player = 2131755011;
}
