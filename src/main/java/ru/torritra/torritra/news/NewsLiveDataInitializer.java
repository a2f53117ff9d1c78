/*
 * Zero-argument function handed to LazyKt.lazy in NewsViewModel; its shared INSTANCE creates a
 * fresh MutableLiveData with no value the first time the lazy value is read.
 */
package ru.torritra.torritra.news;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.List;

final class NewsLiveDataInitializer extends Lambda<MutableLiveData<List<News>>> implements Function0<MutableLiveData<List<News>>> {

    public static final NewsLiveDataInitializer INSTANCE = new NewsLiveDataInitializer();

    NewsLiveDataInitializer() {
        super(0);
    }

    @Override
    public final MutableLiveData<List<News>> invoke() {
        return new MutableLiveData<>();
    }
}
