package app.converter.primitive;

import j.j0;

import l.h_2;

final class DoubleConverter implements h_2<j0, Double> {
    static final DoubleConverter INSTANCE = new DoubleConverter();

    @Override
    public Double a(j0 value) {
        // Surrounding whitespace is ignored; non-numeric text throws NumberFormatException.
        return Double.valueOf(value.e());
    }
}
