package ru.torritra.torritra.player.lifecycle;

import ru.torritra.torritra.player.events.PlayerError;
import ru.torritra.torritra.player.events.PlayerState;
import ru.torritra.torritra.player.events.TwitchPlayerListener;
import ru.torritra.torritra.player.listeners.PlayerEventAdapter;

/**
 * Records the last video or channel, whether it is playing, and an HTML5 player error, so resume
 * can reload it.
 */
public final class PlaybackResumer extends PlayerEventAdapter {
    private String videoId;
    private String channel;
    private float position;
    private PlayerError lastError;
    private boolean playing;

    public final void onDetach() {
    }

    @Override
    public void onVideoLoaded(TwitchPlayerListener twitchPlayer, String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void onChannelLoaded(TwitchPlayerListener twitchPlayer, String channelId) {
        this.channel = channelId;
        this.videoId = null;
    }

    @Override
    public void onError(TwitchPlayerListener twitchPlayer, PlayerError error) {
        // Only HTML_5_PLAYER errors are kept. Other errors leave lastError as it was.
        if (error == PlayerError.HTML_5_PLAYER) {
            lastError = error;
        }
    }

    @Override
    public void onStateChanged(TwitchPlayerListener twitchPlayer, PlayerState state) {
        switch (state) {
            case PLAYING:
                playing = true;
                break;
            default:
                // Any other state (paused, ended) is not playing.
                playing = false;
                break;
        }
    }

    public final void onAttach() {
    }

    public final void resume(TwitchPlayerListener twitchPlayer) {
        String videoId = this.videoId;
        // Reload the last video, or else the channel, if it was playing or failed in the HTML5 player
        if (videoId != null || channel != null) {
            if (playing || lastError == PlayerError.HTML_5_PLAYER) {
                if (videoId != null) twitchPlayer.loadVideo(videoId, position);
                else twitchPlayer.loadChannel(channel);
            }
        }

        // The error is cleared even when nothing was reloaded, so one error triggers at most one
        // reload.
        lastError = null;
    }
}
