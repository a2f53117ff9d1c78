/*
 * A zero-argument Kotlin function object whose invoke returns a new, empty MutableLiveData.
 * ImageSettingsViewModel passes the shared INSTANCE to LazyKt.lazy, which calls it at most once
 * per Lazy, so each ViewModel still gets its own LiveData.
 */
package ru.torritra.torritra.live.settings;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.internal.Lambda;

final class PathLiveDataInitializer extends Lambda<MutableLiveData<String>> implements kotlin.jvm.functions.Function0<MutableLiveData<String>> {
    public static final PathLiveDataInitializer INSTANCE = new PathLiveDataInitializer();

    PathLiveDataInitializer() {
        super(0);
    }

    @Override
    public final MutableLiveData<String> invoke() {
        return new MutableLiveData<>();
    }
}
