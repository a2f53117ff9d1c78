package ru.torritra.torritra.utils;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ByteHexFormatter extends Lambda implements Function1 {
    public static final ByteHexFormatter INSTANCE = new ByteHexFormatter();

    ByteHexFormatter() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        return toHex(((Number) o).byteValue());
    }

    /**
     * A negative byte still gives two digits, e.g. -1 prints ff.
     */
    public final String toHex(byte value) {
        return String.format("%02x", value);
    }
}
