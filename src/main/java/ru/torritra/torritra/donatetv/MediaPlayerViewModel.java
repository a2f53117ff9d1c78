/*
 * Fetches the details of a single video by id and publishes them through one lazily created
 * LiveData. loadVideo passes the id to requestVideo, which enqueues a Retrofit request and writes
 * the parsed data into the LiveData. It writes null instead when the id is empty, the reply is
 * unusable or the call fails. The latest call is kept for cancelRequest. Every request first
 * checks the weak application context, which onCleared clears.
 */
package ru.torritra.torritra.donatetv;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import app.converter.gson.GsonConverterFactory;

import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.UiUtils;

public final class MediaPlayerViewModel extends AndroidViewModel {
    private final Lazy<MutableLiveData<DonateTvVideoData>> liveDataHolder;
    private  WeakReference<Context> contextRef;
    /**
     * Only the most recent call is kept; each request replaces it.
     */
    private Call<MediaPlayerModel> currentCall;


    /**
     * Does nothing once the context is gone. An empty or null id publishes null at once, on the
     * calling thread. No network only shows a toast and leaves the LiveData untouched, so
     * observers get no update.
     */
    private final void requestVideo(String videoId) {
        if(this.contextRef.get()!=null) {
            final Context context = this.contextRef.get();
            if(!(videoId==null||videoId.length()==0)) {
                if (UiUtils.INSTANCE.isNetworkAvailable(context)) {
                    Retrofit.Builder builder = new Retrofit.Builder();
                    builder.baseUrl("https://backend.example/");
                    builder.addConverterFactory(GsonConverterFactory.create());
                    Retrofit retrofit = builder.build();
                    this.currentCall = retrofit.create(VideoRequest.class).getDonateTVVideo(AppPreferences.INSTANCE.getFirebaseInstanceToken(), videoId);
                    if (this.currentCall != null) {
                        this.currentCall.enqueue(new Callback<MediaPlayerModel>() {
                            public void onResponse(Call<MediaPlayerModel> call, Response<MediaPlayerModel> response) {
                                // A reply with no body, such as a non-2xx one, publishes null here
                                // without the toast that onFailure shows.
                                MediaPlayerModel model = response.body();
                                DonateTvVideoData data = model != null ? model.getData() : null;
                                MutableLiveData<DonateTvVideoData> liveData = MediaPlayerViewModel.this.getVideoLiveData();
                                boolean success = false;
                                // Data is kept only when it is present and the status equals
                                // success, ignoring case. For example, status SUCCESS with data
                                // publishes the data, while status error with data publishes null.
                                if(data!=null){
                                    MediaPlayerModel body = response.body();
                                    if("success".equalsIgnoreCase(body != null ? body.getStatus() : null)) {
                                        success = true;
                                    }

                                }
                                data=success ? data : null;
                                liveData.setValue(data);
                            }


                            public void onFailure(Call<MediaPlayerModel> call, Throwable t) {
                                // Cancelled calls are skipped, so cancelRequest produces neither a
                                // toast nor a null value.
                                if (!call.isCanceled()) {
                                    MediaPlayerViewModel.this.getVideoLiveData().setValue(null);
                                    UiUtils.INSTANCE.showDataErrorToast(context);
                                }

                            }
                        });
                    }
                } else {
                    UiUtils.INSTANCE.showNoInternetToastDelayed(context);
                }
            } else {
                this.getVideoLiveData().setValue(null);
            }
        }
    }

    /**
     * Results arrive asynchronously through getVideoLiveData, except for the empty-id case.
     */
    public final void loadVideo(String videoId) {
        this.requestVideo(videoId);
    }

    public MediaPlayerViewModel(Application app){
        super(app);
        this.contextRef=new WeakReference<>(app.getApplicationContext());
        this.liveDataHolder = LazyKt.lazy(new Function0<MutableLiveData<DonateTvVideoData>>() {
            public final MutableLiveData<DonateTvVideoData> invoke() {
                return new MutableLiveData<DonateTvVideoData>();
            }
        });
    }

    @Override
    protected void onCleared(){
        super.onCleared();
        this.contextRef.clear();
        }
/**
 * isExecuted is true once the call has been enqueued, and the field is cleared either way.
 */
public final void cancelRequest(){
        Call<MediaPlayerModel> call=this.currentCall;
        if(call!=null&&call.isExecuted()){
        call.cancel();
        }
        this.currentCall=null;
        }

    /**
     * Returns the mutable holder itself, so callers can also set its value; the same instance
     * comes back on every call.
     */
    public final MutableLiveData<DonateTvVideoData> getVideoLiveData() {
        return this.liveDataHolder.getValue();
    }

}
