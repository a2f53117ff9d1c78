/*
 * Holds the editor's fixed colours and sizes as static constants, which callers read through the
 * getters of the one shared instance. Each size is converted from dp or sp to pixels once, when
 * the class loads. The conversion uses the system display metrics from Resources.getSystem()
 * rather than an app context, so the values do not follow later configuration changes. Sizes
 * stored as int are truncated toward zero; the float ones keep their fraction.
 */
package ru.torritra.torritra.editor;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class EditorStyle {

  /**
   * The only object of this class; the constructor is private, and every getter returns a
   * class-wide static, so all callers see the same values.
   */
  public static final EditorStyle instance = new EditorStyle();

  /**
   * Alpha 170 of 255 makes the overlay about two thirds opaque.
   */
  private final static int overlayColor = Color.argb(170, 9, 22, 29);
  private final static int accentColor = Color.parseColor("#d24F5E65");

  private final static int darkColor;
  private final static int grayColor  = Color.parseColor("#bdbfc4");


  private final static int greenColor = Color.parseColor("#1b8d49");
  private final static int errorColor;

  private final static float strokeWidth;
  private final static float rowHeight;
  private final static float smallSpacing;

  private final static int  buttonSize;

  private final static float textPadding;
  private final static float tinyPadding;

  private final static float smallPadding;
  private final static float iconPadding;

  private final static float keyWidth;

  private final static float textSize;
  private final static float smallTextSize;

  private final static float largeTextSize;
  static {
     darkColor = Color.parseColor("#191b25");
     errorColor = Color.parseColor("#FF5454");

     // Resources.getSystem() gives device-wide metrics without a Context, which is what lets the
     // sizes be computed in a static initializer.
     Resources resources = Resources.getSystem();
     DisplayMetrics displayMetrics = resources.getDisplayMetrics();

     // DIP values are multiplied by density: at density 2.0, 20 dp gives 40.0f and casts to 40,
     // while at 2.625 it gives 52.5 and the int cast drops it to 52.
     iconSize = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 20.0f, displayMetrics);
     buttonSize = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 20.0f, displayMetrics);

     strokeWidth = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics);
     rowHeight = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 24.0f, displayMetrics);
     smallSpacing = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 4.0f, displayMetrics);

     textPadding = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 13.0f, displayMetrics);
     tinyPadding = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 3.0f, displayMetrics);


     keyWidth = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 50.0f, displayMetrics);
     iconPadding = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 20.0f, displayMetrics);

     smallPadding = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 4.0f, displayMetrics);

     // SP values scale by scaledDensity, which also follows the user's font-size setting: 14 sp at
     // scaledDensity 3.0 becomes 42.0f px.
     textSize = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_SP, 14.0f, displayMetrics);
     smallTextSize = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_SP, 8.0f, displayMetrics);
     largeTextSize = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_SP, 20.0f, displayMetrics);
  }



  public final float getStrokeWidth() {
    return strokeWidth;
  }

  public final float getRowHeight() {
    return rowHeight;
  }

  public final float getSmallSpacing() {
    return smallSpacing;
  }

  public final float getKeyWidth() {
    return keyWidth;
  }


  public final float getTextSize() {
    return textSize;
  }

  public final float getSmallTextSize() {
    return smallTextSize;
  }

  public final float getIconPadding() {
    return iconPadding;
  }

  public final float getLargeTextSize() {
    return largeTextSize;
  }

  public final float getSmallPadding() {
    return smallPadding;
  }

  public final float getTextPadding() {
    return textPadding;
  }

  /**
   * Declared below the static block yet assigned inside it; Java allows assigning a static field
   * before its textual declaration.
   */
  private final static int iconSize;

  public final int getIconSize() {
    return iconSize;
  }

  public final int getButtonSize() {
    return buttonSize;
  }

  public final float getTinyPadding() {
    return tinyPadding;
  }

  private EditorStyle() {
    super();
  }

  public final int getAccentColor() {
    return accentColor;
  }

  public final int getDarkColor() {
    return darkColor;
  }

  public final int getErrorColor() {
    return errorColor;
  }

  public final int getGrayColor() {
    return grayColor;
  }

  public final int getGreenColor() {
    return greenColor;
  }

  public final int getOverlayColor() {
    return overlayColor;
  }
}
