package ru.torritra.torritra.streams;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.p;

import h.g_2;
import h.h_2;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import l.d_2;
import l.f_2;
import l.t;
import l.u;

import ru.torritra.torritra.utils.AppPreferences;

public final class StreamViewModel extends androidx.lifecycle.a {
    private d_2<Data> streamCall;
    private ScheduledExecutorService refreshExecutor;
    private String streamId;
    private WeakReference<Context> contextRef;
    private final g_2 viewersData = h_2.a(ViewersSupplier.INSTANCE);

    private final void cancelCall() {
        if (this.streamCall != null && this.streamCall.y()) {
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

    public final p<String> watchStream(String stream_id) {
        String value = getViewers().a();
        boolean noViewers = false;
        if (value == null || value.length() == 0) {
            noViewers = true;
        }
        if (noViewers) {
            startRefresh();
        }
        streamId = stream_id;
        return getViewers();
    }

    @Override
    protected void b() {
        super.b();
        contextRef.clear();
        cancelCall();
        stopRefresh();
    }

    public final p<String> getViewers() {
        return (p) viewersData.getValue();
    }

    public StreamViewModel(Application application) {
        super(application);
        contextRef = new WeakReference<>(application.getApplicationContext());
    }

    private final void fetchViewers() {
        if (contextRef.get() != null && streamId != null && streamId.length() != 0) {
            Context context = contextRef.get();
            u.b_2 builder = new u.b_2();
            builder.a(AppPreferences.INSTANCE.getApiEndpoint(context));
            builder.a(l.z.a.a.a());
            streamCall = builder.a().a(StreamDataRequest.class).getStreamById(streamId);
            d_2<Data> pendingCall = streamCall;
            if (pendingCall != null) {
                pendingCall.a(new f_2<Data>() {
                    @Override
                    public void a(d_2<Data> call, t<Data> response) {
                        if (response.c()) {
                            StreamViewModel.this.getViewers().b((response.a() != null ? response.a().getViewers() : null));
                        }
                    }

                    @Override
                    public void a(d_2<Data> call, Throwable t) {
                    }
                });
            }
        }
    }
}
