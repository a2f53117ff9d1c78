package app.converter.primitive;

import j.j0;

import l.h_2;

final class FloatConverter implements h_2<j0, Float> {
    static final FloatConverter INSTANCE = new FloatConverter();

    @Override
    public Float a(j0 value) {
        // Out-of-range text does not throw: "1e40" becomes Infinity.
        return Float.valueOf(value.e());
    }
}
