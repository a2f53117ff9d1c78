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
 * Holds the message shown on the settings screen; the message is also written to app preferences
 * so it outlives this model.
 */
public final class MessageViewModel
  extends AndroidViewModel
{
  /**
   * Weak so the model does not keep the context alive; it is cleared in onCleared, after which
   * get() returns null.
   */
  private WeakReference<Context> contextRef;
  /**
   * Created on first use by MessageLiveDataFactory, so each model has its own holder.
   */
  private final Lazy messages = LazyKt.lazy(MessageViewModel.MessageLiveDataFactory.instance);
  
  public MessageViewModel(Application application)
  {
    super(application);
    contextRef = new WeakReference<>(application.getApplicationContext());
  }
  
  public final void clearMessage()
  {
    // Passing null goes through the same path as a real message, so the stored preference is
    // overwritten as well.
    showMessage(null);
  }
  
  @SuppressWarnings("unchecked")
  public final MutableLiveData<String> getMessages()
  {
    return (MutableLiveData<String>)messages.getValue();
  }
  
  @Override
  protected void onCleared()
  {
    super.onCleared();
    contextRef.clear();
  }
  
  public final void showMessage(String message)
  {
    // This is null once onCleared has run.
    Context context = contextRef.get();
    AppPreferences.INSTANCE.setThumbnailImage(context, message);
    getMessages().setValue(message);
  }
  
  // Lazily creates the live data holding the current message
  static final class MessageLiveDataFactory
    extends Lambda<MutableLiveData<String>>
    implements kotlin.jvm.functions.Function0<MutableLiveData<String>>
  {
    public static final MessageLiveDataFactory instance = new MessageLiveDataFactory();
    
    MessageLiveDataFactory()
    {
      super(0);
    }
    
    @Override
    public final MutableLiveData<String> invoke()
    {
      return new MutableLiveData<>();
    }
  }
}
