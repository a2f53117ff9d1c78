/*
 * Loads pages of online streams and publishes them through LiveData created on first use,
 * publishing null on any error. getStreams starts a load only while no value is held, and reload
 * always loads with no page parameter. loadStreams fetches the page named in a next-page URL. The
 * last call is kept so that cancelCall can abort it, and a cancelled call's failure is not
 * reported as an error.
 */
package ru.torritra.torritra.streams;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.lang.ref.WeakReference;

import app.converter.gson.GsonConverterFactory;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.UiUtils;

public final class StreamsViewModel extends AndroidViewModel {
    private Call<StreamsModel> streamsCall;
    private WeakReference<Context> contextRef;
    private final Lazy<MutableLiveData<StreamsModel>> streamsData;

    public StreamsViewModel(Application application) {
        super(application);
        contextRef = new WeakReference<>(application.getApplicationContext());
        streamsData = LazyKt.lazy(StreamsSupplier.INSTANCE);
    }

    /**
     * pageUrl is a URL whose query holds the page number: one ending in ?page=3 gives page "3".
     * When pageUrl is null or empty, or the parameter is absent, no page parameter is sent.
     */
    public final void loadStreams(String pageUrl) {
        // After onCleared has cleared the context, loading does nothing and no value is published.
        if (this.contextRef.get() != null) {
            Context context = this.contextRef.get();
            if (UiUtils.INSTANCE.isNetworkAvailable(context)) {
                String page = null;
                if (pageUrl != null && pageUrl.length() != 0) {
                    Uri uri = Uri.parse(pageUrl);
                    page = uri.getQueryParameter("page");
                }

                Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                retrofitBuilder.baseUrl(AppPreferences.INSTANCE.getApiEndpoint(context));
                retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
                Retrofit retrofit = retrofitBuilder.build();
                // Status is fixed to online, while channel and platform are null and so are left
                // out of the request.
                Call<StreamsModel> call = retrofit.create(GetStreamsRequest.class).getStreamsData("online", null, null, page);
                this.streamsCall = call;
                if (call != null) {
                    call.enqueue(new Callback<StreamsModel>() {
                        @Override
                        public void onFailure(Call<StreamsModel> call, Throwable t) {
                            // A call aborted through cancelCall also reaches onFailure. Skipping
                            // it keeps a deliberate cancel from showing an error toast or wiping
                            // the list.
                            if (!call.isCanceled()) {
                                UiUtils.INSTANCE.showDataErrorToast(context);
                                StreamsViewModel.this.getStreamsLiveData().setValue(null);
                            }

                        }

                        @Override
                        public void onResponse(Call<StreamsModel> call, Response<StreamsModel> response) {
                            try {
                                if (!response.isSuccessful()) {
                                    // An unsuccessful HTTP status is thrown into the catch below
                                    // so that it shares the error path: a toast, then null is
                                    // published.
                                    throw new NullPointerException("No data");
                                }

                                StreamsViewModel.this.getStreamsLiveData().setValue(response.body());
                            } catch (NullPointerException e) {
                                UiUtils.INSTANCE.showDataErrorToast(context);
                                StreamsViewModel.this.getStreamsLiveData().setValue(null);
                            }

                        }
                    });
                }
            } else {
                UiUtils.showNoInternetToastDelayed(context);
                // Posted, so the observer runs after the caller has marked the page as loading.
                getStreamsLiveData().postValue(null);
            }

        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        this.contextRef.clear();
    }

    public final void cancelCall() {
        Call<StreamsModel> call = this.streamsCall;
        // Only an enqueued call can be cancelled; the reference is cleared either way.
        if (call != null && call.isExecuted()) {
            call.cancel();
        }

        this.streamsCall = null;
    }

    public final LiveData<StreamsModel> getStreams() {
        // Null means either nothing has loaded yet or the last load failed, and both cases start a
        // new load with no page parameter.
        if (this.getStreamsLiveData().getValue() == null) {
            this.loadStreams(null);
        }
        return this.getStreamsLiveData();
    }

    public final MutableLiveData<StreamsModel> getStreamsLiveData() {
        return this.streamsData.getValue();
    }

    public final void reload() {
        this.loadStreams(null);
    }
}
