package app.converter.primitive;

import j.j0;

import l.h_2;

final class BooleanConverter implements h_2<j0, Boolean> {
    static final BooleanConverter INSTANCE = new BooleanConverter();

    @Override
    public Boolean a(j0 value) {
        // Only "true", in any letter case, gives true; any other text gives false.
        return Boolean.valueOf(value.e());
    }
}
