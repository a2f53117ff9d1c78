/*
 * Three content kinds; the constants carry no fields or behavior of their own.
 */
package ru.torritra.torritra.editor.content;

public enum ContentType {
    WIDGET,
    TEXT,
    IMAGE
}
