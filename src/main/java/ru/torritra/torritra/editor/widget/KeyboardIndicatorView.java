package ru.torritra.torritra.editor.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Infers whether the on-screen keyboard is shown by checking the view's visible height every 50 ms
 * on a Handler and reporting changes to one listener. refresh starts or restarts the loop with no
 * baseline. run compares each sample with the last one and reschedules itself, and cancelPending
 * stops the loop.
 */
public class KeyboardIndicatorView
  extends FrameLayout
  implements Runnable
{
  /**
   * Bound to the Looper of the thread that constructs the view.
   */
  private final Handler handler = new Handler();
  private OnKeyboardVisibilityChangeListener keyboardListener;
  private Rect lastVisibleRect;
  
  public KeyboardIndicatorView(Context context)
  {
    super(context);
  }
  
  public KeyboardIndicatorView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public KeyboardIndicatorView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }
  
  public final void refresh()
  {
    cancelPending();
    // Clearing the baseline makes the next run only record a height, so no change is reported
    // right after refresh.
    lastVisibleRect = null;
    handler.post(this);
  }

  public final void cancelPending()
  {
    handler.removeCallbacksAndMessages(null);
  }
  
  @Override
  public void run()
  {
    Rect visibleRect = new Rect();
    getGlobalVisibleRect(visibleRect);
    if (lastVisibleRect != null)
    {
      // Example: heights of 1800 then 1000 report true, 1000 then 1800 report false, and equal
      // heights report nothing.
      if ((lastVisibleRect.height() != visibleRect.height()) && (keyboardListener != null))
      {
        // A shrinking visible area means the keyboard was shown.
        if (visibleRect.height() < lastVisibleRect.height())
        {
          keyboardListener.onVisibilityChanged(true);
        }
        else
        {
          keyboardListener.onVisibilityChanged(false);
        }
      }
    }
    lastVisibleRect = visibleRect;
    // Reschedules itself, so polling goes on until cancelPending is called.
    handler.postDelayed(this, 50L);
  }
  
  public final void setOnKeyboardVisibilityChangeListener(OnKeyboardVisibilityChangeListener listener)
  {
    keyboardListener = listener;
  }
  
  public interface OnKeyboardVisibilityChangeListener
  {
    void onVisibilityChanged(boolean visible);
  }
}
