package app.converter.primitive;

import j.j0;

import l.h_2;

final class StringConverter implements h_2<j0, String> {
    static final StringConverter INSTANCE = new StringConverter();

    @Override
    public String a(j0 value) {
        // The body text is returned as is, with no trimming or parsing.
        return value.e();
    }
}
