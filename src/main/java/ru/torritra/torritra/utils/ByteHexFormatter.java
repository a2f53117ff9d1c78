package ru.torritra.torritra.utils;

import h.a0.c.l_2;
import h.a0.d.j_2;

final class ByteHexFormatter extends j_2 implements l_2 {
    public static final ByteHexFormatter INSTANCE = new ByteHexFormatter();

    ByteHexFormatter() {
        super(1);
    }

    @Override
    public Object b(Object o) {
        return toHex(((Number) o).byteValue());
    }

    /**
     * A negative byte still gives two digits, e.g. -1 prints ff.
     */
    public final String toHex(byte value) {
        return String.format("%02x", new Object[]{value});
    }
}
