/*
 * Nine placements: four corners, four sides and the centre.
 */
package ru.torritra.torritra.editor;

public enum Position {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    LEFT,
    TOP,
    RIGHT,
    BOTTOM,
    CENTER
}
