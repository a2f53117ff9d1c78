/*
 * Holds the waiting-scene image path for a settings screen. setImagePath saves the path through
 * AppPreferences.setWaitingScene and then emits it on a LiveData that is created the first time it
 * is read. The application context is held in a WeakReference and cleared in onCleared. clearImage
 * saves and emits null, which observers treat as no custom image.
 */
package ru.torritra.torritra.live.settings;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.lang.ref.WeakReference;

import ru.torritra.torritra.utils.AppPreferences;

public final class ImageSettingsViewModel extends androidx.lifecycle.AndroidViewModel {
    /**
     * Kotlin Lazy built from PathLiveDataInitializer. The first getPathLiveData call creates the
     * MutableLiveData, and every later call returns that same instance.
     */
    private final Lazy pathLiveData;
    private WeakReference<Context> contextRef;

    public final void setImagePath(String path) {
        // The preference is written before the LiveData emits. setValue must be called on the main
        // thread.
        AppPreferences.INSTANCE.setWaitingScene(this.contextRef.get(), path);
        this.getPathLiveData().setValue(path);
    }

    public final void clearImage() {
        this.setImagePath(null);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // After this, contextRef.get() returns null.
        this.contextRef.clear();
    }

    @SuppressWarnings("unchecked")
    public final MutableLiveData<String> getPathLiveData() {
        return (MutableLiveData<String>) this.pathLiveData.getValue();
    }

    public ImageSettingsViewModel(Application application) {
        super(application);
        this.contextRef = new WeakReference<>(application.getApplicationContext());
        this.pathLiveData = LazyKt.lazy(PathLiveDataInitializer.INSTANCE);
    }
}
