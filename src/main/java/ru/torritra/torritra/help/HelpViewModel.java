/*
 * Loads the FAQ list and keeps it in a MutableLiveData that is created on first use.
 * getFaqLiveData starts a Retrofit request whenever the stored list is null or empty, using the
 * endpoint from AppPreferences. A successful response body is set as the value. Failures show an
 * error toast unless the call was cancelled. The application context is held weakly and cleared in
 * onCleared, after which loadFaq returns without doing anything.
 */
package ru.torritra.torritra.help;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.lang.ref.WeakReference;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import app.converter.gson.GsonConverterFactory;

import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.UiUtils;

/**
 * Модель представления, загружает список вопросов FAQ
 * и хранит его для {@link HelpFragment}
 */
@SuppressWarnings("WeakerAccess")
public final class HelpViewModel extends AndroidViewModel {

	private final Lazy<MutableLiveData<List<HelpItem>>> liveDataLazy;
	private WeakReference<Context> contextRef;
	/**
	 * The last request started. cancelRequest cancels it and sets it to null.
	 */
	private Call<List<HelpItem>> faqCall;

	public HelpViewModel(Application application) {
		super(application);
		contextRef = new WeakReference<>(application.getApplicationContext());
		liveDataLazy = LazyKt.lazy(LiveDataProvider.instance);
	}

	private void loadFaq() {
		if (contextRef.get() == null) {
			return;
		}
		final Context context = contextRef.get();
		// Without a network no request is made and only the no-internet toast is shown, with zero
		// delay.
		if (UiUtils.INSTANCE.isNetworkAvailable(context)) {
			final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
			retrofitBuilder.baseUrl(AppPreferences.INSTANCE.getApiEndpoint(context));
			retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
			faqCall = retrofitBuilder.build().create(FaqRequest.class)
				.getFaq();
			if (faqCall != null) {
				faqCall.enqueue(new Callback<List<HelpItem>>() {
					@Override
					public void onFailure(Call<List<HelpItem>> call, Throwable t) {
						// Cancelling a call makes Retrofit report onFailure, so cancellation from
						// cancelRequest shows no error.
						if (!call.isCanceled()) {
							UiUtils.INSTANCE.showDataErrorToast(context);
						}
					}

					@Override
					public void onResponse(Call<List<HelpItem>> call,
					                       Response<List<HelpItem>> response) {
						try {
							// An unsuccessful status is thrown as a NullPointerException so it
							// reaches the same catch and toast as other null failures.
							if (!response.isSuccessful()) {
								throw new NullPointerException("No data");
							}
							// setValue is usable here because Retrofit delivers callbacks on the
							// Android main thread.
							getMutableFaqData().setValue(response.body());
						} catch (NullPointerException npe) {
							UiUtils.INSTANCE.showDataErrorToast(context);
						}
					}
				});
			}
		} else {
			UiUtils.INSTANCE.showNoInternetToastDelayed(context, 0);
		}
	}

	@Override
	protected void onCleared() {
		super.onCleared();
		contextRef.clear();
	}

	public final void cancelRequest() {
		// cancel is only called on a call that was enqueued.
		if (faqCall != null && faqCall.isExecuted()) {
			faqCall.cancel();
		}
		faqCall = null;
	}

	public final LiveData<List<HelpItem>> getFaqLiveData() {
		// A load starts whenever the list is missing or empty. If the server returns an empty
		// list, every later call requests it again.
		final boolean isEmpty = getMutableFaqData().getValue() == null
			|| getMutableFaqData().getValue().isEmpty();
		if (isEmpty) {
			loadFaq();
		}
		return getMutableFaqData();
	}

	public final MutableLiveData<List<HelpItem>> getMutableFaqData() {
		return liveDataLazy.getValue();
	}

	/**
	 * A singleton factory for Kotlin's lazy. lazy calls invoke once, so all observers share one
	 * MutableLiveData.
	 */
	private static final class LiveDataProvider
		extends Lambda<MutableLiveData<List<HelpItem>>> implements
		Function0<MutableLiveData<List<HelpItem>>> {
		public static final LiveDataProvider instance = new LiveDataProvider();

		LiveDataProvider() {
			super(0);
		}

		@Override
		public final MutableLiveData<List<HelpItem>> invoke() {
			return new MutableLiveData<>();
		}
	}


}
