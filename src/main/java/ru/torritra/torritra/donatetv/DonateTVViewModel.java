/*
 * Loads a paged listing model over the network and publishes it through one lazily created
 * LiveData that the UI observes. loadDonateTv builds a Retrofit client, enqueues the request, and
 * writes the parsed body into that LiveData, or null on an error or when there is no network.
 * getDonateTvLiveData starts a load only while the LiveData holds null. The latest call is kept so
 * cancelRequest can stop it. Every load first checks the weak application context, which onCleared
 * clears.
 */
package ru.torritra.torritra.donatetv;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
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

public final class DonateTVViewModel extends AndroidViewModel {
    /**
     * Created on the first getDonateTvHolder call, so the LiveData exists only once something asks
     * for it; every later call returns the same instance.
     */
    private final Lazy<MutableLiveData<DonateTVModel>> liveDataHolder;
    /**
     * Holds the application context weakly; once onCleared clears it, get returns null and
     * loadDonateTv returns without doing anything.
     */
    private  WeakReference<Context> contextRef;
    /**
     * Only the most recent call is kept: each new load overwrites it, so cancelRequest cannot
     * reach an earlier call that is still in flight.
     */
    private Call<DonateTVModel> currentCall;

    /**
     * Passing null as pageToken leaves the page query out, since Retrofit skips null query values;
     * reload and getDonateTvLiveData load this way. Results arrive asynchronously, so callers
     * observe the LiveData rather than use a return value.
     */
    public final void loadDonateTv(String pageToken) {
        if(this.contextRef.get()!=null) {
            final Context context = this.contextRef.get();
            if (UiUtils.INSTANCE.isNetworkAvailable(context)) {
                // A fresh Retrofit instance with a Gson converter is built for every load.
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl("https://backend.example/");
                builder.addConverterFactory(GsonConverterFactory.create());
                Retrofit retrofit = builder.build();
                // The page token is sent as the page query. The header carries the Firebase
                // instance token.
                this.currentCall = retrofit.create(DonateTVRequest.class).getDonateTVData(AppPreferences.INSTANCE.getFirebaseInstanceToken(),pageToken);
                if(this.currentCall!=null) {
                    this.currentCall.enqueue(new Callback<DonateTVModel>() {
                        // Retrofit on Android runs this callback on the main thread, which
                        // setValue requires.
                        public void onResponse(Call<DonateTVModel> call, Response<DonateTVModel> response) {
                            try {
                                // A non-2xx response shows the error toast and posts null, as a
                                // 2xx response with a null body does.
                                if (response.isSuccessful()) {
                                    DonateTVViewModel.this.getDonateTvHolder().setValue(response.body());
                                } else
                                    throw new NullPointerException("No data");
                            } catch (NullPointerException e) {
                                UiUtils.INSTANCE.showDataErrorToast(context);
                                DonateTVViewModel.this.getDonateTvHolder().setValue(null);
                            }
                        }


                        public void onFailure(Call<DonateTVModel> call, Throwable t) {
                            // A call stopped by cancelRequest arrives here as canceled and is
                            // ignored, so no toast is shown and the LiveData keeps its previous
                            // value.
                            if (!call.isCanceled()) {
                                UiUtils.INSTANCE.showDataErrorToast(context);
                                DonateTVViewModel.this.getDonateTvHolder().setValue(null);
                            }

                        }
                    });
                }
            } else {
                UiUtils.INSTANCE.showNoInternetToastDelayed(context);
                // Posted, so the observer runs after the caller has marked the page as loading.
                getDonateTvHolder().postValue(null);
            }
        }
    }

    /**
     * Takes the application context rather than any activity, and holds it weakly.
     */
    public DonateTVViewModel(Application app){
        super(app);
        this.contextRef=new WeakReference<>(app.getApplicationContext());
        this.liveDataHolder=LazyKt.lazy(new Function0<MutableLiveData<DonateTVModel>>(){
public final MutableLiveData<DonateTVModel> invoke(){
        return new MutableLiveData<DonateTVModel>();
        }
        });
        }

@Override
protected void onCleared(){
        super.onCleared();
        this.contextRef.clear();
        }
public final void cancelRequest(){
        Call<DonateTVModel> call=this.currentCall;
        // isExecuted is true once the call has been enqueued. The field is cleared either way, so
        // a second cancelRequest does nothing.
        if(call!=null&&call.isExecuted()){
        call.cancel();
        }
        this.currentCall=null;
        }

/**
 * Returns the shared LiveData and starts a first-page load whenever its value is null: on first
 * use, and again after any error has left null in it. For example, after a failed load has set
 * null, the next call here requests the first page again.
 */
public final LiveData<DonateTVModel> getDonateTvLiveData(){
        LiveData<DonateTVModel> donateTVData=this.getDonateTvHolder();
        if(donateTVData.getValue()==null){
        this.loadDonateTv(null);
        }
        return donateTVData;
        }

public final MutableLiveData<DonateTVModel> getDonateTvHolder(){
        return this.liveDataHolder.getValue();
        }
/**
 * Loads the first page again whatever the current value is, unlike getDonateTvLiveData.
 */
public final void reload(){
        loadDonateTv(null);
        }
        }
