/*
 * Supplies a new, empty MutableLiveData for the viewer count. StreamViewModel passes it to
 * LazyKt.lazy, so the holder is created on the first getViewers call and reused after that.
 */
package ru.torritra.torritra.streams;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ViewersSupplier extends Lambda<MutableLiveData<String>> implements Function0<MutableLiveData<String>> {
    public static final ViewersSupplier INSTANCE = new ViewersSupplier();

    ViewersSupplier() {
        super(0);
    }

    @Override
    public final MutableLiveData<String> invoke() {
        return new MutableLiveData<>();
    }
}
