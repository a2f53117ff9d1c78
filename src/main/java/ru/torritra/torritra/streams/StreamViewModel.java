/*
 * Polls the viewer count of one stream and publishes it through LiveData created on first use.
 * watchStream records the stream id and, if no count has been published yet, starts a
 * single-thread scheduler. The scheduler calls fetchViewers at once and then every 180 seconds.
 * Each fetch stores its call, so onCleared can cancel it along with the scheduler.
 */
package ru.torritra.torritra.streams;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.converter.gson.GsonConverterFactory;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import ru.torritra.torritra.utils.AppPreferences;

public final class StreamViewModel extends AndroidViewModel {
    private Call<Data> streamCall;
    private ScheduledExecutorService refreshExecutor;
    private String streamId;
    /**
     * A weak reference to the application context; fetchViewers does nothing once it has been
     * cleared.
     */
    private WeakReference<Context> contextRef;
    private final Lazy<MutableLiveData<String>> viewersData = LazyKt.lazy(ViewersSupplier.INSTANCE);

    private final void cancelCall() {
        // Only a call that has already been enqueued is cancelled; the field is reset in every
        // case.
        if (this.streamCall != null && this.streamCall.isExecuted()) {
            this.streamCall.cancel();
        }
        this.streamCall = null;
    }

    private final void stopRefresh() {
        if (this.refreshExecutor != null) {
            this.refreshExecutor.shutdownNow();
        }
        this.refreshExecutor = null;
    }

    private final void startRefresh() {
        // Stops any earlier scheduler first, so two pollers never run at once.
        stopRefresh();
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public final void run() {
                StreamViewModel.this.fetchViewers();
            }
        }, 0L, 180L, TimeUnit.SECONDS);
        refreshExecutor = scheduler;
    }

    public final MutableLiveData<String> watchStream(String id) {
        String value = getViewers().getValue();
        boolean noViewers = false;
        // Polling starts only while the count is null or empty. Once a count has arrived, calling
        // watchStream with a new id only swaps streamId. The running schedule then fetches the new
        // stream at its next tick, up to 180 seconds later.
        if (value == null || value.length() == 0) {
            noViewers = true;
        }
        streamId = id;
        if (noViewers) {
            startRefresh();
        }
        return getViewers();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The context is dropped first, so a tick that starts before the scheduler shuts down
        // skips the request.
        contextRef.clear();
        cancelCall();
        stopRefresh();
    }

    public final MutableLiveData<String> getViewers() {
        return viewersData.getValue();
    }

    public StreamViewModel(Application application) {
        super(application);
        contextRef = new WeakReference<>(application.getApplicationContext());
    }

    private final void fetchViewers() {
        // Needs a live context and a non-empty stream id; before watchStream sets an id, a tick
        // does nothing.
        if (contextRef.get() != null && streamId != null && streamId.length() != 0) {
            Context context = contextRef.get();
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppPreferences.INSTANCE.getApiEndpoint(context));
            builder.addConverterFactory(GsonConverterFactory.create());
            streamCall = builder.build().create(StreamDataRequest.class).getStreamById(streamId);
            Call<Data> pendingCall = streamCall;
            if (pendingCall != null) {
                pendingCall.enqueue(new Callback<Data>() {
                    @Override
                    public void onResponse(Call<Data> call, Response<Data> response) {
                        if (response.isSuccessful()) {
                            // A successful response with no body publishes null, and a failure
                            // leaves the last count in place. Retrofit delivers this callback on
                            // the Android main thread, which is why setValue can be used here.
                            StreamViewModel.this.getViewers().setValue(response.body() != null ? response.body().getViewers() : null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Data> call, Throwable t) {
                    }
                });
            }
        }
    }
}
