package app.converter.primitive;

import j.j0;

import l.h_2;

final class IntegerConverter implements h_2<j0, Integer> {
    static final IntegerConverter INSTANCE = new IntegerConverter();

    @Override
    public Integer a(j0 value) {
        // Whitespace or values beyond the int range throw NumberFormatException.
        return Integer.valueOf(value.e());
    }
}
