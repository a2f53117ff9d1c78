package ru.torritra.torritra.live.platforms.youtube;

/**
 * Callback that receives each step of the YouTube broadcast setup as a string resource id.
 */
public interface ChatStateListener {
    void onStatusMessage(int stringResId);
}
