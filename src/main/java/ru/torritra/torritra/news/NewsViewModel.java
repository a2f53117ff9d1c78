/*
 * Loads the news list over HTTP with Retrofit and Gson and exposes it as LiveData. The LiveData is
 * created lazily on first access. getNewsData loads only while it holds no items, and refreshNews
 * always reloads. Each load builds a new Retrofit client from the endpoint in AppPreferences and
 * keeps the call in newsCall so cancelNewsRequest can stop it. On success the body goes into the
 * LiveData; otherwise an error toast is shown.
 */
package ru.torritra.torritra.news;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import app.converter.gson.GsonConverterFactory;

import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.UiUtils;

public final class NewsViewModel extends AndroidViewModel {

    private final Lazy<MutableLiveData<List<News>>> liveData;
    private WeakReference<Context> contextRef;
    /**
     * Latest enqueued call; replaced on every load and reset to null by cancelNewsRequest.
     */
    private Call<List<News>> newsCall;

    private final void loadNews() {
        // Once the context is cleared or collected, a load does nothing and shows no toast.
        if (this.contextRef.get() != null) {
            final Context context = this.contextRef.get();
            // Without a network only the delayed no-internet toast is shown, and newsCall keeps
            // its previous value.
            if (UiUtils.INSTANCE.isNetworkAvailable(context)) {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl(AppPreferences.INSTANCE.getApiEndpoint(context));
                builder.addConverterFactory(GsonConverterFactory.create());
                // A refresh while a call is still pending overwrites this field, so only the
                // newest call can be cancelled.
                this.newsCall = builder.build().create(NewsRequest.class).getNews();
                Call<List<News>> call = this.newsCall;
                if (call != null) {
                    call.enqueue(new Callback<List<News>>() {
                        @Override
                        public void onFailure(Call<List<News>> call, Throwable t) {
                            // Calls cancelled through cancelNewsRequest also arrive here; the
                            // isCanceled check keeps them from showing an error toast.
                            if (!call.isCanceled()) {
                                UiUtils.INSTANCE.showDataErrorToast(context);
                            }
                        }

                        @Override
                        public void onResponse(Call<List<News>> call, Response<List<News>> response) {
                            try {
                                if (response.isSuccessful()) {
                                    // Retrofit delivers callbacks on the main thread on Android,
                                    // so setValue is allowed. A successful response with a null
                                    // body stores null, which the fragment's observer ignores.
                                    NewsViewModel.this.getMutableLiveData().setValue(response.body());
                                } else {
                                    // An unsuccessful HTTP status is turned into an exception so
                                    // it reaches the same error toast as a NullPointerException
                                    // from this block.
                                    throw new NullPointerException("No data");
                                }
                            } catch (NullPointerException e) {
                                UiUtils.INSTANCE.showDataErrorToast(context);
                            }
                        }
                    });
                }
                return;
            }
            UiUtils.showNoInternetToastDelayed(context);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // After this, loadNews finds no context and does nothing.
        this.contextRef.clear();
    }

    public final void cancelNewsRequest() {
        Call<List<News>> call = this.newsCall;
        // Only a call that has already been enqueued is cancelled; the field is cleared in every
        // case.
        if (call != null && call.isExecuted()) {
            call.cancel();
        }
        this.newsCall = null;
    }

    public final LiveData<List<News>> getNewsData() {
        Collection<News> collection = getMutableLiveData().getValue();
        // An empty list counts as not loaded, so an empty server response leads to a new request
        // on the next call.
        boolean isNeedLoadData = collection == null || collection.isEmpty();
        if (isNeedLoadData) {
            loadNews();
        }
        return getMutableLiveData();
    }

    public final MutableLiveData<List<News>> getMutableLiveData() {
        return this.liveData.getValue();
    }

    public final void refreshNews() {
        loadNews();
    }

    public NewsViewModel(Application application) {
        super(application);
        this.contextRef = new WeakReference<>(application.getApplicationContext());
        this.liveData = LazyKt.lazy(NewsLiveDataInitializer.INSTANCE);
    }
}
