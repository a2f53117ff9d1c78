/*
 * Plays one live stream in an embedded YouTube or Twitch player, chosen from the intent's
 * "stream_link" extra. initContent sets playerType and videoId, then initPlayer inflates the
 * matching layout into a ViewStub and wires that player. Either player calls showPlayer when ready
 * and showError when it fails. showPlayer fades in the background and hides the loading animation.
 * When the fade ends, it fills in the description and, if the intent carried an "id", observes
 * StreamViewModel.watchStream to show the viewer count. The base activity's full-screen hooks
 * switch the player and colours, while the players' own full-screen listeners change the
 * orientation.
 */
package ru.torritra.torritra.streams

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.airbnb.lottie.LottieAnimationView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import ru.torritra.torritra.R
import ru.torritra.torritra.androidtwitchplayer.player.views.TwitchPlayerView
import ru.torritra.torritra.base.BaseActivity
import ru.torritra.torritra.player.events.PlayerError
import ru.torritra.torritra.player.events.TwitchPlayerListener
import ru.torritra.torritra.player.listeners.FullScreenListener
import ru.torritra.torritra.player.listeners.PlayerEventAdapter
import ru.torritra.torritra.utils.DialogHelper
import ru.torritra.torritra.utils.ToastHelper
import ru.torritra.torritra.utils.UiUtils

class StreamPlayerActivity : BaseActivity() {
    /**
     * Assigned only when showPlayer's fade ends, and only if a stream id exists.
     */
    var viewModel: StreamViewModel? = null
    private var playerView: FrameLayout? = null
    /**
     * For YouTube this holds the link's last path segment; for Twitch it holds the channel name.
     */
    var videoId: String? = null
        private set
    /**
     * Holds "youtube", "twitch" or null, and selects the layout and setup in initPlayer.
     */
    private var playerType: String? = null
    private var streamId: String? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_watch_stream_player
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun initContent() {
        if (intent.getStringExtra("stream_link")?.contains("youtube") == true) {

            val parsedUri = Uri.parse(intent.getStringExtra("stream_link"))
            videoId = parsedUri.lastPathSegment
            playerType = "youtube"
        } else if (intent.getStringExtra("stream_link")?.contains("twitch") == true) {
            videoId = intent.getStringExtra("channel_name")
            playerType = "twitch"
        } else {
            // For an unrecognised link, only the error dialog is shown. No player or orientation
            // listener is set up.
            showError()
            playerType = null
        }

        if (!playerType.isNullOrEmpty()) {
            initPlayer()
            startOrientationListener(true)
        }

        // This value is first read when showPlayer's fade ends, which happens only after a player
        // has reported it is ready.
        streamId = intent.getStringExtra("id")

    }

    private fun initPlayer() {
        // The dialog does not stop setup, so the player is still inflated and loaded without a
        // connection.
        if (!UiUtils.isNetworkAvailable(baseContext)) {
            UiUtils.showNoInternetDialog(this)
        }

        val playerStub = findViewById<ViewStub>(R.id.activity_watch_stream_player_stub)

        // The stub's layout must be set before inflate. inflate removes the stub from its parent,
        // and inflating a detached stub throws, so the parent check stops a second inflation.
        if (playerType != null) {
            when (playerType) {
                "youtube" -> playerStub.layoutResource = R.layout.player_youtube
                "twitch" -> playerStub.layoutResource = R.layout.player_twitch
            }

            if (playerStub.parent != null) {
                playerStub.inflate()
            }
        }

        // Both player layouts must hold a view with this id. The casts in initYouTubePlayer and
        // initTwitchPlayer assume its class matches playerType.
        playerView = findViewById(R.id.player_view)

        if (videoId != null) {

            when (playerType) {
                "youtube" -> initYouTubePlayer()
                "twitch" -> initTwitchPlayer(videoId!!)
            }
        }
    }

    private fun initYouTubePlayer() {
        // The video is loaded only in onReady, because the player must be initialised first, and
        // it starts at 0 seconds.
        val youTubePlayerView = playerView as YouTubePlayerView
        youTubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(initializedYouTubePlayer: YouTubePlayer) {
                if (videoId != null) {
                    initializedYouTubePlayer.loadVideo(videoId!!, 0f)
                    showPlayer()
                }
            }

            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                showError()
            }
        })
        // The player's own full-screen button only changes the orientation. The colour switch
        // happens in enterFullscreen and exitFullscreen.
        youTubePlayerView.addFullScreenListener(object : YouTubePlayerFullScreenListener {
            override fun onYouTubePlayerExitFullScreen() {
                lockPortrait()
            }

            override fun onYouTubePlayerEnterFullScreen() {
                setSensorLandscape()
            }
        })
        // As a lifecycle observer, the player view follows the activity's lifecycle, pausing and
        // releasing together with it.
        lifecycle.addObserver(youTubePlayerView)
    }

    /**
     * This is the full-screen look: a black background with the description hidden.
     */
    private fun applyDarkMode() {
        val rootView = findViewById<LinearLayout>(R.id.activity_watch_stream_root)
        rootView.setBackgroundColor(Color.BLACK)
        val description = findViewById<TextView>(R.id.activity_watch_stream_player_description)
        description.visibility = View.GONE
    }

    /**
     * Reverses applyDarkMode, using the same background colour that showPlayer fades to.
     */
    private fun applyLightMode() {
        val rootView = findViewById<LinearLayout>(R.id.activity_watch_stream_root)
        rootView.setBackgroundColor(-0x201f1e)
        val description = findViewById<TextView>(R.id.activity_watch_stream_player_description)
        description.visibility = View.VISIBLE

    }

    private fun initTwitchPlayer(videoId: String) {
        // This checks the field, not the parameter. initPlayer passes the field, so both hold the
        // same value there.
        if (this.videoId.isNullOrEmpty()) {
            showError()
            return
        }
        val twitchPlayerView = playerView as TwitchPlayerView
        // The channel is loaded before the listeners are added, and the ready callback then
        // reveals the player.
        twitchPlayerView.loadChannel(videoId)
        twitchPlayerView.addPlayerListener(object : PlayerEventAdapter() {
            override fun onReady(twitchPlayer: TwitchPlayerListener) {
                showPlayer()
            }

            override fun onError(twitchPlayer: TwitchPlayerListener, error: PlayerError) {
                showError()
            }
        })
        twitchPlayerView.addFullScreenListener(object : FullScreenListener {
            override fun onEnterFullScreen() {
                setSensorLandscape()
            }

            override fun onExitFullScreen() {
                lockPortrait()

            }
        })
        lifecycle.addObserver(twitchPlayerView)
    }

    fun showError() {
        DialogHelper.showDialog(this, R.string.simple_error_message)
    }

    /**
     * Called from the players' onReady callbacks.
     */
    fun showPlayer() {
        if (playerView != null) {
            playerView!!.keepScreenOn = true
        }
        // The fade runs from transparent to the light colour. The loading animation hides as the
        // fade starts, and the description and viewer request wait until it ends.
        val anim = ObjectAnimator.ofArgb(findViewById<LinearLayout>(R.id.activity_watch_stream_root), "backgroundColor",
                Color.TRANSPARENT, -0x201f1e)
        anim.duration = 300
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                val pb = findViewById<LottieAnimationView>(R.id.activity_watch_stream_player_pb)
                pb.visibility = View.GONE
            }

            override fun onAnimationEnd(animation: Animator) {
                val title = findViewById<TextView>(R.id.activity_watch_stream_player_description)
                title.text = intent.getStringExtra("description")
                val streamId = getStreamId()
                if(streamId != null) {
                    // ViewModelProviders returns one instance per activity, and that instance
                    // survives configuration changes.
                    viewModel = ViewModelProviders.of(this@StreamPlayerActivity).get(StreamViewModel::class.java)
                    val selfViewModel = viewModel
                    if(selfViewModel != null) {
                        val call = selfViewModel.watchStream(streamId)
                        // If watchStream returns null, nothing is observed. Null or empty values
                        // leave the viewer text as it was.
                        call?.observe(this@StreamPlayerActivity, object : Observer<String> {
                            override fun onChanged(data: String?) {
                                if(!data.isNullOrEmpty()) {
                                    setViewersCount(data)
                                }
                            }
                        })
                    }

                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        anim.start()
    }

    /**
     * The first count makes the viewer view visible, and later counts only replace its text.
     */
    fun setViewersCount(viewersCount: String) {
        val viewers = findViewById<TextView>(R.id.activity_watch_stream_player_viewers)
        if (viewers.visibility != View.VISIBLE) {
            findViewById<TextView>(R.id.activity_watch_stream_player_viewers).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.activity_watch_stream_player_viewers).text = viewersCount
    }

    override fun onPause() {
        super.onPause()
        if (playerView != null) {
            // keepScreenOn is set again only in showPlayer, so after a pause the screen may switch
            // off even when playback resumes.
            playerView!!.keepScreenOn = false
        }
    }

    override fun getTitleText(): String {
        // Falls back to "Stream" when the intent has no channel name.
        return intent.getStringExtra("channel_name") ?: "Stream"
    }

    override fun enterFullscreen() {
        super.enterFullscreen()
        applyDarkMode()
        // The runtime class of playerView picks which player changes mode. If no player was
        // inflated, only the base behaviour and the colours change.
        if (playerView is YouTubePlayerView) {
            (playerView as YouTubePlayerView).enterFullScreen()
        } else if (playerView is TwitchPlayerView) {
            (playerView as TwitchPlayerView).enterFullScreen()
        }
    }

    override fun exitFullscreen() {
        super.exitFullscreen()
        applyLightMode()
        if (playerView is YouTubePlayerView) {
            (playerView as YouTubePlayerView).exitFullScreen()
        } else if (playerView is TwitchPlayerView) {
            (playerView as TwitchPlayerView).exitFullScreen()
        }
    }

    /**
     * Read when showPlayer's fade ends, to decide whether to request the viewer count.
     */
    fun getStreamId(): String? {
        return streamId
    }
}
