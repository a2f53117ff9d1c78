/*
 * Builds a JavaScript-enabled WebView that may play media without a user gesture and exposes a
 * Bridge object to the page script. A TwitchControlsPresenter is kept as both a player listener
 * and a fullscreen listener. loadChannel fills the raw page template with the quoted channel and
 * loads it. loadVideo drives the already loaded page through a javascript: URL. Both notify
 * listeners at once on the calling thread, while script callbacks are posted to the main thread
 * before listeners run. release clears the listeners and destroys the WebView, so it must be the
 * last call.
 */
package ru.torritra.torritra.androidtwitchplayer.player.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.torritra.torritra.R;
import ru.torritra.torritra.player.events.PlayerError;
import ru.torritra.torritra.player.events.PlayerState;
import ru.torritra.torritra.player.events.TwitchControlsPresenter;
import ru.torritra.torritra.player.events.TwitchPlayerListener;
import ru.torritra.torritra.player.listeners.PlayerEventListener;
import ru.torritra.torritra.player.lifecycle.FullScreenController;

/**
 * Hosts the Twitch embed page (raw atp_twitch_player) in a WebView under the default controls, and
 * hands the page's events to the player listeners on the main thread.
 */
public final class TwitchPlayerWebUiView extends FrameLayout implements TwitchPlayerListener {
    /**
     * LinkedHashSet calls listeners in the order they were added and ignores duplicates, so
     * addListener returns false for a listener already present.
     */
    private final Set<PlayerEventListener> listeners = new LinkedHashSet<>();
    /**
     * Bridge methods are posted through this handler so that listeners always run on the main
     * thread.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final FullScreenController fullScreenController;
    private final WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public TwitchPlayerWebUiView(Context context, FullScreenController fullScreenController) {
        super(context);
        this.fullScreenController = fullScreenController;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The page script can reach the Bridge methods only under this global name.
        webView.addJavascriptInterface(new Bridge(), "TwitchPlayerBridge");
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TwitchControlsPresenter controls = new TwitchControlsPresenter(this, this);
        addListener(controls);
        fullScreenController.addFullScreenListener(controls);
    }

    public void loadChannel(String channel) {
        // JSONObject.quote turns the channel into a quoted, escaped JavaScript string literal (abc
        // becomes "abc" with the quotes), and every <<channel>> marker is replaced. The base URL
        // gives the page an https origin.
        webView.loadDataWithBaseURL("https://localhost/", readPage().replace("<<channel>>", JSONObject.quote(channel)),
                "text/html", "utf-8", null);
        // Loading is asynchronous, so listeners hear of the channel before the page reports ready.
        for (PlayerEventListener listener : listeners) listener.onChannelLoaded(this, channel);
    }

    public void toggleFullScreen() {
        fullScreenController.toggleFullScreen();
    }

    public void release() {
        listeners.clear();
        removeView(webView);
        webView.destroy();
    }

    @Override
    public boolean removeListener(PlayerEventListener playerEventListener) {
        return listeners.remove(playerEventListener);
    }

    @Override
    public boolean addListener(PlayerEventListener playerEventListener) {
        return listeners.add(playerEventListener);
    }

    /** Loads a recorded video at the given second. */
    @Override
    public void loadVideo(String videoId, float position) {
        // The script calls a page-global player, so this needs a channel page loaded first. The
        // position is appended as Java float text, so 12.5f becomes 12.5.
        webView.loadUrl("javascript:player.setVideo(" + JSONObject.quote(videoId) + ", " + position + ")");
        for (PlayerEventListener listener : listeners) listener.onVideoLoaded(this, videoId);
    }

    /**
     * Rereads the whole raw resource as UTF-8 text on every call; a read failure becomes an
     * IllegalStateException.
     */
    private String readPage() {
        try (InputStream in = getResources().openRawResource(R.raw.atp_twitch_player)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the Twitch player page", e);
        }
    }

    /** Called by the page's script, off the main thread. */
    public final class Bridge {
        @JavascriptInterface
        public void sendReady() {
            // Posting keeps the loop over listeners on the main thread instead of the script's
            // thread.
            mainThread.post(() -> {
                for (PlayerEventListener listener : listeners) listener.onReady(TwitchPlayerWebUiView.this);
            });
        }

        @JavascriptInterface
        public void sendStateChange(String state) {
            // Any state other than PLAYING, including null or an unknown name, is reported as
            // UNSTARTED.
            PlayerState playerState = "PLAYING".equals(state) ? PlayerState.PLAYING : PlayerState.UNSTARTED;
            mainThread.post(() -> {
                for (PlayerEventListener listener : listeners) listener.onStateChanged(TwitchPlayerWebUiView.this, playerState);
            });
        }

        @JavascriptInterface
        public void sendError(String error) {
            // Falls back to UNKNOWN when no constant's name equals the text. A null or unexpected
            // error therefore can't throw, as valueOf would.
            PlayerError playerError = PlayerError.UNKNOWN;
            for (PlayerError value : PlayerError.values()) {
                if (value.name().equals(error)) playerError = value;
            }
            // This final copy is needed because the loop reassigns playerError, and a lambda may
            // capture only effectively final locals.
            PlayerError reported = playerError;
            mainThread.post(() -> {
                for (PlayerEventListener listener : listeners) listener.onError(TwitchPlayerWebUiView.this, reported);
            });
        }
    }
}
