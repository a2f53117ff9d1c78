/*
 * A view model for the thumbnail on the settings screen. setImagePath and clearImage both write
 * the path to AppPreferences through the application context, then publish it on a MutableLiveData
 * for observers. That holder is created lazily on the first getPathLiveData call.
 */
package ru.torritra.torritra.live.settings;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.internal.Lambda;
import kotlin.Lazy;
import kotlin.LazyKt;

import java.lang.ref.WeakReference;

import ru.torritra.torritra.utils.AppPreferences;

/**
 * Holds the thumbnail image path shown on the settings screen; the path is also written to app
 * preferences so it outlives this model.
 */
public final class ThumbnailViewModel
  extends AndroidViewModel
{
  /**
   * Weak so the model does not keep the context alive; it is cleared in onCleared, after which
   * get() returns null.
   */
  private WeakReference<Context> contextRef;
  /**
   * Created on first use by PathLiveDataFactory, so each model has its own holder.
   */
  private final Lazy pathLiveData = LazyKt.lazy(ThumbnailViewModel.PathLiveDataFactory.instance);
  
  public ThumbnailViewModel(Application application)
  {
    super(application);
    contextRef = new WeakReference<>(application.getApplicationContext());
  }
  
  public final void clearImage()
  {
    // Passing null goes through the same path as a real image, so the stored preference is
    // overwritten as well.
    setImagePath(null);
  }
  
  @SuppressWarnings("unchecked")
  public final MutableLiveData<String> getPathLiveData()
  {
    // The cast is needed because the Lazy field is untyped; its factory always produces a
    // MutableLiveData<String>.
    return (MutableLiveData<String>)pathLiveData.getValue();
  }
  
  @Override
  protected void onCleared()
  {
    super.onCleared();
    contextRef.clear();
  }
  
  public final void setImagePath(String path)
  {
    // This is null once onCleared has run.
    Context context = contextRef.get();
    AppPreferences.INSTANCE.setThumbnailImage(context, path);
    // The preference is written before the value is published, so observers only see a path that
    // is already stored. setValue must be called on the main thread.
    getPathLiveData().setValue(path);
  }
  
  // Lazily creates the live data holding the current path
  static final class PathLiveDataFactory
    extends Lambda<MutableLiveData<String>>
    implements kotlin.jvm.functions.Function0<MutableLiveData<String>>
  {
    /**
     * One stateless factory is shared by every model, but each invoke call still returns a new
     * holder.
     */
    public static final PathLiveDataFactory instance = new PathLiveDataFactory();
    
    PathLiveDataFactory()
    {
      // The 0 is the function's arity: invoke takes no arguments.
      super(0);
    }
    
    @Override
    public final MutableLiveData<String> invoke()
    {
      return new MutableLiveData<>();
    }
  }
}
