/*
 * Broadcast receiver that, on each broadcast, checks whether a network is available and runs one
 * of two replaceable Kotlin callbacks: the online one if so, else the offline one. Both callbacks
 * start as shared no-op lambdas, so a broadcast that arrives before the setters are called does
 * nothing. Only the current network state decides the outcome.
 */
package ru.torritra.torritra.player.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import ru.torritra.torritra.utils.UiUtils;

public final class ConnectivityReceiver extends BroadcastReceiver {
    private Function0<Unit> onOnline;
    private Function0<Unit> onOffline;

    public ConnectivityReceiver() {
        // Defaults are used until setOnOnline or setOnOffline replace them.
        this.onOffline = NoOpOfflineAction.INSTANCE;
        this.onOnline = NoOpOnlineAction.INSTANCE;
    }

    public final void setOnOnline(Function0<Unit> onOnline) {
        this.onOnline = onOnline;
    }

    public final void setOnOffline(Function0<Unit> onOffline) {
        this.onOffline = onOffline;
    }

    // Runs the online action when the network is available, otherwise the offline one
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The state is read when the broadcast is delivered, and the intent is ignored, so each
        // broadcast runs an action even if the state has not changed.
        if (UiUtils.isNetworkAvailable(context)) {
            onOnline.invoke();
        }
        else {
            onOffline.invoke();
        }
    }

    /**
     * Arity-0 Kotlin lambda whose invoke only returns Unit; its single static INSTANCE is shared
     * by every receiver.
     */
    static final class NoOpOfflineAction extends Lambda implements Function0 {
        public static final NoOpOfflineAction INSTANCE = new NoOpOfflineAction();

        NoOpOfflineAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            return Unit.INSTANCE;
        }
    }

    static final class NoOpOnlineAction extends Lambda implements Function0 {
        public static final NoOpOnlineAction INSTANCE = new NoOpOnlineAction();

        NoOpOnlineAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            return Unit.INSTANCE;
        }
    }
}
