package ru.torritra.torritra.editor.content;

/**
 * Enumeration of allowed provider types
 */
public enum Provider {

    /**
     * Declaration order sets ordinal() and values() order; reordering changes both.
     */
    TORRITRA,
    DEVICE
}
