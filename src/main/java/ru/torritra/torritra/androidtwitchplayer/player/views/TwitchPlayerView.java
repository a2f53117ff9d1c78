/*
 * Wraps a TwitchPlayerWebUiView that fills this frame. Channel loading and player listeners go to
 * that web view, and fullscreen calls go to a FullScreenController bound to this view. A
 * PlaybackResumer is added as a player listener. Whenever the ConnectivityReceiver reports the
 * network online, the resumer is asked to resume that web view. The receiver is registered on
 * resume and unregistered on pause, and receiverRegistered keeps the two calls paired. Destroy
 * unregisters the receiver first and then frees the web view.
 */
package ru.torritra.torritra.androidtwitchplayer.player.views;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import kotlin.Unit;

import ru.torritra.torritra.player.listeners.FullScreenListener;
import ru.torritra.torritra.player.listeners.PlayerEventListener;
import ru.torritra.torritra.player.lifecycle.ConnectivityReceiver;
import ru.torritra.torritra.player.lifecycle.FullScreenController;
import ru.torritra.torritra.player.lifecycle.PlaybackResumer;

/**
 * Twitch player view: loads a channel into the embedded web player, follows the owner's lifecycle
 * and reloads what it shows when the network comes back.
 */
public final class TwitchPlayerView extends FrameLayout implements LifecycleObserver {
    private final FullScreenController fullScreenController;
    private final TwitchPlayerWebUiView webUiView;
    private final PlaybackResumer playbackResumer = new PlaybackResumer();
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * True only between the registration in onResume and the matching unregister.
     * Context.unregisterReceiver throws for a receiver that isn't registered, so this flag guards
     * both directions.
     */
    private boolean receiverRegistered;

    public TwitchPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fullScreenController = new FullScreenController(this);
        webUiView = new TwitchPlayerWebUiView(context, fullScreenController);
        addView(webUiView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webUiView.addListener(playbackResumer);
        connectivityReceiver.setOnOnline(() -> {
            playbackResumer.resume(webUiView);
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 16:9 unless the height is fixed (fullscreen sets MATCH_PARENT).
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Example: a 1080 px wide measure gives an exact height of 1080 * 9 / 16 = 607, since
            // integer division drops the .5.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 9 / 16, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void loadChannel(String channel) {
        webUiView.loadChannel(channel);
    }

    public boolean addPlayerListener(PlayerEventListener listener) {
        return webUiView.addListener(listener);
    }

    public boolean addFullScreenListener(FullScreenListener listener) {
        return fullScreenController.addFullScreenListener(listener);
    }

    public void enterFullScreen() {
        fullScreenController.enterFullScreen();
    }

    public void exitFullScreen() {
        fullScreenController.exitFullScreen();
    }

    /**
     * These annotated methods run only once the view is added to a Lifecycle as an observer.
     * ON_RESUME can arrive many times, so the flag stops a second registration.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (!receiverRegistered) {
            getContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        if (receiverRegistered) {
            getContext().unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        // Unregistering first means no online event can reach the web view after it is destroyed;
        // if the owner already paused, the flag makes this call do nothing.
        onPause();
        webUiView.release();
    }
}
