package ru.torritra.torritra.live.platforms.youtube;

/**
 * Callback that receives a chat state as a plain int code.
 */
public interface ChatStateListener {
    void onChatState(int state);
}
