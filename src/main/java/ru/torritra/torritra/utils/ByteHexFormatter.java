/*
 * Formats one byte as two lowercase hex digits for HashUtils; for example, -1 gives "ff".
 */
package ru.torritra.torritra.utils;

final class ByteHexFormatter {
    public static final ByteHexFormatter INSTANCE = new ByteHexFormatter();

    ByteHexFormatter() {
    }

    public final String toHex(byte value) {
        return String.format("%02x", value);
    }
}
