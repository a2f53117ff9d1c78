package ru.torritra.torritra.player.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import h.a0.c.a;
import h.a0.d.i_2;
import h.a0.d.j_2;
import h.t;

public final class ConnectivityReceiver extends BroadcastReceiver {
    private a<t> onOnline;
    private a<t> onOffline;

    /**
     * Both actions start as no-ops, so onReceive can run before any setter is called.
     */
    public ConnectivityReceiver() {
        this.onOffline = NoOpOfflineAction.INSTANCE;
        this.onOnline = NoOpOnlineAction.INSTANCE;
    }

    public final void setOnOnline(a<t> onOnline) {
        i_2.b(onOnline, "<set-?>");
        this.onOnline = onOnline;
    }

    // Runs the online action when the network is available, otherwise the offline one
    @Override
    public final void onReceive(Context context, Intent intent) {
        i_2.b(context, "context");
        i_2.b(intent, "intent");
        // Availability is checked afresh on every broadcast, and the intent's contents are not
        // read.
        if (NetworkUtils.Companion.isNetworkAvailable(context)) {
            onOnline.invoke();
        }
        else {
            onOffline.invoke();
        }
    }

    /**
     * A shared stateless default action that does nothing.
     */
    static final class NoOpOfflineAction extends j_2 implements a {
        public static final NoOpOfflineAction INSTANCE = new NoOpOfflineAction();

        NoOpOfflineAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            return t.a;
        }
    }

    static final class NoOpOnlineAction extends j_2 implements a {
        public static final NoOpOnlineAction INSTANCE = new NoOpOnlineAction();

        NoOpOnlineAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            return t.a;
        }
    }
}
