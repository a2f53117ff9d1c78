/*
 * Holds a video size with an optional display label; equality and hashing use only width and
 * height, and toString prefers the label over a formatted size.
 */
package ru.torritra.torritra.live.settings;

import java.util.Locale;

public final class Resolution {
  
  private int height;
  
  private final String label;
  
  private int width;
  
  /**
   * bitrate is accepted but never stored.
   */
  public Resolution(int width, int height, String label, int bitrate) {
    this.width = width;
    this.height = height;
    this.label = label;
  }
  
  public final int getHeight() {
    return height;
  }
  
  public final int getWidth() {
    return width;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof Resolution) {
      Resolution resolution = (Resolution) other;
      // The label is ignored, so two 1280 by 720 values with different labels compare equal.
      return (width == resolution.width) && (height == resolution.height);
    } 
    return super.equals(other);
  }
  
  @Override
  public int hashCode() {
    // For 1280 by 720 this gives 31 * 1280 + 720 = 40400.
    return 31 * width + height;
  }
  
  @Override
  public String toString() {
    String text = label;
    if (text != null)
      return text; 
    return String.format(Locale.US, "%d x %d", width, height);
  }
}
