/*
 * Two label kinds; the enum adds no fields or methods.
 */
package ru.torritra.torritra.editor.content;

public enum LabelType {
    TEXT,
    STREAMLABEL
}
