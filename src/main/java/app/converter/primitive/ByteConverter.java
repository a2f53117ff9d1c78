package app.converter.primitive;

import j.j0;

import l.h_2;

final class ByteConverter implements h_2<j0, Byte> {
    static final ByteConverter INSTANCE = new ByteConverter();

    @Override
    public Byte a(j0 value) {
        // Text outside -128..127 or not an integer throws NumberFormatException.
        return Byte.valueOf(value.e());
    }
}
