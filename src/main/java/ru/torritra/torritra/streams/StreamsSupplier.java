/*
 * Supplies a new, empty MutableLiveData for StreamsModel. StreamsViewModel passes it to
 * LazyKt.lazy, so the holder is created on first access and reused after that.
 */
package ru.torritra.torritra.streams;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class StreamsSupplier extends Lambda<MutableLiveData<StreamsModel>> implements Function0<MutableLiveData<StreamsModel>> {
    public static final StreamsSupplier INSTANCE = new StreamsSupplier();

    StreamsSupplier() {
        // Arity 0: the function takes no arguments.
        super(0);
    }

    @Override
    public final MutableLiveData<StreamsModel> invoke() {
        return new MutableLiveData<>();
    }
}
