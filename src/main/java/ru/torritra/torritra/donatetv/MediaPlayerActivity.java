/*
 * Shows one video, whose id arrives as the videoId intent extra, in an embedded YouTube player
 * along with its name and description. initContent asks MediaPlayerViewModel for the video's data.
 * On each LiveData update it either sets up the player, or opens an external YouTube link and
 * finishes. When the player is ready, a background fade hides the spinner and fills in the texts,
 * while entering and leaving fullscreen switch orientation and hide or show the texts. Views come
 * from a per-activity cache, and onPause stops keeping the screen on and cancels the pending
 * request.
 */
package ru.torritra.torritra.donatetv;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.HashMap;

import ru.torritra.torritra.R;
import ru.torritra.torritra.base.BaseActivity;
import ru.torritra.torritra.utils.DialogHelper;
import ru.torritra.torritra.utils.UiUtils;

public final class MediaPlayerActivity extends BaseActivity {

    /**
     * Maps view ids to the views found by findCachedView; created on first use.
     */
    private HashMap viewCache;
    /**
     * Stays null when the extra is missing or empty, which is why onPause checks it.
     */
    private MediaPlayerViewModel viewModel;
    private String videoId;



@Override
public int getLayoutResId(){
        return R.layout.activity_media_player;
        }

@Override
public String getTitleText(){
        return getString(R.string.menu_donate_tv);
        }

@SuppressLint("SourceLockedOrientationActivity")
@Override
public void initContent(){
        // Registers the player view as a lifecycle observer, so it receives this activity's
        // lifecycle events.
        getLifecycle().addObserver((YouTubePlayerView)findCachedView(R.id.activity_media_player_youtube_player));
        // Without the extra, an error dialog is shown. With an empty or null value the method
        // returns silently, leaving the spinner up and no view model.
        if(getIntent().hasExtra("videoId")){
        videoId=getIntent().getStringExtra("videoId");
        if((videoId==null)||videoId.length()==0){
        return;
        }else{
        viewModel=ViewModelProviders.of(this).get(MediaPlayerViewModel.class);
        LiveData<DonateTvVideoData> videoData=viewModel.getVideoLiveData();
        // Every emission is handled. A video with a non-empty URL starts the player, while null or
        // a missing URL opens the YouTube watch page for the id and closes this screen after 1000
        // ms.
        videoData.observe(this,new Observer<DonateTvVideoData>(){
@Override
public final void onChanged(final DonateTvVideoData video){
        if(video!=null){
        String link=video.getVideoUrl();
        if((link!=null)&&!link.isEmpty()){
        // Only the presence of the URL is checked; the player itself loads by videoId.
        initPlayer(video);
        startOrientationListener(true);
        }else{
        // No playable URL: open the video on YouTube and close this screen
        UiUtils.INSTANCE.openLink(getApplicationContext(),"https://www.youtube.com/watch?v="+getVideoId());
        // The no-argument Handler binds to this thread's looper, the main one here, so finish runs
        // on the UI thread one second later.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable(){
@Override
public void run(){
        MediaPlayerActivity.this.finish();
        }
        },1000);
        }
        }else{
        UiUtils.INSTANCE.openLink(getApplicationContext(),"https://www.youtube.com/watch?v="+getVideoId());
        Handler handler=new Handler();
        handler.postDelayed(new Runnable(){
@Override
public void run(){
        MediaPlayerActivity.this.finish();
        }
        },1000);
        }
        }
        });
        // The observer is attached before loading, so the result of this request reaches it.
        viewModel.loadVideo(videoId);
        }
        }else{
        DialogHelper.INSTANCE.showMessageDialog(this,R.string.simple_error_message);
        }
        }

/**
 * With no network, a dialog is shown and no listener is added, so the player never loads the
 * video. Otherwise the ready listener loads the video and animates the screen in, and the
 * fullscreen listener swaps orientation.
 */
private void initPlayer(final DonateTvVideoData data){
        if(!UiUtils.INSTANCE.isNetworkAvailable(getBaseContext())){
        UiUtils.INSTANCE.showNoInternetDialog(this);
        return;
        }
        YouTubePlayerView youTubePlayerView=(YouTubePlayerView)findCachedView(R.id.activity_media_player_youtube_player);
        youTubePlayerView.setKeepScreenOn(true);
        ((YouTubePlayerView)findCachedView(R.id.activity_media_player_youtube_player)).addYouTubePlayerListener(new AbstractYouTubePlayerListener(){
@Override
public void onReady(YouTubePlayer youTubePlayer){
        String id=getVideoId();
        if(id!=null){
        // Starts playback of the intent's id from 0 seconds.
        youTubePlayer.loadVideo(id,0.0f);
        // Fades the root background over 500 ms, from transparent to the same colour that
        // exitFullscreen restores.
        ObjectAnimator animation=ObjectAnimator.ofArgb((ConstraintLayout)findCachedView(R.id.activity_media_player_root),"backgroundColor",new int[]{Color.TRANSPARENT,0xFFDFE0E2});
        animation.setDuration(500);
        animation.addListener(new Animator.AnimatorListener(){
@Override
public void onAnimationStart(Animator animation){
        // The spinner hides as soon as the fade begins; the name and description are filled in
        // when it ends.
        ImageView progress=(LottieAnimationView)findCachedView(R.id.activity_media_player_pb);
        progress.setVisibility(View.GONE);
        }

@Override
public void onAnimationEnd(Animator animation){
        TextView nameTextView=(TextView)findCachedView(R.id.activity_media_player_name_textview);
        nameTextView.setText(data.getName());
        TextView descriptionTextView=(TextView)findCachedView(R.id.activity_media_player_name_description);
        descriptionTextView.setText(data.getDescription());
        }

@Override
public void onAnimationCancel(Animator animation){
        }

@Override
public void onAnimationRepeat(Animator animation){
        }
        });
        animation.start();
        }
        }

@Override
public void onError(YouTubePlayer youTubePlayer,PlayerConstants.PlayerError error){
        // Any player error shows the generic error dialog, and the screen stays open.
        DialogHelper.INSTANCE.showMessageDialog(MediaPlayerActivity.this,R.string.simple_error_message);
        }
        });
        ((YouTubePlayerView)findCachedView(R.id.activity_media_player_youtube_player)).addFullScreenListener(new YouTubePlayerFullScreenListener(){
@Override
public void onYouTubePlayerEnterFullScreen(){
        // Entering player fullscreen allows sensor landscape; leaving it locks portrait again.
        setSensorLandscape();
        }

@Override
public void onYouTubePlayerExitFullScreen(){
        lockPortrait();
        }
        });
        }

// Looks a view up by id once and caches it
@Override
public View findCachedView(int id){
        // Each id is looked up once. A null result is stored too but counts as a miss, so the next
        // call searches again.
        if(this.viewCache==null){
        this.viewCache=new HashMap();
        }
        View view=(View)this.viewCache.get(id);
        if(view==null){
        view=this.findViewById(id);
        this.viewCache.put(id,view);
        }
        return view;
        }

@Override
public void enterFullscreen(){
        // A black background and hidden texts leave only the player visible; exitFullscreen
        // reverses each of these steps.
        super.enterFullscreen();
        ConstraintLayout root=(ConstraintLayout)findCachedView(R.id.activity_media_player_root);
        root.setBackgroundColor(Color.BLACK);
        TextView title=(TextView)findCachedView(R.id.activity_media_player_name_textview);
        title.setVisibility(View.GONE);
        TextView description=(TextView)findCachedView(R.id.activity_media_player_name_description);
        description.setVisibility(View.GONE);
        }

@Override
public void exitFullscreen(){
        super.exitFullscreen();
        ConstraintLayout root=(ConstraintLayout)findCachedView(R.id.activity_media_player_root);
        // This is the colour the entry animation ends on, so the screen looks unchanged after
        // leaving fullscreen.
        root.setBackgroundColor(0xFFDFE0E2);
        TextView title=(TextView)findCachedView(R.id.activity_media_player_name_textview);
        title.setVisibility(View.VISIBLE);
        TextView description=(TextView)findCachedView(R.id.activity_media_player_name_description);
        description.setVisibility(View.VISIBLE);
        }

@Override
protected void onPause(){
        super.onPause();
        YouTubePlayerView youTubePlayerView=(YouTubePlayerView)findCachedView(R.id.activity_media_player_youtube_player);
        if(youTubePlayerView!=null){
        // Stops keeping the screen awake while paused; it is switched on again only in initPlayer.
        youTubePlayerView.setKeepScreenOn(false);
        }
        int orientation=getBaseContext().getResources().getConfiguration().orientation;
        // Pausing in landscape locks portrait.
        if(orientation==Configuration.ORIENTATION_LANDSCAPE){
        lockPortrait();
        }
        if(viewModel!=null){
        // The view model ignores a cancelled call's failure, so a load cut short by a pause leaves
        // the LiveData unchanged.
        viewModel.cancelRequest();
        }
        }
public final String getVideoId(){
        return videoId;
        }
        }
