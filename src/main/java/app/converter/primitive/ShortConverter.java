package app.converter.primitive;

import j.j0;

import l.h_2;

final class ShortConverter implements h_2<j0, Short> {
    static final ShortConverter INSTANCE = new ShortConverter();

    @Override
    public Short a(j0 value) {
        // Text outside -32768..32767, e.g. "40000", throws NumberFormatException.
        return Short.valueOf(value.e());
    }
}
