package app.converter.primitive;

import j.j0;

import l.h_2;

final class LongConverter implements h_2<j0, Long> {
    static final LongConverter INSTANCE = new LongConverter();

    @Override
    public Long a(j0 value) {
        // Only a plain decimal integer within the long range parses; an "L" suffix fails.
        return Long.valueOf(value.e());
    }
}
