/*
 * Adds the default control overlay to a Twitch player view and reacts to player events. The layout
 * is inflated into the player view, and its panel, progress spinner and fullscreen button are kept
 * as fields. Until onReady the spinner shows; onReady hides it, makes the panel transparent and
 * reveals the fullscreen button. Clicking that button toggles fullscreen on the player view, and
 * the enter and exit callbacks swap the button icon. All other player events are accepted and
 * ignored.
 */
package ru.torritra.torritra.player.events;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import ru.torritra.torritra.androidtwitchplayer.player.views.TwitchPlayerWebUiView;
import ru.torritra.torritra.R;
import ru.torritra.torritra.player.listeners.FullScreenListener;
import ru.torritra.torritra.player.listeners.PlayerEventListener;

public final class TwitchControlsPresenter implements FullScreenListener, PlayerEventListener {
    private final View controlsPanel;
    private final ProgressBar progressBar;
    private final ImageView fullscreenButton;
    private View.OnClickListener fullscreenClickListener;
    private final TwitchPlayerWebUiView playerView;

    public TwitchControlsPresenter(TwitchPlayerWebUiView twitchPlayerView, final TwitchPlayerListener twitchPlayer) {
        this.playerView = twitchPlayerView;
        this.fullscreenClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TwitchControlsPresenter.this.playerView.toggleFullScreen();
            }
        };
        Context context = this.playerView.getContext();
        // Because a root is given, View.inflate attaches the layout to the player view and returns
        // that view, so the lookups below search the whole player view.
        View controlsView = View.inflate(context, R.layout.atp_default_player_ui, this.playerView);
        this.controlsPanel = controlsView.findViewById(R.id.panel);
        this.progressBar = controlsView.findViewById(R.id.progress);
        this.fullscreenButton = controlsView.findViewById(R.id.fullscreen_button);
        // Must run after fullscreenButton is assigned; each click goes through the
        // fullscreenClickListener field, which is read at click time.
        this.bindFullscreenClick();
    }

    private final void bindFullscreenClick() {
        this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                fullscreenClickListener.onClick(fullscreenButton);
            }
        });
    }

    @Override
    public void onEnterFullScreen() {
        this.fullscreenButton.setImageResource(R.drawable.atp_ic_fullscreen_exit_24dp);
    }

    @Override
    public void onReady(TwitchPlayerListener twitchPlayer) {
        // Called once the player can play: the loading state gives way to a transparent panel with
        // only the fullscreen control visible.
        this.controlsPanel.setBackgroundColor(ContextCompat.getColor(this.controlsPanel.getContext(), android.R.color.transparent));
        this.progressBar.setVisibility(View.GONE);
        this.fullscreenButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoLoaded(TwitchPlayerListener twitchPlayer, String videoId) {
    }

    @Override
    public void onQualityChanged(TwitchPlayerListener twitchPlayer, PlaybackQuality playbackQuality) {
    }

    @Override
    public void onError(TwitchPlayerListener twitchPlayer, PlayerError error) {
    }

    @Override
    public void onStateChanged(TwitchPlayerListener twitchPlayer, PlayerState state) {
    }

    @Override
    public void onExitFullScreen() {
        this.fullscreenButton.setImageResource(R.drawable.atp_ic_fullscreen_24dp);
    }

    @Override
    public void onChannelLoaded(TwitchPlayerListener twitchPlayer, String channelId) {
    }
}
