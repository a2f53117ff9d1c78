package ru.torritra.torritra.streams;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.p;

import h.g_2;
import h.h_2;

import java.lang.ref.WeakReference;

import l.d_2;
import l.f_2;
import l.t;
import l.u;

import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.UiUtils;

public final class StreamsViewModel extends androidx.lifecycle.a {
    private d_2<StreamsModel> streamsCall;
    private WeakReference<Context> contextRef;
    private final g_2 streamsData;

    public StreamsViewModel(Application application) {
        super(application);
        String simpleName = StreamsViewModel.class.getSimpleName();
        contextRef = new WeakReference<>(application.getApplicationContext());
        streamsData = h_2.a(StreamsSupplier.INSTANCE);
    }

    public final void loadStreams(String argument) {
        if (this.contextRef.get() != null) {
            Context context = this.contextRef.get();
            if (UiUtils.INSTANCE.isNetworkAvailable(context)) {
                String page = null;
                if (argument != null && argument.length() != 0) {
                    Uri uri = Uri.parse(argument);
                    page = uri.getQueryParameter("page");
                }

                u.b_2 retrofitBuilder = new u.b_2();
                retrofitBuilder.a(AppPreferences.INSTANCE.getApiEndpoint(context));
                retrofitBuilder.a(l.z.a.a.a());
                u retrofit = retrofitBuilder.a();
                d_2<StreamsModel> call = retrofit.a(GetStreamsRequest.class).getStreamsData("online", null, null, page);
                this.streamsCall = call;
                if (call != null) {
                    call.a(new f_2<StreamsModel>() {
                        @Override
                        public void a(d_2<StreamsModel> call, Throwable t) {
                            if (!call.m()) {
                                UiUtils.INSTANCE.showDataErrorToast(context);
                            }

                        }

                        @Override
                        public void a(d_2<StreamsModel> call, t<StreamsModel> response) {
                            try {
                                if (!response.c()) {
                                    throw new NullPointerException("No data");
                                }

                                StreamsViewModel.this.getStreamsLiveData().b((response.a()));
                            } catch (NullPointerException e) {
                                UiUtils.INSTANCE.showDataErrorToast(context);
                            }

                        }
                    });
                }
            } else {
                UiUtils.showNoInternetToastDelayed$default(UiUtils.INSTANCE, context, 0L, 2, null);
            }

        }
    }

    @Override
    protected void b() {
        super.b();
        this.contextRef.clear();
    }

    public final void cancelCall() {
        d_2<StreamsModel> call = this.streamsCall;
        if (call != null && call.y()) {
            call.cancel();
        }

        this.streamsCall = null;
    }

    public final LiveData<StreamsModel> getStreams() {
        if (this.getStreamsLiveData().a() == null) {
            this.loadStreams(null);
        }
        return this.getStreamsLiveData();
    }

    public final p<StreamsModel> getStreamsLiveData() {
        return (p)this.streamsData.getValue();
    }

    public final void reload() {
        this.loadStreams(null);
    }
}
