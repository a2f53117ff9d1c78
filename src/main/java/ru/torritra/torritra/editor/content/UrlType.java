/*
 * Two URL kinds; the enum adds no fields or methods.
 */
package ru.torritra.torritra.editor.content;

public enum UrlType {
    WIDGET,
    CUSTOM_URL
}
