/*
 * Shows a numeric keypad in a popup window and reports key presses and a done action to listeners.
 * The digit keys and backspace all route through onClick, which turns the view id into a number
 * for the KeyListener. The done button asks the DoneListener and closes the popup only on a true
 * answer. setNextMode switches the done label between the next and apply strings, and showAt
 * places the popup in the bottom-right corner while keeping the system bars hidden.
 */
package ru.torritra.torritra.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.PopupWindowCompat;

import ru.torritra.torritra.R;

public final class KeyboardPopup extends PopupWindow implements View.OnClickListener {

  public interface DoneListener {
    /**
     * Returning true dismisses the popup; false leaves it open.
     */
    boolean onDone(KeyboardPopup popup);
  }

  public interface KeyListener {
    void onKey(int keyCode);
  }

  private final Context context;
  private DoneListener doneListener;
  private KeyListener keyListener;
  /**
   * False until setNextMode is called, so the done button starts with the apply title.
   */
  private boolean nextMode;

  private final TextView doneButton;

  public KeyboardPopup(Context context) {
    super();
    this.context = context;
    setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_popup));
    View view = LayoutInflater.from(this.context).inflate(R.layout.editor_keyboard_popup, null);
    setContentView(view);

    view.findViewById(R.id.keycode_0).setOnClickListener(this);
    view.findViewById(R.id.keycode_1).setOnClickListener(this);
    view.findViewById(R.id.keycode_2).setOnClickListener(this);
    view.findViewById(R.id.keycode_3).setOnClickListener(this);
    view.findViewById(R.id.keycode_4).setOnClickListener(this);
    view.findViewById(R.id.keycode_5).setOnClickListener(this);
    view.findViewById(R.id.keycode_6).setOnClickListener(this);
    view.findViewById(R.id.keycode_7).setOnClickListener(this);
    view.findViewById(R.id.keycode_8).setOnClickListener(this);
    view.findViewById(R.id.keycode_9).setOnClickListener(this);
    view.findViewById(R.id.keycode_backspace).setOnClickListener(this);

    doneButton = view.findViewById(R.id.done);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no DoneListener set, tapping done calls nothing and does not close the popup.
        if (getDoneListener() != null) {
          if (getDoneListener().onDone(KeyboardPopup.this)) {
            dismiss();
          }
        }
      }
    });
    updateDoneLabel();

    // The width is 168 dp converted with the system density: at density 2.0 that is 336 px, and
    // the int cast drops any fraction.
    setWidth((int) (168 * Resources.getSystem().getDisplayMetrics().density));
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    setFocusable(true);
    PopupWindowCompat.setOverlapAnchor(this, false);
  }

  private void updateDoneLabel() {
    String done = nextMode ? context.getResources().getString(R.string.editor_edit_next_title) : context.getResources().getString(R.string.editor_edit_apply_title);
    doneButton.setText(done);
  }

  public final DoneListener getDoneListener() {
    return doneListener;
  }

  @SuppressLint("ObsoleteSdkInt")
  public final void hideSystemUi(View view) {
    // IMMERSIVE_STICKY needs KitKat; on older versions the method leaves the view's system UI
    // visibility unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      view
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          );
    }
  }

  public final void setDoneListener(DoneListener listener) {
    doneListener = listener;
  }

  public final void setKeyListener(KeyListener listener) {
    keyListener = listener;
  }

  public final void setNextMode(boolean next) {
    nextMode = next;
    updateDoneLabel();
  }

  /**
   * The popup is shown unfocusable first, so opening it does not take focus from the window
   * beneath. The immersive flags are put on its content, and only then is it made focusable again;
   * each update() applies the changed focus flag to the window already on screen.
   */
  public final void showAt(View anchor) {
    setFocusable(false);
    update();
    // showAtLocation uses the anchor only to find its window; BOTTOM|RIGHT with zero offsets puts
    // the popup in that window's bottom-right corner.
    showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
    View contentView = getContentView();
    hideSystemUi(contentView);
    setFocusable(true);
    update();
  }


  @Override
  public void onClick(View v) {
    // Without a KeyListener, key clicks are dropped entirely.
    KeyListener keyListener = this.keyListener;
    if (keyListener != null) {
      // digits map to 0..9, backspace to -1, anything else to -2
      int key = -2;
      switch (v.getId()) {
        case R.id.keycode_0:
          key = 0;
          break;
        case R.id.keycode_1:
          key = 1;
          break;
        case R.id.keycode_2:
          key = 2;
          break;
        case R.id.keycode_3:
          key = 3;
          break;
        case R.id.keycode_4:
          key = 4;
          break;
        case R.id.keycode_5:
          key = 5;
          break;
        case R.id.keycode_6:
          key = 6;
          break;
        case R.id.keycode_7:
          key = 7;
          break;
        case R.id.keycode_8:
          key = 8;
          break;
        case R.id.keycode_9:
          key = 9;
          break;
        case R.id.keycode_backspace:
          key = -1;
          break;
        default:
          break;
      }
      // Called for every click while a listener is set, including the -2 case.
      keyListener.onKey(key);
    }
  }

}
